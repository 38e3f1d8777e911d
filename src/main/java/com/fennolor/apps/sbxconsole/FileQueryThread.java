/*
 * Runs on its own thread and rebuilds AddOnsManager.fileList in one locked swap. Local .ipk files
 * come first, then speaker add-ons not found locally. Add-ons whose manifest is not yet readable
 * go into a pending list, which is polled every pollInterval and refilled under the fileList lock.
 * The listener gets onHtmlReady and a first progress call once the list is published, another
 * progress call after each round that loaded something, and onFinished always. Setting
 * stopRequested ends the poll after the current sleep.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds AddOnsManager.fileList from the packed files under the base path, then adds each speaker
 * add-on that has no file on the phone; polls until the manifests of those have come from the
 * speaker, reporting progress to the listener.
 */
final class FileQueryThread extends AddOnsThread {
	final AddOnsListener listener;

	FileQueryThread(AddOnsListener paramAddOnsListener) {
		listener = paramAddOnsListener;
	}

	@Override
	public void run() {
		SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
				"[QueryFileThread] start.");

		running = true;
		// Running and busy are cleared again in finally, so a failure never leaves the manager
		// marked busy.
		AddOnsManager.busy = true;

		try {
			AddOnsManager.initialize();

			ArrayList<AddonItem> items = new ArrayList<AddonItem>();
			// speaker add-ons still waiting for their manifest
			ArrayList<AddonItem> pending = new ArrayList<AddonItem>();

			File files[] = new File(AddOnsManager.getBasePath()).listFiles();
			if (files != null) {
				for (File file : files) {
					// Only regular files ending in .ipk are read; directories and other names are
					// skipped.
					if (!file.isFile() || !file.getName().endsWith(".ipk"))
						continue;
					try {
						AddonPackage addon = new AddonPackage(
								AddonFileType.PACKED_FILE.getCode(), file.getPath());
						AddonItem item = AddOnsManager.createItem(addon.appId,
								addon.version, file.getPath(), addon.ramUsage);
						// A file is kept only if its appId is nonzero, no earlier entry has the
						// same id and version, and fillItem accepts its manifest. A duplicate file
						// is dropped without a log.
						if (addon.appId != 0 && AddOnsManager.indexOf(items, addon.appId, addon.version) < 0
								&& AddOnsManager.fillItem(item, addon.manifestBytes))
							items.add(item);
					} catch (Exception e) {
						// One unreadable file is logged and skipped, so the rest still load.
						SbxLog.logWarning("SbxConsole.SbxAddOnsManager",
								"[QueryFileThread] " + file + " - " + e);
					}
				}
			}

			synchronized (ConsoleState.speakerAddons) {
				for (AddonPackage addon : ConsoleState.speakerAddons) {
					// A speaker add-on already found as a local file is not listed twice.
					if (addon == null || AddOnsManager.indexOf(items, addon.appId, addon.version) >= 0)
						continue;
					AddonItem item = AddOnsManager.createItem(addon.appId, addon.version,
							AddOnsManager.getPackedFilePath(addon.appId, addon.version), addon.ramUsage);
					// It is listed even without a manifest; those entries go to pending, and the
					// poll loop below fills them in place.
					if (!AddOnsManager.fillItem(item, AddOnsManager.readManifest(addon.appId, addon.version)))
						pending.add(item);
					items.add(item);
				}
			}

			synchronized (AddOnsManager.fileList) {
				// The list is replaced under its own lock, so readers never see it half built.
				AddOnsManager.fileList.clear();
				AddOnsManager.fileList.addAll(items);
			}
			// Busy is cleared before polling, so the list counts as ready while manifests are
			// still arriving.
			AddOnsManager.busy = false;

			// Thread.interrupted also clears the interrupt flag. This return still passes through
			// finally, so onFinished runs.
			if (Thread.interrupted() || stopRequested)
				return;

			if (listener != null) {
				listener.onHtmlReady(this, null, null);
				listener.onQueryProgress(this);
			}

			while (!pending.isEmpty() && !stopRequested) {
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					break;
				}

				int loaded = 0;
				synchronized (AddOnsManager.fileList) {
					// The loop walks backwards, so remove(i) never shifts an entry that has not
					// been visited yet.
					for (int i = pending.size() - 1; i >= 0; i--) {
						AddonItem item = pending.get(i);
						if (AddOnsManager.fillItem(item, AddOnsManager.readManifest(item.id, item.version))) {
							pending.remove(i);
							loaded++;
						}
					}
				}

				// Progress is reported only for rounds that loaded at least one manifest.
				if (loaded > 0 && !stopRequested && listener != null)
					listener.onQueryProgress(this);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Failed goes to the listener through onFinished in the finally block.
			failed = true;

			SbxLog.logWarning("SbxConsole.SbxAddOnsManager",
					"[QueryFileThread] error - " + t);
		} finally {
			running = false;
			AddOnsManager.busy = false;

			SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
					"[QueryFileThread] thread exit.");

			if (listener != null)
				listener.onFinished(this, stopRequested, failed);
		}
	}
}
