/*
 * Gates long-press drags on the sound-mode grid. On ACTION_DOWN over the cell named "Personal
 * Sound", long click is enabled only if the selected preset is not PersonalSound. On ACTION_UP or
 * ACTION_CANCEL it is disabled again, so long click stays enabled only for that one gesture. The
 * listener always returns false, so the grid still handles its own clicks, scrolling and long
 * presses.
 */
package com.fennolor.apps.sbxconsole;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

class SoundModeTouchListener implements View.OnTouchListener {
    final SpeakerSoundModeFragment fragment;

    SoundModeTouchListener(SpeakerSoundModeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    {
                        this.fragment.gridView.setLongClickable(false);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    {
                        // The position is taken from the touch point; if the lookup or the list
                        // access fails, the exception is printed and the long-click setting stays
                        // as it was.
                        final int position =
                                ((GridView) view).pointToPosition((int) event.getX(), (int) event
                                        .getY());
                        final int itemPos = this.fragment.fromAdapterPosition(position);

                        // Display names are compared with the spaced "Personal Sound", while the
                        // selected preset name is compared with "PersonalSound".
                        String title = PresetCatalog.displayNameList.get(itemPos);
                        if (title != null && title.equalsIgnoreCase("Personal Sound")) {
                            String preset =
                                    PresetCatalog.getSelectedPresetName(this.fragment
                                            .resolveContext());

                            if (!preset.equalsIgnoreCase("PersonalSound")) {
                                this.fragment.gridView.setLongClickable(true);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
