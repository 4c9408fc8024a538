/*
 * Creates a new VideoDownloadDatabase_Impl each time initialize is called and returns it as
 * VideoDownloadDatabase.
 */
package com.yy.myuko.business.videodownload.persistence;

import androidx.room.RoomDatabaseConstructor;

/**
 * Room resolves this to build VideoDownloadDatabase instances.
 */
public final class VideoDownloadDatabaseConstructor implements RoomDatabaseConstructor<VideoDownloadDatabase> {
    @Override
    public VideoDownloadDatabase initialize() {
        return new VideoDownloadDatabase_Impl();
    }
}
