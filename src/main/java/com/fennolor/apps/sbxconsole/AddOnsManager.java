package com.fennolor.apps.sbxconsole;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.util.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The add-ons lists and the add-on files kept on the phone.
 * appList holds one ConsoleSettings per speaker slot (AppQueryThread); fileList one AddonItem per
 * packed file under getBasePath() and per speaker add-on that has no file there (FileQueryThread).
 * Under getBasePath(): packed files (.ipk), the manifests the speaker sent (manifest/), the shared
 * page resources (resources/) and the unzipped pages of the add-on shown (html/).
 * A manifest is text, one "key value" per line: appid, version, name, publisher, date
 * (dd-MM-yyyy), color (RGB in hex), icon (five column masks in hex, bit 6 the top row),
 * description.
 */
public class AddOnsManager {
	private static final String TAG = "SbxConsole.SbxAddOnsManager";

	public static final ArrayList<ConsoleSettings> appList = new ArrayList<ConsoleSettings>();
	public static final ArrayList<AddonItem> fileList = new ArrayList<AddonItem>();
	public static final int defaultLevels[] = {0, 0, 0, 0, 0};
	public static int maxAddonCount = 5;

	// Set when the lists changed (install, uninstall, copy, a new query) and the tab must reload.
	public static boolean dirty = false;
	public static boolean detailsOpened = false;
	public static boolean returnFromDetails = false;
	// True while FileQueryThread rebuilds fileList.
	public static boolean busy = false;
	public static boolean statusReady = false;
	public static boolean keepLastCount = false;
	// An add-on file opened from outside; the tab selects it once the file list is loaded.
	public static String pendingPath = null;

	private static AddOnsThread appThread = null;
	private static AddOnsThread fileThread = null;
	private static AddOnsThread htmlThread = null;

	public static String getBasePath() {
		return Environment.getExternalStorageDirectory().getPath() + "/SbxConsole/AddOns/";
	}

	public static void initialize() {
		createDirectory(getBasePath() + "manifest/");
	}

	public static void createDirectory(String path) {
		new File(path).mkdirs();
	}

