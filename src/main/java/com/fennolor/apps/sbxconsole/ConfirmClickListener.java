/*
 * Dialog button listener that asks the owner to remove the file item named by the id, version and
 * selected indices captured at construction; which button was pressed is ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
        final MainFragment owner;

        final int appId;
        final int appVersion;
        final int[] selectedIndices;

        ConfirmClickListener(MainFragment owner, int id, int version, int[] indices) {
            this.owner = owner;
            this.appId = id;
            this.appVersion = version;
            this.selectedIndices = indices;
        }

        public void onClick(DialogInterface dialog, int which) {
            owner.removeFileItem(appId, appVersion, selectedIndices);
        }
    }
