/*
 * Names the kinds of update notices: device change, selection, profiles, settings, firmware, SD
 * card playback and recording, progress, battery, volume, add-ons and errors. ordinal() follows
 * declaration order, so reordering the constants changes the ordinal value of every constant after
 * the change.
 */
package com.fennolor.apps.sbxconsole;

public enum UpdateEvent 
{
	onDeviceChanged,
	onUpdateSelection,
	onUpdateProfiles,
	onUpdateHwButton,
	onUpdateSettings,
	onUpdateFirmwareInfo,	
	onUpdateDeviceMode,
	onUpdateSDCardPlaybackFolderName,
	onUpdateSDCardPlaybackFileInfo,
	onUpdateSDCardRecordPlaybackFolderName,
	onUpdateSDCardRecordPlaybackFileInfo,
	onUpdateSDCardPlaybackElapseTime,
	onUpdateSDCardRecordElapseTime,
	onUpdateSDCardRecordRemainingTime,
	onUpdateSDCardPlaybackMode,
	onUpdateSDCardMemoryInfo,
	onUpdateProgress,
	onUpdateBattery,
	onUpdateVolume,
	onUpdateAddons,
	onUpdateAddonsPostData,
	onError,
}
