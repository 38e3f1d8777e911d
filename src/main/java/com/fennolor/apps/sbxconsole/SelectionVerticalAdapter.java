/*
 * Supplies the rows of a vertical voice-focus selection list. The fragment provides the row count,
 * the host kind, the layout generation and the selected position, while each row's thumbnail,
 * title and description come from the static lists of OmniFocusCards2 at the row's index. Each row
 * caches its child views in a ListViewHolder stored as the view's tag. The holder is stamped with
 * the row's position and the fragment's layoutVersion, so raising that version forces every row to
 * be inflated again.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class SelectionVerticalAdapter
extends BaseAdapter
{
    final SelectionCrystalVoiceVoiceFocusFragment fragment;
    private LayoutInflater inflater;
    
    SelectionVerticalAdapter(final SelectionCrystalVoiceVoiceFocusFragment fragment) {
        this.fragment = fragment;
        // The inflater is fetched once here, so the fragment must already have a host context when
        // the adapter is built.
        this.inflater = (LayoutInflater)fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount() {
        // The row count comes from the fragment's itemCount rather than from the card lists that
        // getView reads.
        return this.fragment.itemCount;
    }
    
    /**
     * The item is just the position boxed as an Integer, and no card data is attached to it.
     */
    public Object getItem(final int n) {
        return n;
    }
    
    public long getItemId(final int n) {
        return n;
    }
    
    public View getView(final int n, View inflate, final ViewGroup viewGroup) {
        // A position outside the card lists skips all binding, and the recycled view passed in is
        // returned unchanged, even if it is null.
        if (n >= 0 && n < OmniFocusCards2.getCount()) {
            try {
                ListViewHolder selectionItemViewHolder;
                // As in the grid adapter, a view is reused only for its own position and the
                // current layoutVersion generation; otherwise a fresh one is inflated.
                if (inflate != null && inflate.getTag() != null && ((ListViewHolder)inflate.getTag()).position == n && ((ListViewHolder)inflate.getTag()).version == this.fragment.layoutVersion) {
                    selectionItemViewHolder = (ListViewHolder)inflate.getTag();
                }
                else {
                    // The popup row layout is used when the fragment is not hosted by an activity,
                    // and the activity layout otherwise.
                    if (!this.fragment.hostedByActivity) {
                        inflate = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewGroup, false);
                    }
                    else {
                        inflate = this.inflater.inflate(R.layout.selection_grid_vertical_item, viewGroup, false);
                    }
                    // Each child id is looked up only once per inflated row. An id that the chosen
                    // layout lacks leaves its field null, and the binding below then skips that
                    // view.
                    selectionItemViewHolder = new ListViewHolder(this);
                    selectionItemViewHolder.position = n;
                    selectionItemViewHolder.version = this.fragment.layoutVersion;
                    selectionItemViewHolder.icon = (ImageView)inflate.findViewById(R.id.item_icon);
                    selectionItemViewHolder.title = (TextView)inflate.findViewById(R.id.item_title);
                    selectionItemViewHolder.text = (TextView)inflate.findViewById(R.id.item_text);
                    selectionItemViewHolder.description = (TextView)inflate.findViewById(R.id.item_description);
                    selectionItemViewHolder.imageText1 = (TextView)inflate.findViewById(R.id.item_imagetext1);
                    selectionItemViewHolder.imageText2 = (TextView)inflate.findViewById(R.id.item_imagetext2);
                    inflate.setTag((Object)selectionItemViewHolder);
                }
                if (selectionItemViewHolder != null) {
                    if (selectionItemViewHolder.icon != null) {
                        selectionItemViewHolder.icon.setBackgroundResource(R.drawable.zii_sbx_voice_focus_bg);
                        // The thumbs list holds drawable resource ids, boxed, at the same index as
                        // titles and descriptions.
                        selectionItemViewHolder.icon.setImageResource((int)OmniFocusCards2.thumbs.get(n));
                    }
                    if (selectionItemViewHolder.title != null) {
                        selectionItemViewHolder.title.setTextColor(-12092369);
                        // Every row shows the same upper-cased voice_focus string as its title,
                        // and only the text line below differs per row.
                        selectionItemViewHolder.title.setText((CharSequence)this.fragment.getHostContext().getResources().getString(R.string.voice_focus).toUpperCase());
                    }
                    if (selectionItemViewHolder.text != null) {
                        selectionItemViewHolder.text.setText((CharSequence)OmniFocusCards2.titles.get(n));
                    }
                    if (selectionItemViewHolder.description != null) {
                        selectionItemViewHolder.description.setText((CharSequence)OmniFocusCards2.descriptions.get(n));
                    }
                    // While DeviceManager reports an animation, the selected flag is left
                    // untouched. A reused view for this position keeps whatever selection it last
                    // had.
                    if (selectionItemViewHolder.text != null && !DeviceManager.isAnimating()) {
                        if (n == this.fragment.selectedPosition) {
                            selectionItemViewHolder.text.setSelected(true);
                            return inflate;
                        }
                        selectionItemViewHolder.text.setSelected(false);
                        return inflate;
                    }
                }
            }
            catch (Exception ex) {
                // Any exception during binding is logged, and the view is returned in whatever
                // state it had reached.
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceVoiceFocusFragment", "[getView] Exception - " + ex);
                ex.printStackTrace();
            }
        }
        return inflate;
    }
    
    public boolean isEnabled(final int n) {
        // Every row, including one outside the card lists, reports itself as enabled and therefore
        // clickable.
        return true;
    }
}
