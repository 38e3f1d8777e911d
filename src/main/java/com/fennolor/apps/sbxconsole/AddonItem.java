package com.fennolor.apps.sbxconsole;

/**
 * One add-on as the add-ons tab and the details page show it, read from its manifest.
 * filePath is its packed file on the phone, which exists only once the add-on was copied there.
 */
public class AddonItem {
	public int id;
	public int version;
	public String name;
	public String publisher;
	public String publishDate;
	public String description;
	public String trackingId;
	public int color;
	public int iconPattern[];
	public float memorySize;
	public String filePath;
}
