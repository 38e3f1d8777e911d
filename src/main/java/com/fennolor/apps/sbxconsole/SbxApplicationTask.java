/*
 * Runs a preference sync on SbxApplication's appDataSync in the background and raises
 * syncInProgress for its duration. onPreExecute sets the flag on the main thread, doInBackground
 * delegates to runInBackground, and onPostExecute clears the flag.
 */
package com.fennolor.apps.sbxconsole;

import android.os.AsyncTask;

class SbxApplicationTask extends AsyncTask<Integer, Void, Boolean> {

    final private SbxApplication application;

    SbxApplicationTask(SbxApplication application) {
        this.application = application;
    }

    /**
     * reqs[0] picks the sync mode: 1 imports, 2 exports, any other value syncs both ways. Errors
     * are printed and swallowed, so the result is always true.
     */
    private Boolean runInBackground(Integer... reqs) {
        SbxLog.logVerbose("SbxConsole.SbxApplication", "[doInBackground]");
        try {
            // reqs[0] is read inside the try, so an empty array or a null first value is printed
            // and the result is still true.
            if (reqs[0] == 1) {
                application.appDataSync.pullPreferences();
            } else if (reqs[0] == 2) {
                application.appDataSync.pushPreferences();
            } else {
                application.appDataSync.syncPreferences();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    private void handleResult(Boolean result) {
        SbxLog.logVerbose("SbxConsole.SbxApplication", "[onPostExecute]");
        super.onPostExecute(result);
        // Because runInBackground never throws, the flag is cleared here whether or not the sync
        // succeeded.
        application.syncInProgress = false;
    }

    protected Boolean doInBackground(Integer... reqs) {
        return runInBackground(reqs);
    }


    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }


    protected void onPreExecute() {
        SbxLog.logVerbose("SbxConsole.SbxApplication", "[onPreExecute]");
        super.onPreExecute();
        application.syncInProgress = true;
    }
}
