/*
 * Drag handler for the installed add-ons gallery: it moves the dragged item as it passes over
 * others and, when the drag ends, either commits the new order or removes the dragged add-on.
 * ItemDragStartListener seeds the owner's drag state (selectedAddOn, animatedView, unusedIndexA to
 * E, unusedFlagC to E); this listener updates it per event and resets all of it at drag end.
 * ConsoleState.speakerAddons and AddOnsManager.appList are moved in step, each under its own lock,
 * so their indices stay aligned.
 */
package com.fennolor.apps.sbxconsole;

import android.view.DragEvent;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.PhotoGalleryView;

class GalleryDragListener implements View.OnDragListener {
    final MainFragment owner;

    GalleryDragListener(MainFragment owner) {
        this.owner = owner;
    }

    public boolean onDrag(View v, DragEvent event) {
        try {
            // A view that is not a PhotoGalleryView makes this cast throw, and the outer catch
            // turns that into a true return.
            PhotoGalleryView gallery = (PhotoGalleryView) v;

            int x = (int) event.getX();
            int y = (int) event.getY();
            // position is the adapter index under the drag point; it is computed for every event
            // and used by the location and drop cases.
            int position = gallery.pointToPosition(x, y);
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[ACTION_DRAG_STARTED]");
                    // Both paths return true, which tells the framework this view wants the drag's
                    // later events; the dragged view is dimmed to 30% opacity.
                    if (owner.animatedView != null) {
                        owner.animatedView.setAlpha(0.3f);
                        return true;
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[ACTION_DRAG_ENTERED]");
                    // Re-entering disarms a removal that ACTION_DRAG_EXITED may have set, and
                    // brings the view back from fully transparent to 30%.
                    owner.unusedFlagD = false;
                    if (owner.animatedView != null) {
                        owner.animatedView.setAlpha(0.3f);
                        return true;
                    }
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[ACTION_DRAG_LOCATION]");

                    // Both are -1 until the first location event of a drag, because the drag start
                    // and the drag-end reset set them to -1.
                    if (owner.unusedIndexB < 0 && owner.unusedIndexC < 0) {
                        // set the starting x, y position
                        owner.unusedIndexB = x;
                        owner.unusedIndexC = y;
                    }
                    // save the current x, y position for tracking outside bounds
                    owner.unusedIndexD = x;
                    owner.unusedIndexE = y;

                    // unusedIndexA holds the dragged item's current index. Example: with 5 items,
                    // dragging from index 1 to a point reporting position 7 clamps to 4, so the
                    // item is removed at 1 and inserted at 4, and the selected fields are
                    // renumbered 0 to 4.
                    if (position != owner.unusedIndexA) {
                        try {
                            int oldPosition = owner.unusedIndexA;
                            synchronized (ConsoleState.speakerAddons) {
                                int count = ConsoleState.speakerAddons.size();
                                if (position > count - 1) {
                                    position = count - 1;
                                }
                                // A negative position, or an empty list, fails this check and
                                // leaves the order unchanged.
                                if (position != oldPosition && position >= 0 && position < count) {
                                    ConsoleState.speakerAddons.add(position, ConsoleState.speakerAddons.remove(oldPosition));
                                    // The loop reads appList with speakerAddons' count, so both
                                    // lists must have the same size and order; the same move is
                                    // applied to each.
                                    synchronized (AddOnsManager.appList) {
                                        AddOnsManager.appList.add(position, AddOnsManager.appList.remove(oldPosition));
                                        // update the addons sorted position
                                        for (int index = 0; index < count; ++index) {
                                            AddOnsManager.appList.get(index).selected = index;
                                        }

                                        // unusedFlagE records that the order changed, which makes
                                        // ACTION_DRAG_ENDED install the new order instead of
                                        // treating the drag as a removal.
                                        owner.unusedIndexA = position;
                                        owner.unusedFlagE = true;
                                    }
                                    if (owner.installedList != null) {
                                        owner.installedList.updateList();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // unusedFlagC is set when the gallery scrolls for this point; both outcomes
                    // return true.
                    if (gallery.runDragScroll(x, y)) {
                        owner.unusedFlagC = true;
                        return true;
                    }
                    break;

                case DragEvent.ACTION_DROP:
                    SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[ACTION_DROP]");
                    gallery.stopDragScroll();

                    // getChildAt counts only visible children. Example: position 12 with first
                    // visible 10 gives child 2.
                    position -= gallery.getFirstVisiblePosition();

                    View selected = owner.animatedView;
                    View target = gallery.getChildAt(position);
                    if (target == null || selected == null) {
                        break;
                    }

                    // Dropping onto another item only logs the clip's label and text, which
                    // ItemDragStartListener filled with the add-on's mode and index in hex;
                    // nothing moves here.
                    if (target != selected) {
                        SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[onDrag] id - " + event.getClipData().getDescription().getLabel());
                        SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[onDrag] version - " + event.getClipData().getItemAt(0).getText());
                        return true;
                    }
                    // Dropping onto the dragged item itself reports the drop as not accepted.
                    return false;

                case DragEvent.ACTION_DRAG_ENDED:
                    SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[ACTION_DRAG_ENDED]");
                    gallery.stopDragScroll();

                    try {
                        // Three outcomes: a reorder installs the new speakerAddons order; an armed
                        // removal calls removeFileItem and restores the view only when that
                        // returns false; any other drag just restores the view and refreshes the
                        // list.
                        if (owner.unusedFlagE && owner.selectedAddOn != null) {
                            synchronized (ConsoleState.speakerAddons) {
                                // speakerAddons stays locked while installAddOns runs, so other
                                // code locking it waits.
                                owner.installAddOns(ConsoleState.speakerAddons);
                            }
                            owner.selectedAddOn = null;

                            if (owner.animatedView != null) {
                                owner.animatedView.setAlpha(1.0f);
                            }
                            if (owner.installedList != null) {
                                owner.installedList.updateList();
                            }

                        } else if (owner.unusedFlagD && owner.selectedAddOn != null) {
                            // A true result leaves the view transparent and the list unrefreshed
                            // here.
                            if (!owner.removeFileItem(owner.selectedAddOn.mode, owner.selectedAddOn.index, owner.selectedAddOn.levels)) {
                                owner.selectedAddOn = null;

                                if (owner.animatedView != null) {
                                    owner.animatedView.setAlpha(1.0f);
                                }
                                if (owner.installedList != null) {
                                    owner.installedList.updateList();
                                }
                            }
                        } else {
                            owner.selectedAddOn = null;

                            if (owner.animatedView != null) {
                                owner.animatedView.setAlpha(1.0f);
                            }
                            if (owner.installedList != null) {
                                owner.installedList.updateList();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Whatever the outcome, all drag state is reset so the next long press starts
                    // from -1 indices and cleared flags.
                    owner.selectedAddOn = null;
                    owner.animatedView = null;

                    owner.unusedIndexA = -1;
                    owner.unusedIndexB = -1;
                    owner.unusedIndexC = -1;
                    owner.unusedIndexD = -1;
                    owner.unusedIndexE = -1;

                    owner.unusedFlagC = false;
                    owner.unusedFlagD = false;
                    owner.unusedFlagE = false;
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[ACTION_DRAG_EXITED]");
                    gallery.stopDragScroll();

                    // Arming removal here makes ACTION_DRAG_ENDED remove the add-on; the view
                    // stays fully transparent until the drag re-enters or ends.
                    if ((owner.unusedIndexE > owner.unusedIndexC) && !owner.unusedFlagE) { // only when dragged downward without reordering
                        owner.unusedFlagD = true;
                        if (owner.animatedView != null) {
                            owner.animatedView.setAlpha(0.0f);
                            return true;
                        }
                    }
                    break;

                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exceptions from any case end here, so a failure still returns true.
        return true;
    }
}
