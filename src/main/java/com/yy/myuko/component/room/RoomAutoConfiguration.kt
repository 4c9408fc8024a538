package com.yy.myuko.component.room

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import org.koin.core.Koin
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/** Qualifier of the Koin scopes that each hold one Room database. */
private val roomScopeQualifier: Qualifier = named("RoomScope")

/**
 * Room 组件：每个数据库一个 Koin scope，scope id 为数据库类的全名。scope 里的 [RoomDatabase] 在
 * 首次取用时建出：库文件为 `<数据库类简名>.db`，使用 bundled SQLite 驱动，并加上以
 * [roomMigrationsQualifier] 登记的迁移。
 */
val roomAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("Room") {
    module {
        scope(roomScopeQualifier) {
            scoped<RoomDatabase> {
                @Suppress("UNCHECKED_CAST")
                val klass = Class.forName(id).kotlin as KClass<RoomDatabase>
                val file = get<Context>().getDatabasePath("${klass.simpleName}.db")
                file.parentFile?.mkdirs()
                val migrations = getOrNull<List<Migration>>(roomMigrationsQualifier(klass)).orEmpty()
                Room.databaseBuilder<RoomDatabase>(file.absolutePath) {
                    Class.forName("${id}_Impl").getDeclaredConstructor().newInstance() as RoomDatabase
                }
                    .setDriver(BundledSQLiteDriver())
                    .setQueryCoroutineContext(Dispatchers.IO)
                    .addMigrations(*migrations.toTypedArray())
                    .build()
            }
        }
    }
}

/** Qualifier of the `List<Migration>` registered for the database [databaseClass]. */
fun roomMigrationsQualifier(databaseClass: KClass<*>): Qualifier =
    named("RoomMigrations:${databaseClass.qualifiedName}")

/** The Room scope of the database whose class is named [name]; created on first use. */
fun Koin.getOrCreateRoomScope(name: String): Scope = getOrCreateScope(name, roomScopeQualifier)

@JvmName("getOrCreateRoomScopeOf")
fun getOrCreateRoomScope(koin: Koin, name: String): Scope = koin.getOrCreateRoomScope(name)
