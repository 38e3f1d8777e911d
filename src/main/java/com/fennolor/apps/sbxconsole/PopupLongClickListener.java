/*
 * Handles a long click on the about screen by asking ConsoleService to show its popup, on large
 * screens only.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

class PopupLongClickListener implements View.OnLongClickListener 
{
	final AboutActivity activity;

    PopupLongClickListener(AboutActivity activity) { 
        this.activity = activity;
    }

	@Override
	public boolean onLongClick(View view) {
        try
        {
	        // smallestScreenWidthDp exists only from API 13, so older devices skip the request
	        // entirely.
	        if (Build.VERSION.SDK_INT >= 13)
	        {
		        Configuration cfg = activity.activeContext.getResources().getConfiguration();
		        // Only on tablets (smallest width of at least 600dp)
		        if ((cfg != null) && (cfg.smallestScreenWidthDp >= 600))
		        {
		        	// The explicit intent carries the POPUP action, which ConsoleService handles.
		        	Intent fabService = new Intent(activity.activeContext, com.fennolor.apps.sbxconsole.ConsoleService.class);
		        	fabService.setAction("com.fennolor.apps.sbxconsole.action.POPUP");
		        	activity.activeContext.startService(fabService);
		        }
	        }
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        }
        // The click is always reported as consumed, even when no service was started or an error
        // was printed.
        return true;
	}
}
