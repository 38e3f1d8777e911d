package com.fennolor.apps.sbxconsole;

import android.view.View;

class AddonActionClickListener implements View.OnClickListener {
    final AddOnsDetailsActivity activity;

    AddonActionClickListener(AddOnsDetailsActivity addonsdetailsactivity) {
        activity = addonsdetailsactivity;
    }

    public void onClick(View view) {
        if(!FileNaming.hasPackedFile(activity.addonItem.packedFile)) {
            activity.tryStartPackedRange(activity.addonItem.id, activity.addonItem.version);
        } else if(FileNaming.isInstalledAddon(activity.addonItem.id, activity.addonItem.version)) {
            activity.showUninstallDialog(activity.addonItem.id, activity.addonItem.version);
        } else {
            activity.tryInstallAddon(activity.addonItem.id, activity.addonItem.version, activity.addonItem.packedFile, activity.addonItem.packedFileSize);
        }
    }

}