	public static boolean isFileAvailable(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * Deletes the file or folder; with a resolver, also its media store entries.
	 */
	public static void resetPath(String path, ContentResolver resolver) {
		delete(new File(path));
		if (resolver != null) {
			try {
				resolver.delete(MediaStore.Files.getContentUri("external"),
						MediaStore.MediaColumns.DATA + " LIKE ?", new String[] { path + "%" });
			} catch (Exception e) {
				SbxLog.logWarning(TAG, "[resetPath] " + e);
			}
		}
	}

	private static void delete(File file) {
		File children[] = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	static byte[] readFile(String path) {
		File file = new File(path);
		if (!file.isFile())
			return null;
		byte data[] = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			SbxLog.logWarning(TAG, "[readFile] " + path + " - " + e);
			return null;
		}
		return data;
	}

	/**
	 * Writes the block of one content type (4: the HTML pages, a zip) of an add-on file to dst.
	 * Add-on files have a 32-byte header and 32-byte block headers; older ones no file header and
	 * 8-byte block headers (as AddonPackage reads them).
	 */
	public static boolean copyFile(String src, String dst, int contentType) {
		byte data[] = readFile(src);
		if (data == null)
			return false;
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		boolean headed = data.length >= 32 && buffer.getInt(0) == 1230127427;
		int headerSize = headed ? 32 : 8;
		int offset = headed ? 32 : 0;
		try {
			while (offset + headerSize <= data.length) {
				int size = headed ? buffer.getInt(offset) : buffer.getInt(offset) & 0xFFFFFF;
				int type = data[offset + (headed ? 10 : 3)] & 0xFF;
				int start = offset + headerSize + (headed ? buffer.getShort(offset + 8) & 0xFFFF : data[offset + 7] & 0xFF);
				if (type == contentType) {
					FileUtils.writeBytes(Arrays.copyOfRange(data, start, start + size), size, new File(dst));
					return true;
				}
				offset = start + size;
			}
		} catch (Exception e) {
			SbxLog.logWarning(TAG, "[copyFile] " + src + " - " + e);
		}
		return false;
	}

	public static String getLanguageCode() {
		return FirmwareManager.getLocale();
	}

	public static String getManifestFilePath(int appId, int version) {
		return getBasePath() + "manifest/" + String.format("%08x_%06x", appId, version) + ".txt";
	}

	public static String getPackedFilePath(int appId, int version) {
		return getBasePath() + String.format("%08x_%06x", appId, version) + ".ipk";
	}

	public static String getPackedFilePathByName(String appId, String version) {
		return getBasePath() + appId + "_" + version + ".ipk";
	}

	public static String getManifestValue(byte manifest[], String key) {
		if (manifest == null)
			return null;
		AddonPackage addon = new AddonPackage();
		addon.manifestBytes = manifest;
		return addon.getManifestValue(key);
	}

	static byte[] readManifest(int appId, int version) {
		return readFile(getManifestFilePath(appId, version));
	}

	private static int[] parseIcon(String value) {
		int levels[] = defaultLevels.clone();
		if (value != null) {
			String columns[] = value.trim().split("[\\s,]+");
			for (int i = 0; i < levels.length && i < columns.length; i++) {
				try {
					levels[i] = Integer.parseInt(columns[i], 16);
				} catch (NumberFormatException e) {
					levels[i] = 0;
				}
			}
		}
		return levels;
	}

	/**
	 * The icon of a speaker add-on from its cached manifest. With request, a missing manifest is
	 * asked from the speaker; AppQueryThread polls until it is there.
	 */
	public static int[] getLevels(int appId, int version, boolean request) {
		int levels[] = parseIcon(getManifestValue(readManifest(appId, version), "icon"));
		if (request && isEmptyLevels(levels))
			SbxBluetoothManager.requestSpeakerAddons(AddonFileType.MANIFEST.getCode(), appId, version);
		return levels;
	}

	public static boolean isEmptyLevels(int levels[]) {
		if (levels != null)
			for (int level : levels)
				if (level != 0)
					return false;
		return true;
	}

	static AddonItem createItem(int appId, int version, String filePath, float memorySize) {
		AddonItem item = new AddonItem();
		item.id = appId;
		item.version = version;
		item.filePath = filePath;
		item.memorySize = memorySize;
		item.color = 0xFF808080;
		item.iconPattern = defaultLevels.clone();
		return item;
	}

	/**
	 * Fills the item from its manifest; false while there is none.
	 */
	static boolean fillItem(AddonItem item, byte manifest[]) {
		if (manifest == null || manifest.length == 0)
			return false;
		item.trackingId = getManifestValue(manifest, "appid");
		item.name = getManifestValue(manifest, "name");
		item.publisher = getManifestValue(manifest, "publisher");
		item.publishDate = getManifestValue(manifest, "date");
		item.description = getManifestValue(manifest, "description");
		item.iconPattern = parseIcon(getManifestValue(manifest, "icon"));
		try {
			item.color = 0xFF000000 | Integer.parseInt(getManifestValue(manifest, "color"), 16);
		} catch (Exception e) {
			SbxLog.logDebug(TAG, "[fillItem] no color - " + item.name);
		}
		return true;
	}

	static int indexOf(List<AddonItem> items, int appId, int version) {
		for (int i = 0; i < items.size(); i++) {
			AddonItem item = items.get(i);
			if (item != null && item.id == appId && (version == -1 || item.version == version))
				return i;
		}
		return -1;
	}

	public static int indexOfItem(int appId, int version) {
		synchronized (fileList) {
			return indexOf(fileList, appId, version);
		}
	}

	public static int indexOfFile(String path) {
		synchronized (fileList) {
			for (int i = 0; i < fileList.size(); i++)
				if (fileList.get(i) != null && path.equals(fileList.get(i).filePath))
					return i;
		}
		return -1;
	}

	public static AddonItem getAddon(int appId, int version) {
		synchronized (fileList) {
			int index = indexOf(fileList, appId, version);
			return index >= 0 ? fileList.get(index) : null;
		}
	}

	/**
	 * Whether the speaker holds the add-on; version -1 matches any version.
	 */
	public static boolean isInstalled(int appId, int version) {
		synchronized (ConsoleState.speakerAddons) {
			for (AddonPackage addon : ConsoleState.speakerAddons)
				if (addon != null && addon.appId == appId && (version == -1 || addon.version == version))
					return true;
		}
		return false;
	}

	/**
	 * The icon background; dimmed while add-ons can't be used.
	 */
	public static int getIconColor(int color, boolean dimmed) {
		return dimmed ? (color & 0x00FFFFFF) | 0x66000000 : color;
	}

	public static String formatMemorySize(float size) {
		if (size >= 1024.0f * 1024.0f)
			return String.format("%.1f MB", size / (1024.0f * 1024.0f));
		if (size >= 1024.0f)
			return String.format("%.1f KB", size / 1024.0f);
		return String.format("%d B", (int) size);
	}

	private static void stop(AddOnsThread thread) {
		if (thread != null) {
			thread.stopRequested = true;
			thread.interrupt();
		}
	}

	public static synchronized void queryAppList(Context context, AddOnsListener listener) {
		stop(appThread);
		appThread = new AppQueryThread(listener);
		appThread.start();
	}

	public static synchronized void queryFileList(Context context, AddOnsListener listener) {
		stop(fileThread);
		fileThread = new FileQueryThread(listener);
		fileThread.start();
	}

	public static synchronized void queryHtmlPage(Context context, String path, AddOnsListener listener) {
		stop(htmlThread);
		htmlThread = new HtmlQueryThread(context, path, listener);
		htmlThread.start();
	}

	public static synchronized void releaseAppList() {
		stop(appThread);
		appThread = null;
		synchronized (appList) {
			appList.clear();
		}
	}

	public static synchronized void releaseFileList() {
		stop(fileThread);
		fileThread = null;
		synchronized (fileList) {
			fileList.clear();
		}
	}

	/**
	 * A new visit of the add-ons tab: the speaker's add-on status is awaited again.
	 */
	public static void refreshState() {
		statusReady = false;
		detailsOpened = false;
		initialize();
	}
}
