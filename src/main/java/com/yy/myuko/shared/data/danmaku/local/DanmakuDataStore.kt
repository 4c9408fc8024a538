/*
 * Keeps danmaku preferences in a JSON DataStore file. createDanmakuDataStore gives the directory,
 * the current file name and the legacy names to createDataStoreAfterLegacyFileMigration, along
 * with a callback that builds a store for a given file name using the preferences serializer.
 * DanmakuDataStore creates one such store when constructed, then exposes its data flow and its
 * updates.
 */
package com.yy.myuko.shared.data.danmaku.local

import androidx.datastore.core.DataStore
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.DataStorePath
import com.yy.myuko.shared.data.core.createDataStoreAfterLegacyFileMigration
import com.yy.myuko.shared.data.danmaku.model.DanmakuPreferences
import com.yy.myuko.shared.data.danmaku.model.DanmakuPreferencesSerializer
import kotlinx.coroutines.flow.Flow
import okio.FileSystem

internal fun createDanmakuDataStore(
    factory: DataStoreFactory,
    system: FileSystem,
    path: DataStorePath,
): DataStore<DanmakuPreferences> = createDataStoreAfterLegacyFileMigration(
    fileSystem = system,
    directory = path.getPath(),
    canonicalFileName = DANMAKU_DATA_STORE_FILE_NAME,
    legacyFileNames = LEGACY_DANMAKU_DATA_STORE_FILE_NAMES,
) { fileName ->
    factory.create(
        fileName = fileName,
        serializer = DanmakuPreferencesSerializer(),
    )
}

private const val DANMAKU_DATA_STORE_FILE_NAME = "danmaku_preferences.json"

// Earlier file names whose contents are migrated into the current file.
private val LEGACY_DANMAKU_DATA_STORE_FILE_NAMES = listOf(
    "com.yy.myuko.shared.data.danmaku.model.DanmakuPreferences_preferences.json",
    "H7.o_preferences.json",
)

/** 弹幕设置的本地存储（JSON 文件）。 */
class DanmakuDataStore(
    factory: DataStoreFactory,
    system: FileSystem,
    path: DataStorePath,
) {
    private val store = createDanmakuDataStore(factory, system, path)

    val data: Flow<DanmakuPreferences> get() = store.data

    // DataStore runs the transform atomically, after any earlier updates, and returns the value it
    // persisted. If the transform throws, nothing is written.
    suspend fun update(transform: suspend (DanmakuPreferences) -> DanmakuPreferences): DanmakuPreferences =
        store.updateData(transform)
}
