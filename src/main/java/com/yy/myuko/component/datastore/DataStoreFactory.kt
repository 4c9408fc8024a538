/*
 * Builds androidx DataStore instances stored as okio files under the injected DataStorePath and
 * keeps one per file path. create resolves the file name against that directory. Under a lock, it
 * then returns the store cached for that path, or creates one whose corruption handler logs the
 * error and resets to the serializer's default value.
 */
package com.yy.myuko.component.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.core.okio.OkioSerializer
import androidx.datastore.core.okio.OkioStorage

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger

import kotlinx.atomicfu.locks.SynchronizedObject
import kotlinx.atomicfu.locks.synchronized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okio.FileSystem

class DataStoreFactory(
    private val fileSystem: FileSystem,
    private val dataStorePath: DataStorePath,
) {

    private val logger: Logger = logger("DataStoreFactory")

    fun <T : Any> create(
        fileName: String,
        serializer: OkioSerializer<T>,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
    ): DataStore<T> {
        val path = dataStorePath.getPath().resolve(fileName)
        logger.i { "create: $path, isHas = ${cache.containsKey(path.toString())}" }
        // The key is only the path, so a repeat call with the same file name returns the first
        // store, with its first serializer and scope. The cast assumes the caller asks for the
        // same T.
        @Suppress("UNCHECKED_CAST")
        return synchronized(lock) { cache.getOrPut(path.toString()) {
            androidx.datastore.core.DataStoreFactory.create(
                storage =
                OkioStorage(
                    fileSystem = fileSystem,
                    producePath = { path },
                    serializer = serializer,
                ),
                corruptionHandler = ReplaceFileCorruptionHandler { error ->
                    logger.w(error) { "数据文件损坏，已重置为默认值: $fileName" }
                    serializer.defaultValue
                },
                scope = scope,
            )
        } } as DataStore<T>
    }

    private companion object {
        /**
         * Kept in the companion, so every factory instance shares this cache and lock.
         */
        private val cache = mutableMapOf<String, Any>()

        private val lock = SynchronizedObject()
    }
}
