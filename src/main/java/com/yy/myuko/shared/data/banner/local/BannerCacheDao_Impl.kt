/*
 * Room implementation of the home_banner cache DAO. It keeps the database reference and needs no
 * type converters.
 */
package com.yy.myuko.shared.data.banner.local

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class BannerCacheDao_Impl(
  __db: RoomDatabase,
) : BannerCacheDao {
  private val __db: RoomDatabase = __db

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
