package com.fennolor.apps.sbxconsole;

import android.os.AsyncTask;

/**
 * Sets syncInProgress on the application from onPreExecute until onPostExecute, so it stays true
 * for the whole background sync.
 */
class SbxApplicationTask extends AsyncTask<Integer, Void, Boolean> {

    final private SbxApplication application;

    SbxApplicationTask(SbxApplication application) {
        this.application = application;
    }

    /**
     * reqs[0] picks the sync mode: 1 first, 2 second, any other value default. Errors are printed
     * and swallowed, so the result is always true.
     */
    private Boolean runInBackground(Integer... reqs) {
        SbxLog.logVerbose("SbxConsole.SbxApplication", "[doInBackground]");
        try {
            if (reqs[0] == 1) {
                application.appDataSync.startFirstMode();
            } else if (reqs[0] == 2) {
                application.appDataSync.startSecondMode();
            } else {
                application.appDataSync.startDefault();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    private void handleResult(Boolean result) {
        SbxLog.logVerbose("SbxConsole.SbxApplication", "[onPostExecute]");
        super.onPostExecute(result);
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
