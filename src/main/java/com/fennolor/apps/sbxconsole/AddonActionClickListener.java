/*
 * Chooses what the add-on action button does, based on the state of
 * AddOnsDetailsActivity.addonItem: fetch through tryStartPackedRange, uninstall, or install.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class AddonActionClickListener implements View.OnClickListener {
    final AddOnsDetailsActivity activity;

    AddonActionClickListener(AddOnsDetailsActivity addonsdetailsactivity) {
        activity = addonsdetailsactivity;
    }

    public void onClick(View view) {
        // Order matters here. The file check runs first, so an installed add-on whose file is
        // unavailable goes to tryStartPackedRange and not to the uninstall dialog. The install
        // path passes filePath and memorySize.
        if(!AddOnsManager.isFileAvailable(activity.addonItem.filePath)) {
            activity.tryStartPackedRange(activity.addonItem.id, activity.addonItem.version);
        } else if(AddOnsManager.isInstalled(activity.addonItem.id, activity.addonItem.version)) {
            activity.showUninstallDialog(activity.addonItem.id, activity.addonItem.version);
        } else {
            activity.tryInstallAddon(activity.addonItem.id, activity.addonItem.version, activity.addonItem.filePath, activity.addonItem.memorySize);
        }
    }

}
