/*
 * Holds one app row's layout id and child views so a recycled view can be refreshed without new
 * lookups. All fields start empty until the adapter fills them.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.ImageView;

import com.fennolor.apps.sbxconsole.widget.DotMatrixView;

class AppViewHolder {
  final AppListAdapter adapter;
  int                  layoutId;
  ImageView            selector;
  ImageView            background;
  DotMatrixView        icon;
  
  AppViewHolder(final AppListAdapter listAdapter) {
    adapter = listAdapter;
    
    layoutId = 0;
    
    selector = null;
    background = null;
    icon = null;
  }
}
