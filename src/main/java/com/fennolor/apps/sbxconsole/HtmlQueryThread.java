/*
 * Worker thread that prepares the add-on HTML pages on disk and hands their file URLs to the
 * listener. It refreshes the resources folder from app assets when its marker file is missing,
 * then resets html/, copies the source to html.zip and extracts it with zip4j. Between stages it
 * checks the interrupt flag and stopRequested; an early return still runs finally, which clears
 * running and calls onFinished. An unzip error marks the run failed but does not stop the page
 * lookup.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ContentResolver;
import android.content.Context;

import com.fennolor.util.FileUtils;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Copies the HTML block of the add-on file at sourcePath to html.zip under the base path, unzips
 * it into the html/ folder, then reports page URLs.
 */
final class HtmlQueryThread extends AddOnsThread {
	final Context context;
	final String sourcePath;
	final AddOnsListener listener;

	HtmlQueryThread(Context paramContext, String paramString,
			AddOnsListener paramAddOnsListener) {
		context = paramContext;
		sourcePath = paramString;
		listener = paramAddOnsListener;
	}

	@Override
	public void run() {
		String currentFilePath = null;

		SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
				"[QueryHtmlThread] start.");

		running = true;

		try {
			AddOnsManager.initialize();

			// HACK: Use a lastest file index to check outdated 'resources' folder files
			int latestFileIdx = 30;

			// resources/030 acts as the marker: when it is missing, the folder is reset, assets
			// are copied, resetPath runs on 000 through 029, and then the marker is created so
			// later runs skip this block.
			if(!AddOnsManager.isFileAvailable(AddOnsManager.getBasePath() + "resources/" + String.format("%03d", latestFileIdx))) {
				AddOnsManager.resetPath(
						AddOnsManager.getBasePath() + "resources/", context.getContentResolver());
				FileUtils.copyAssetsDir(context,
						"resources", AddOnsManager.getBasePath());

				for(int i = 0; i < latestFileIdx; i++)
					AddOnsManager.resetPath(
						AddOnsManager.getBasePath() + "resources/" + String.format("%03d", i), context.getContentResolver());
				
				// create a dummy file so we dont run thru the scenario again
				try {
					// The marker is created only if it is not already a file; a failure is printed
					// and the run continues, so this refresh will repeat on the next run.
					File file = new File(AddOnsManager.getBasePath()
							+ "resources/" + String.format("%03d", latestFileIdx));
					if(file != null && !file.isFile())
						file.createNewFile();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			currentFilePath = AddOnsManager.getBasePath() + "html/";
			// html/ is reset before createDirectory so the extraction target exists when zip4j
			// runs.
			AddOnsManager.resetPath(
					currentFilePath, (ContentResolver) null);
			AddOnsManager.createDirectory(
					currentFilePath);

			String zipSrc = sourcePath;
			String zipDst = AddOnsManager.getBasePath()
					+ "html.zip";

			SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
					"[QueryHtmlThread] filepath " + sourcePath);

			AddOnsManager.resetPath(
					zipDst, (ContentResolver) null);
			AddOnsManager.copyFile(zipSrc, zipDst,
					4);

			try {
				// A ZipException sets failed but does not return, so the listener can still get
				// null page paths, and onFinished later reports failed as true.
				ZipFile extractor = new ZipFile(zipDst);
				extractor.extractAll(currentFilePath);
			} catch (ZipException ze) {
				ze.printStackTrace();
				failed = true;

				SbxLog.logWarning("SbxConsole.SbxAddOnsManager",
						"[QueryHtmlThread] unzip error - " + ze);
			}

			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			if (listener != null) {
				// Pages are looked up in html/html/ under the base path, one level inside the
				// folder unzipped into.
				String htmlDir = currentFilePath
						+ "html/";
				String filepath = null;
				String filepathgroup = null;
				String langcode = AddOnsManager.getLanguageCode();

				// A missing page gives null for that path rather than an error.
				if (AddOnsManager.isFileAvailable(htmlDir
						+ "instructions.html"))
					filepath = "file://" + htmlDir
							+ "instructions.html" + "?langcode=" + langcode;
				else
					filepath = null;

				if (AddOnsManager.isFileAvailable(htmlDir + "settings.html"))
					filepathgroup = "file://" + htmlDir
							+ "settings.html" + "?langcode=" + langcode;
				else
					filepathgroup = null;

				// The instructions page goes in the first path argument and the settings page in
				// the second.
				listener.onHtmlReady(this, filepath, filepathgroup);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Any Throwable marks the run failed, and the flag is passed to onFinished.
			failed = true;

			SbxLog.logWarning("SbxConsole.SbxAddOnsManager",
					"[QueryHtmlThread] error - " + t);
		} finally {
			running = false;

			SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
					"[QueryHtmlThread] thread exit.");

			// Reached on every exit path, including the early returns after an interrupt or stop
			// request.
			if (listener != null)
				listener.onFinished(this, stopRequested, failed);
		}
	}
}
