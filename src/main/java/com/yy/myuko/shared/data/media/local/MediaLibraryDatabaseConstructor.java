/*
 * Gives Room its MediaLibraryDatabase by constructing MediaLibraryDatabase_Impl, a fresh instance
 * on every initialize call.
 */
package com.yy.myuko.shared.data.media.local;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.RoomDatabaseConstructor;

@StabilityInferred(parameters = 1)
public final class MediaLibraryDatabaseConstructor implements RoomDatabaseConstructor<MediaLibraryDatabase> {
    @Override
    public MediaLibraryDatabase initialize() {
        return new MediaLibraryDatabase_Impl();
    }
}
