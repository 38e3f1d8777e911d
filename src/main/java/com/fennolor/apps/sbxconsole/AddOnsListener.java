/*
 * Callback contract through which the add-on worker threads report progress, ready page paths and
 * their final stopped or failed outcome.
 */
package com.fennolor.apps.sbxconsole;

public interface AddOnsListener {
	public void onQueryProgress(AddOnsThread paramAddOnsThread);
	public void onHtmlReady(AddOnsThread paramAddOnsThread, String filepath, String filepathgroup);
	public void onFinished(AddOnsThread paramAddOnsThread, boolean stopped, boolean failed);
}
