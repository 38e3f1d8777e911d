/*
 * Supplies rows for the apps in the shared manager list, drawing each as a 5x7 dot matrix whose
 * background and colour depend on its enabled flag. The row count comes from the fragment's
 * appCount, while items are read from the shared list under its lock. Positions past the list
 * therefore yield null and are drawn at full opacity. A disabled app whose selected value matches
 * the fragment's selected add-on is dimmed or hidden and handed back to the fragment as its
 * animated view.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.apps.sbxconsole.widget.DotMatrixView;
import com.fennolor.apps.sbxconsole.widget.PhotoBaseAdapter;

class AppListAdapter extends PhotoBaseAdapter {
  final MainFragment fallbackContext;
  private LayoutInflater   inflater;
  
  AppListAdapter(final MainFragment fragment) {
    fallbackContext = fragment;
    inflater = (LayoutInflater)fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  /**
   * The count is the fragment's appCount, not the list size, so the two can differ; getItem covers
   * the gap by returning null.
   */
  public int getCount() {
    return fallbackContext.appCount;
  }
  
  public Object getItem(final int position) {
    ConsoleSettings app = null;
    try {
      synchronized (AddOnsManager.appList) {
        // The bounds check runs inside the lock, so with a 3-element list, position 3 returns null
        // instead of throwing.
        if ((0 <= position) && (position < AddOnsManager.appList.size())) {
          app = AddOnsManager.appList.get(position);
        }
        else {
          app = null;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return app;
  }
  
  public long getItemId(final int position) {
    final ConsoleSettings item = (ConsoleSettings)getItem(position);
    // The app's mode serves as the row id, or 0 when no app exists at that position.
    return (null != item) ? item.mode : 0;
  }
  
  public boolean isItemChecked(final int position) {
    return false;
  }
  
  public boolean isEnabled(final int position) {
    return true;
  }
  
  public View getView(final int position, View convertView, final ViewGroup parent) {
    AppViewHolder holder = null;
    try {
      // A view is reused only when it already carries a holder tag; otherwise a new row is
      // inflated and tagged with a fresh holder.
      final boolean needRecycle = (null != convertView) && (null != convertView.getTag());
      
      if (needRecycle) {
        holder = (AppViewHolder)convertView.getTag();
      }
      else {
        /* 沒有可重用的 view，建立新的 item */
        holder = new AppViewHolder(this);
        convertView = inflater.inflate(R.layout.addons_app_item, parent, false);
       
        holder.layoutId = R.layout.addons_app_item;
        holder.selector = (ImageView)convertView.findViewById(R.id.item_selector);
        holder.background = (ImageView)convertView.findViewById(R.id.item_bg);
        holder.icon = (DotMatrixView)convertView.findViewById(R.id.item_icon);
        
        convertView.setTag(holder);
      }
      
      ConsoleSettings item = (ConsoleSettings)getItem(position);
  
      if (null != item) {
        /* 更新UI */
        if (null != holder) {
          if (null != holder.background) {
            if (item.enabled == false) {
              holder.background.setImageResource(R.drawable.addons_app_item_bg);
            }
            else {
              holder.background.setImageResource(R.drawable.add_ons_top_dotted_frame);
            }
          }
        }
  
        if (null != holder) {
          if (null != holder.icon) {
            // Both branches set the same 5x7 pattern from levels; only the colour differs, orange
            // for disabled apps and 0 for enabled ones.
            if (item.enabled == false) {
              holder.icon.setDotMatrixValue(5, 7, item.levels);
              holder.icon.setColor(0xFFF9720C);
            }
            else {
              holder.icon.setDotMatrixValue(5, 7, item.levels);
              holder.icon.setColor(0);
            }
          }
        }
      
        // When unusedFlagD is set, the matching row becomes fully transparent; otherwise it is
        // drawn at 30% opacity.
        if ((null != fallbackContext.selectedAddOn) && (item.enabled == false) && (item.selected == fallbackContext.selectedAddOn.selected)) {
          if (fallbackContext.unusedFlagD) {
            convertView.setAlpha(0.0f);
          }
          else {
            convertView.setAlpha(0.3f);
          }
          
          fallbackContext.animatedView = convertView;
        }
        else {
          // Alpha is reset because a recycled view may still carry a dimmed value from another
          // position.
          convertView.setAlpha(1.0f);
        }
      }
      else {
        convertView.setAlpha(1.0f);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return convertView;
  }
}
