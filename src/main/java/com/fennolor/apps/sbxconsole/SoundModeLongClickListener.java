/*
 * Starts a drag on a long press of a grid cell. The drag carries the preset's display name as
 * plain-text clip data and the pressed view as its local state, which the drag listener dims and
 * compares on drop. It returns true only after startDrag is called; a null view or any exception
 * returns false.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ClipData;
import android.view.View;
import android.widget.AdapterView;

class SoundModeLongClickListener implements AdapterView.OnItemLongClickListener {
    final SpeakerSoundModeFragment fragment;

    SoundModeLongClickListener(SpeakerSoundModeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            int itemPos = this.fragment.fromAdapterPosition(position);

            String title = PresetCatalog.displayNameList.get(itemPos);

            if (view != null) {
                // Clears the pressed highlight so the cell does not stay pressed while it is
                // dragged.
                view.setPressed(false);
                ClipData clip = ClipData.newPlainText("Sound Experience", title);
                view.startDrag(clip, new View.DragShadowBuilder(view), view, 0);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
