/*
 * Handles drag events over the sound-mode grid. Each drag carries the dragged cell view as its
 * local state. While the drag runs, the source view is dimmed to 0.3 alpha. It is hidden
 * completely while the pointer is over the sectionStart cell, and it returns to full opacity when
 * the drag ends. A "Personal Sound" clip dropped on that cell, while another preset is selected,
 * stores the PersonalSound effect with an empty name as custom preset 0. The presets are then
 * reinitialised and reloaded, the selection is cleared and the adapters are refreshed. Breaks and
 * exceptions fall through to a final return of true.
 */
package com.fennolor.apps.sbxconsole;

import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

/**
 * Attached to the grid, so the view passed to onDrag is cast to GridView; the cast and any other
 * failure are caught by the outer catch.
 */
class SoundModeDragListener implements View.OnDragListener {
    final SpeakerSoundModeFragment fragment;

    SoundModeDragListener(SpeakerSoundModeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        try {
            final GridView targetList = (GridView) view;
            // Computed for every event type; pointToPosition gives -1 (INVALID_POSITION) when the
            // point is not over a cell.
            final int position = targetList.pointToPosition((int) event.getX(), (int) event.getY());
            final int itemPos = this.fragment.fromAdapterPosition(position);

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    {
                        // The local state is the view handed to startDrag by the long-click
                        // handler; returning true here keeps this listener receiving the rest of
                        // the drag's events.
                        final View thisView = (View) event.getLocalState();
                        if (thisView != null) {
                            thisView.setAlpha(0.3f);
                            return true;
                        }
                    }
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    {
                        final View thisView = (View) event.getLocalState();
                        if (thisView != null) {
                            // Over the sectionStart cell the source fades out entirely; anywhere
                            // else it goes back to the dimmed 0.3 alpha.
                            if (position == this.fragment.sectionStart) {
                                thisView.setAlpha(0.0f);
                                return true;
                            }

                            thisView.setAlpha(0.3f);
                            return true;
                        }
                    }
                    break;

                case DragEvent.ACTION_DROP:
                    {
                        final int firstPos = targetList.getFirstVisiblePosition();
                        // getChildAt indexes only the visible children, so the first visible
                        // position is subtracted; for example, position 9 with first visible 6
                        // gives child 3. A -1 position gives a negative index, getChildAt returns
                        // null, and the drop block is skipped.
                        final int itemView = position - firstPos;
                        final View thisView = (View) event.getLocalState();
                        final View itemView2 = targetList.getChildAt(itemView);

                        SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment",
                                "[onDrag] position - " + position);
                        SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment",
                                "[onDrag] itempos - " + itemPos);

                        if (itemView2 != null && thisView != null) {
                            // Dropping a cell onto itself reports the drop as not handled.
                            if (itemView2 == thisView)
                                return false;

                            SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment",
                                    "[onDrag] title - " + event.getClipData().getDescription()
                                            .getLabel());
                            SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment",
                                    "[onDrag] text - " + event.getClipData().getItemAt(0).getText());

                            try {
                                // The clip text is the display name packed by the long-click
                                // handler; if the cast or lookups fail, the catch below prints the
                                // error and the drop still returns true.
                                String title = (String) event.getClipData().getItemAt(0).getText();
                                if (title != null && title.equalsIgnoreCase("Personal Sound")) {
                                    String preset =
                                            PresetCatalog
                                                    .getSelectedPresetName(this.fragment.resolveContext());

                                    if (!preset.equalsIgnoreCase("PersonalSound")) {
                                        // The Personal Sound effect is installed only when the
                                        // drop lands on the sectionStart cell; drops elsewhere are
                                        // accepted with no change.
                                        if (position == this.fragment.sectionStart) {
                                            EffectPreset effect =
                                                    PresetCatalog.getEffectByName("PersonalSound");
                                            // The name is cleared on the fetched effect before it
                                            // is saved into custom slot 0.
                                            effect.name = "";

                                            AppPreferences.saveCustomPreset(this.fragment
                                                    .resolveContext(), 0, effect);

                                            // The effects and catalog are rebuilt after the save
                                            // so that the refreshed adapters read the updated
                                            // catalog lists.
                                            EffectsManager.initPresets(this.fragment
                                                    .resolveContext());
                                            PresetCatalog.loadPresets(this.fragment
                                                    .resolveContext());

                                            // -1 matches no catalog index, so no cell is drawn as
                                            // selected after the refresh.
                                            this.fragment.selectedPosition = -1;
                                            this.fragment.refreshAdapters();
                                        }
                                    }
                                }
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    // Enter and exit events are accepted with no visual change.
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    {
                        final View thisView = (View) event.getLocalState();
                        if (thisView != null) {
                            thisView.setAlpha(1.0f);
                            return true;
                        }
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;

                default:
                    // Unknown actions return false, which is the only non-true result apart from a
                    // self-drop.
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a break (null local state, or a drop with no target view) or after an
        // exception, and reports the event as handled.
        return true;
    }
}
