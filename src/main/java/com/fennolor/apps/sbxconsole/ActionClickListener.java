/*
 * Handles a click on a file row's action button by picking one of three fragment operations for
 * that row's add-on. It tests the same conditions, in the same order, that the file adapter uses
 * to label the button.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
  final FileListAdapter adapter;
  final AddonItem    item;
  
  ActionClickListener(final FileListAdapter listAdapter, final AddonItem addonItem) {
    adapter = listAdapter;
    item = addonItem;
  }
  
  public void onClick(View v) {
    // A missing file is always sent to be copied first, before any install state is checked.
    if (! AddOnsManager.isFileAvailable(item.filePath)) {
      adapter.fallbackContext.transferFileItem(item.id, item.version, item.iconPattern);
    }
    else if (AddOnsManager.isInstalled(item.id, item.version)) {
      adapter.fallbackContext.showUninstallDialog(item.id, item.version, item.iconPattern);
    }
    else {
      adapter.fallbackContext.installAddOn(item.id, item.version, item.filePath, item.memorySize, item.iconPattern);
    }
  }
}
