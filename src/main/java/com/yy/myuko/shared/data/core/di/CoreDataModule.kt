/*
 * Registers the Room migrations for AppDatabase as a single list under a qualifier keyed by the
 * database class.
 */
package com.yy.myuko.shared.data.core.di

import androidx.room.migration.Migration
import com.yy.myuko.component.room.roomMigrationsQualifier
import com.yy.myuko.shared.data.core.AppDatabase
import com.yy.myuko.shared.data.core.MIGRATION_1_2
import com.yy.myuko.shared.data.core.MIGRATION_3_4
import org.koin.dsl.module

/**
 * 核心数据模块：为 AppDatabase 提供 Room 迁移列表。
 */
val CoreDataModule = module {
    val migrations = arrayOf(MIGRATION_1_2, MIGRATION_3_4)
    single<List<Migration>>(roomMigrationsQualifier(AppDatabase::class)) {
        // The list is built once from the array, and every resolution returns that same instance.
        migrations.toList()
    }
}
