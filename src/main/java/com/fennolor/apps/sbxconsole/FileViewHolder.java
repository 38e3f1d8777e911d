/*
 * Only the adapter and layoutId are set here; the view fields stay null until the code that
 * inflates the row assigns them.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.DotMatrixView;

/**
 * Caches an add-on file row's views. layoutId tells a file row from the "more" row; 0 means the
 * holder is not yet tied to a layout.
 */
class FileViewHolder {
  /**
   * The adapter that built the row, kept so the row's views can reach it.
   */
  final FileListAdapter adapter;
  int                   layoutId;
  ImageView             selector;
  ImageView             loading;
  View                  background;
  View                  iconBg;
  DotMatrixView         icon;
  TextView              text;
  TextView              description;
  TextView              description2;
  Button                button;
  
  FileViewHolder(final FileListAdapter listAdapter) {
    adapter = listAdapter;
    layoutId = 0;
  }
}
