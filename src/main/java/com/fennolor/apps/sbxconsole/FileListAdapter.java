/*
 * Supplies the add-on file rows plus one trailing "more" row, reading items from the shared file
 * list under its lock. Each bound row shows a coloured 5x7 icon, name, description, memory size
 * and an action button. The button's label and click handler follow the same copy, uninstall or
 * install decision. Positions at or past fileCount use a separate layout, and the layout id stored
 * in each holder keeps the two row kinds from being recycled into each other. Positions below
 * fileCount with no list entry show a placeholder whose loading animation is started through the
 * fragment's UI handler.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.DotMatrixView;

class FileListAdapter extends BaseAdapter {
  final MainFragment fallbackContext;
  private LayoutInflater   inflater;
  
  FileListAdapter(final MainFragment fragment) {
    fallbackContext = fragment;
    inflater = (LayoutInflater)fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  public int getCount() {
    // One slot past fileCount is reserved for the "more" row; with fileCount 4 the count is 5, and
    // position 4 is that row.
    return fallbackContext.fileCount + 1;
  }
  
  public Object getItem(final int position) {
    AddonItem item = null;
    try {
      synchronized (AddOnsManager.fileList) {
        // Positions outside the list return null, which getView draws as a loading placeholder.
        if ((0 <= position) && (position < AddOnsManager.fileList.size())) {
          item = AddOnsManager.fileList.get(position);
        }
        else {
          item = null;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return item;
  }
  
  public long getItemId(final int position) {
    final AddonItem item = (AddonItem)getItem(position);
    // The add-on id serves as the row id, or 0 when no item exists.
    return (null != item) ? item.id : 0;
  }
  
  public boolean isEnabled(final int position) {
    return true;
  }
  
  public View getView(final int position, View convertView, final ViewGroup parent) {
    FileViewHolder holder = null;
    FileViewHolder moreHolder = null;
    try {
      // Any position at or past fileCount gets the "more" layout, and no item data is bound to it.
      if (position >= fallbackContext.fileCount) {
        // A view is reused here only if its holder was built for the more layout, so a file-row
        // view never stands in for the more row.
        final boolean availableMore = (null != convertView) &&
          (null != convertView.getTag()) &&
          (R.layout.addons_more_item == ((FileViewHolder)convertView.getTag()).layoutId);
        
        if (availableMore) {
          moreHolder = (FileViewHolder)convertView.getTag();
          // A reused more row is returned unchanged because it carries no per-item content.
          return convertView;
        }
        else {
          /* 沒有可重用的 view，建立新的 item */
          moreHolder = new FileViewHolder(this);
          convertView = inflater.inflate(R.layout.addons_more_item, parent, false);
          
          moreHolder.layoutId = R.layout.addons_more_item;
          moreHolder.selector = (ImageView)convertView.findViewById(R.id.item_selector);
          moreHolder.background = convertView.findViewById(R.id.item_bg);
          moreHolder.iconBg = convertView.findViewById(R.id.item_icon_bg);
          moreHolder.icon = (DotMatrixView)convertView.findViewById(R.id.item_icon);
          moreHolder.text = (TextView)convertView.findViewById(R.id.item_text);
          moreHolder.description = (TextView)convertView.findViewById(R.id.item_description);
          moreHolder.description2 = (TextView)convertView.findViewById(R.id.item_description2);
          moreHolder.button = (Button)convertView.findViewById(R.id.item_button);
          moreHolder.loading = (ImageView)convertView.findViewById(R.id.item_loading);
          
          convertView.setTag(moreHolder);
          return convertView;
        }
      }
      
      // The same test applies to file rows: a more-row view passed in here is dropped and a new
      // file row is inflated.
      final boolean needRecycle = (null != convertView) &&
        (null != convertView.getTag()) &&
        (R.layout.addons_file_item == ((FileViewHolder)convertView.getTag()).layoutId);
      
      if (needRecycle) {
        holder = (FileViewHolder)convertView.getTag();
      }
      else {
        /* 沒有可重用的 view，建立新的 item */
        holder = new FileViewHolder(this);
        convertView = inflater.inflate(R.layout.addons_file_item, parent, false);
       
        holder.layoutId = R.layout.addons_file_item;
        holder.selector = (ImageView)convertView.findViewById(R.id.item_selector);
        holder.background = convertView.findViewById(R.id.item_bg);
        holder.iconBg = convertView.findViewById(R.id.item_icon_bg);
        holder.icon = (DotMatrixView)convertView.findViewById(R.id.item_icon);
        holder.text = (TextView)convertView.findViewById(R.id.item_text);
        holder.description = (TextView)convertView.findViewById(R.id.item_description);
        holder.description2 = (TextView)convertView.findViewById(R.id.item_description2);
        holder.button = (Button)convertView.findViewById(R.id.item_button);
        holder.loading = (ImageView)convertView.findViewById(R.id.item_loading);
        
        convertView.setTag(holder);
      }
      
      AddonItem item = (AddonItem)getItem(position);
  
      if (null != item) {
        /* 更新UI */
        if (null != holder) {
          if (null != holder.background) {
            holder.background.setBackgroundResource(R.drawable.addons_file_item_bg);
          }
        }
  
        if (null != holder) {
          if (null != holder.iconBg) {
            // The icon colour lookup is passed false only when the feature is enabled and storage
            // is not initializing, and true in every other case.
            if (fallbackContext.featureEnabled && (! fallbackContext.sdcardInitializing)) {
              holder.iconBg.setBackgroundColor(AddOnsManager.getIconColor(item.color, false));
            }
            else {
              holder.iconBg.setBackgroundColor(AddOnsManager.getIconColor(item.color, true));
            }
          }
        }
  
        if (null != holder) {
          if (null != holder.icon) {
            holder.icon.setDotMatrixValue(5, 7, item.iconPattern);
            holder.icon.setColor(Color.WHITE);
          }
        }
  
        if (null != holder) {
          if (null != holder.text) {
            holder.text.setText(item.name);
          }
        }
  
        if (null != holder) {
          if (null != holder.description) {
            holder.description.setText(item.description);
          }
        }
        
        if (null != holder) {
          if (null != holder.description2) {
            // A size of 0 or less leaves the memory line blank instead of formatting it.
            float size = item.memorySize;
            
            if (size > 0.0f) {
              final String strSize = AddOnsManager.formatMemorySize(size);
              holder.description2.setText(fallbackContext.getHostContext().getResources().getString(R.string.mem_description, strSize));
            }
            else {
              holder.description2.setText("");
            }
          }
        }
  
        if (null != holder) {
          if (null != holder.button) {
            // The label follows ActionClickListener's order: copy when the file is absent,
            // uninstall when this id and version are installed, and install otherwise.
            if (! AddOnsManager.isFileAvailable(item.filePath)) {
              holder.button.setText(R.string.copy);
            }
            else if (AddOnsManager.isInstalled(item.id, item.version)) {
              holder.button.setText(R.string.uninstall);
            }
            else {
              holder.button.setText(R.string.install);
            }

            // A new listener is attached on every bind, so a recycled button acts on the current
            // item rather than the one it was first bound to.
            holder.button.setOnClickListener(new ActionClickListener(this, item));
            
            // The button is disabled while the feature is off, storage is initializing, or a call
            // is active.
            holder.button.setEnabled(fallbackContext.featureEnabled && !fallbackContext.sdcardInitializing && !fallbackContext.inCall);

            // While any install, uninstall or copy is running, every bound row hides its button.
            if (fallbackContext.isInstalling() || fallbackContext.isUninstalling() || fallbackContext.isCopying()) {
              holder.button.setVisibility(View.INVISIBLE);
            }
            else
            {
              holder.button.setVisibility(View.VISIBLE);
            }
            
            // Below API level 16, the button background is replaced with a transparent drawable.
            if (Build.VERSION.SDK_INT < 16) {
              holder.button.setBackgroundResource(R.drawable.transparent);
            }
          }
        }
        
        // Rows whose file is not available are drawn at 40% opacity.
        if (! AddOnsManager.isFileAvailable(item.filePath)) {
          convertView.setAlpha(0.4f);
        }
        else {
          convertView.setAlpha(1.0f);
        }
        
        if (null != holder) {
          if (null != holder.loading) {
            // A recycled placeholder view may still hold a running loading animation, so it is
            // stopped and hidden once real data is bound.
            AnimationDrawable drawable = (AnimationDrawable)holder.loading.getDrawable();
            if (null != drawable) {
              drawable.stop();
            }
  
            holder.loading.setVisibility(View.GONE);
          }
        }
      }
      else {
        /* 更新UI */
        if (null != holder) {
          if (null != holder.background) {
            holder.background.setBackgroundResource(R.drawable.addons_file_item_bg);
          }
        }

        if (null != holder) {
          if (null != holder.iconBg) {
            // The placeholder gets a translucent white icon background, a blank pattern, empty
            // texts, a hidden button and 40% opacity.
            holder.iconBg.setBackgroundColor(0x22FFFFFF);
          }
        }

        if (null != holder) {
          if (null != holder.icon) {
            holder.icon.setDotMatrixValue(5, 7, new int[] {0, 0, 0, 0, 0});
            holder.icon.setColor(0);
          }
        }

        if (null != holder) {
          if (null != holder.text) {
            holder.text.setText("");
          }
        }

        if (null != holder) {
          if (null != holder.description) {
            holder.description.setText("");
          }
        }
        
        if (null != holder) {
          if (null != holder.description2) {
            holder.description2.setText("");
          }
        }

        if (null != holder) {
          if (null != holder.button) {
            holder.button.setVisibility(View.INVISIBLE);
          }
        }

        convertView.setAlpha(0.4f);
  
        if (null != holder) {
          if (null != holder.loading) {
            holder.loading.setVisibility(View.VISIBLE);
  
            AnimationDrawable drawable = (AnimationDrawable)holder.loading.getDrawable();
            // The start is posted rather than called directly, and it is skipped when the
            // animation is already running or no UI handler exists.
            if ((null != drawable) && (! drawable.isRunning())) {
              if (null != fallbackContext.uiHandler) {
                fallbackContext.uiHandler.post(new AnimationStarter(this, drawable));
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Exceptions are only printed, and whatever view was built so far is returned.
      e.printStackTrace();
    }
    
    return convertView;
  }
}
