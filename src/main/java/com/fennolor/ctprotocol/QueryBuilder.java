/*
 * Each query is a 4-byte frame from CommandBuilder.build: the endpoint's header with a payload
 * length of 1, then the sub-command code given by the PlaybackQuery or MemoryInfoCommand constant.
 * The playback and record queries differ only in that code. Adding a query therefore takes a
 * constant and a one-line method here.
 */
package com.fennolor.ctprotocol;

import com.fennolor.speakeraddons.MemoryInfoCommand;
import com.fennolor.speakeraddons.PlaybackQuery;

/**
 * Builds the playback and record queries (endpoint 157) and the memory query (endpoint 158):
 * a 3-byte header and the one-byte sub-command.
 */
class QueryBuilder {

    private static byte[] buildPlaybackQuery(PlaybackQuery query) {
        return CommandBuilder.build(157, query.getCode());
    }

    static byte[] queryPlaybackFolderName() {
        return buildPlaybackQuery(PlaybackQuery.GET_PLAYBACK_FOLDER_NAME);
    }

    static byte[] queryPlaybackFileInfo() {
        return buildPlaybackQuery(PlaybackQuery.GET_PLAYBACK_FILE_INFO);
    }

    static byte[] queryRecordPlaybackFolderName() {
        return buildPlaybackQuery(PlaybackQuery.GET_RECORD_PLAYBACK_FOLDER_NAME);
    }

    static byte[] queryRecordPlaybackFileInfo() {
        return buildPlaybackQuery(PlaybackQuery.GET_RECORD_PLAYBACK_FILE_INFO);
    }

    static byte[] queryRecordElapseTime() {
        return buildPlaybackQuery(PlaybackQuery.GET_RECORD_ELAPSE_TIME);
    }

    static byte[] queryPlaybackElapseTime() {
        return buildPlaybackQuery(PlaybackQuery.GET_PLAYBACK_ELAPSE_TIME);
    }

    static byte[] queryRecordRemainingTime() {
        return buildPlaybackQuery(PlaybackQuery.GET_RECORD_REMAINING_TIME);
    }

    static byte[] queryPlaybackMode() {
        return buildPlaybackQuery(PlaybackQuery.GET_PLAYBACK_MODE);
    }

    static byte[] queryMemoryInfo() {
        return CommandBuilder.build(158, MemoryInfoCommand.GET_MEMORY_INFO.getCode());
    }
}
