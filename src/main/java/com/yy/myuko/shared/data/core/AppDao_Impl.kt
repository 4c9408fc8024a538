/*
 * A Room DAO implementation that only holds the database; it has no queries and needs no type
 * converters.
 */
package com.yy.myuko.shared.data.core

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class AppDao_Impl(
  __db: RoomDatabase,
) : AppDao {
  private val __db: RoomDatabase = __db

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
