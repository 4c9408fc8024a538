/*
 * Supplies Room with its AppDatabase by constructing AppDatabase_Impl, a new object on each
 * initialize call.
 */
package com.yy.myuko.shared.data.core;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.RoomDatabaseConstructor;

@StabilityInferred(parameters = 1)
public final class AppDatabaseConstructor implements RoomDatabaseConstructor<AppDatabase> {
    @Override
    public AppDatabase initialize() {
        return new AppDatabase_Impl();
    }
}
