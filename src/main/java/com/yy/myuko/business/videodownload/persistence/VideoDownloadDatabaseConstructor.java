package com.yy.myuko.business.videodownload.persistence;

import androidx.room.RoomDatabaseConstructor;

/**
 * Room resolves this to build VideoDownloadDatabase instances; the class declares no members of
 * its own.
 */
public final class VideoDownloadDatabaseConstructor implements RoomDatabaseConstructor<VideoDownloadDatabase> {
}
