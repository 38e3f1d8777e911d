/*
 * Worker thread that fills AddOnsManager.appList with one settings entry per speaker add-on, then
 * polls until each entry's levels have loaded. Between stages it checks the thread's interrupt
 * flag and stopRequested, and any early return still reaches the finally block, which clears
 * running and calls onFinished. The listener gets onQueryProgress after the list is built, after
 * any poll pass that loads new levels, and once more at the end. onHtmlReady is passed two null
 * paths because this query produces no pages.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.speakeraddons.AddonPackage;

/**
 * Builds per-slot settings from ConsoleState.speakerAddons, then polls until every slot has levels,
 * reporting progress to the listener.
 */
final class AppQueryThread extends AddOnsThread {
	final AddOnsListener listener;

	AppQueryThread(AddOnsListener paramAddOnsListener) {
		listener = paramAddOnsListener;
	}

	@Override
	public void run() {
		SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
				"[QueryAppThread] start.");

		// The poll loop below only continues while running is true, so this covers run being
		// invoked without start().
		running = true;

		try {
			int cardindex = 0;
			boolean done = false;

			// populate addon levels
			AddOnsManager.initialize();

			// Thread.interrupted() clears the flag as it tests it, so each check consumes a
			// pending interrupt; returning here still runs finally and notifies the listener.
			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			// Takes speakerAddons before appList; other code holding both locks must use the same
			// order to avoid deadlock.
			synchronized (ConsoleState.speakerAddons) {
				synchronized (AddOnsManager.appList) {
					// clear addon levels list
					AddOnsManager.appList.clear();

					// Read under the speakerAddons lock so the count matches the get calls below.
					int addonscount = ConsoleState.speakerAddons.size();

					// One extra empty entry follows the add-ons, capped at maxAddonCount; for example,
					// 2 add-ons and 4 slots give 3 entries.
					for (int slotIdx = 0; slotIdx < AddOnsManager.maxAddonCount
							&& slotIdx < addonscount + 1; slotIdx++)
						try {
							if (slotIdx < addonscount) {
								ConsoleSettings settings = new ConsoleSettings();

								AddonPackage addon = ConsoleState.speakerAddons
										.get(slotIdx);

								// A null add-on still gets a default ConsoleSettings at its slot,
								// with mode and index left unset.
								if (addon != null) {
									settings.mode = addon.appId;
									settings.index = addon.version;

									// The first fetch passes true; the poll loop later retries
									// with false.
									settings.levels = AddOnsManager.getLevels(
											settings.mode, settings.index, true);
									settings.selected = slotIdx;
									// Leaving enabled false lets the poll loop pick this slot up
									// again if its levels came back empty.
									settings.enabled = false;
								}

								// The list was just cleared and slots are filled in order, so
								// inserting at slotIdx places the entry at the end.
								AddOnsManager.appList.add(slotIdx, settings);
							} else {
								AddOnsManager.appList.add(new ConsoleSettings());
							}

						} catch (Exception e) {
							// A failure on one slot is printed and the loop moves on to the next
							// slot.
							e.printStackTrace();
						}
				}
			}

			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			// First progress report, sent once the slot list is built.
			if (listener != null)
				listener.onQueryProgress(this);

			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			if (listener != null) {
				String filepath = null;
				String filepathgroup = null;

				// This query has no HTML pages, so both paths handed to the listener are null.
				listener.onHtmlReady(this, filepath, filepathgroup);
			}

			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			// poll until every slot has its levels loaded
			while (running == true && stopRequested == false && done == false) {
				// Each round sleeps 100 ms, rescans, then sleeps 500 ms, so a pass takes at least
				// 600 ms. Catching InterruptedException clears the interrupt flag, so a break here
				// passes the checks after the loop and still sends the final progress report.
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e2) {
					break;
				}

				try {
					// done starts true on every pass and any slot still empty resets it; cardindex
					// counts slots that loaded this pass. For example, with three pending slots
					// where one loads and two stay empty, done is false and cardindex is 1, so
					// progress is reported and polling continues.
					done = true;
					cardindex = 0;

					// populate addon levels
					synchronized (AddOnsManager.appList) {
						for (ConsoleSettings settings : AddOnsManager.appList) {
							// Slots that already have levels are skipped, so each slot is fetched
							// again only until it first returns levels.
							if (settings != null && settings.enabled == false
									&& AddOnsManager.isEmptyLevels(settings.levels)) {

								settings.levels = AddOnsManager.getLevels(
										settings.mode, settings.index, false);
								if (AddOnsManager.isEmptyLevels(settings.levels))
									done = false;
								else
									cardindex++;
							}
						}
					}

					SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
							"##################");

					if (Thread.interrupted())
						return;

					if (stopRequested)
						return;

					// Progress is reported only when at least one slot loaded during this pass.
					if (cardindex > 0 && listener != null)
						listener.onQueryProgress(this);
				} catch (Exception e) {
					// The exception is printed and the loop keeps going with done as it stood when
					// the exception was thrown.
					e.printStackTrace();
				}

				if (Thread.interrupted())
					return;

				if (stopRequested)
					return;

				try {
					Thread.sleep(500L);
				} catch (InterruptedException e2) {
					break;
				}
			}

			if (Thread.interrupted())
				return;

			if (stopRequested)
				return;

			// Final progress report once every slot has levels or a sleep was interrupted.
			if (listener != null)
				listener.onQueryProgress(this);
		} catch (Throwable t) {
			t.printStackTrace();
			// Any uncaught Throwable marks the run failed, and that flag is passed to onFinished.
			failed = true;

			SbxLog.logWarning("SbxConsole.SbxAddOnsManager",
					"[QueryAppThread] error - " + t);
		} finally {
			// running is cleared before onFinished, so the listener already sees the thread as
			// stopped.
			running = false;

			SbxLog.logDebug("SbxConsole.SbxAddOnsManager",
					"[QueryAppThread] thread exit.");

			// Reached on every exit path, including the early returns; stopRequested lets the
			// listener tell a stop from a completed run.
			if (listener != null)
				listener.onFinished(this, stopRequested, failed);
		}
	}
}
