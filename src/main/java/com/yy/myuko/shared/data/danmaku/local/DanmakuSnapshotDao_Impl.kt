/*
 * Room DAO implementation for the empty DanmakuSnapshotDao; it holds only the database.
 */
package com.yy.myuko.shared.data.danmaku.local

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class DanmakuSnapshotDao_Impl(
  __db: RoomDatabase,
) : DanmakuSnapshotDao {
  private val __db: RoomDatabase = __db

  public companion object {
    /**
     * This DAO declares no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
