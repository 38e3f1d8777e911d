/*
 * Long-click handler that starts a drag of an installed add-on in the gallery and, once the
 * framework accepts the drag, seeds the owner's drag state that GalleryDragListener reads and
 * resets.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ClipData;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.PhotoAdapterView;

class ItemDragStartListener implements PhotoAdapterView.OnItemLongClickListener {
    final MainFragment owner;

    ItemDragStartListener(MainFragment owner) {
        this.owner = owner;
    }

    public boolean onItemLongClick(PhotoAdapterView<?> parent, View view, int position, long id) {
        SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onItemLongClick]");

        try {
            // Returning false leaves the long press unconsumed during an install, uninstall or
            // copy.
            if (owner.isInstalling() || owner.isUninstalling() || owner.isCopying()) {
                return false;
            }

            ConsoleSettings addon = null;

            synchronized (AddOnsManager.appList) {
                addon = AddOnsManager.appList.get(position);
            }

            if (addon != null) {
                // Add-ons whose enabled flag is set are not draggable.
                if (addon.enabled) {
                    return false;
                }

                // The clip's label and text carry mode and index in hex; for example 26 becomes
                // "1a". GalleryDragListener logs them on a drop.
                String id_str = Integer.toHexString(addon.mode); //id
                String version_str = Integer.toHexString(addon.index); //version

                if (view != null) {
                    view.setPressed(false);
                    // State is recorded only when startDrag succeeds, but true is returned either
                    // way, consuming the long press.
                    if (view.startDrag(ClipData.newPlainText(id_str, version_str), new View.DragShadowBuilder(view), view, 0)) {
                        owner.selectedAddOn = addon;
                        owner.animatedView = view;

                        // unusedIndexA starts at the pressed position; -1 in the others marks the
                        // start point as not yet set.
                        owner.unusedIndexA = position;
                        owner.unusedIndexB = -1;
                        owner.unusedIndexC = -1;
                        owner.unusedIndexD = -1;
                        owner.unusedIndexE = -1;

                        owner.unusedFlagC = false;
                        owner.unusedFlagD = false;
                        owner.unusedFlagE = false;
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
