/*
 * Room implementation of the auth_info DAO. It holds the database but declares no queries and
 * needs no type converters.
 */
package com.yy.myuko.shared.data.auth.local

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class AuthInfoDao_Impl(
  __db: RoomDatabase,
) : AuthInfoDao {
  private val __db: RoomDatabase = __db

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
