/*
 * Runnable that, when run, calls animateBounceBackLeft on the gallery it was built with.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$BounceLeftRunnable implements Runnable{
	
	final PhotoGalleryView gallery;
	
	PhotoGalleryView$BounceLeftRunnable(PhotoGalleryView view) {
		gallery = view;
	}
	
	@Override
	public void run() {
		gallery.animateBounceBackLeft();
	}
}
