/*
 * Implements the empty outbox DAO interface, holding only the database handle.
 */
package com.yy.myuko.shared.data.playhistory.local

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class PlayHistorySyncOutboxDao_Impl(
  __db: RoomDatabase,
) : PlayHistorySyncOutboxDao {
  private val __db: RoomDatabase = __db

  public companion object {
    /**
     * The list is always empty, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
