/*
 * Runnable that, when run, calls animateBounceBackRight on the gallery it was built with.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$BounceRightRunnable implements Runnable{
	
	final PhotoGalleryView gallery;
	
	PhotoGalleryView$BounceRightRunnable(PhotoGalleryView view) {
		gallery = view;
	}
	
	@Override
	public void run() {
		gallery.animateBounceBackRight();
	}
}
