/*
 * Moves a DataStore file from one of several legacy names to a canonical name before the store is
 * opened, under one process-wide lock so that concurrent callers never migrate the same file
 * twice. The public entry runs the migration and hands the resulting name to the caller's factory.
 * The private helper copies the first legacy file it finds to a temporary sibling and atomically
 * moves that copy into place. If any IO step fails it falls back to the legacy name.
 */
package com.yy.myuko.shared.data.core

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import java.io.IOException
import okio.FileSystem
import okio.Path

private val migrationLogger: Logger = logger("DataStoreFileMigration")

/** 进程内所有 DataStore 文件迁移共用的锁。 */
private object DataStoreFileMigrationLock

/**
 * 在锁内先把旧文件迁移为规范文件名，再用可用的文件名创建 DataStore。
 */
fun <T> createDataStoreAfterLegacyFileMigration(
    fileSystem: FileSystem,
    directory: Path,
    canonicalFileName: String,
    legacyFileNames: List<String>,
    createDataStore: (String) -> T,
): T = synchronized(DataStoreFileMigrationLock) {
    val usableFileName = migrateLegacyDataStoreFile(
        fileSystem = fileSystem,
        directory = directory,
        canonicalFileName = canonicalFileName,
        legacyFileNames = legacyFileNames,
    )
    createDataStore(usableFileName)
}

private fun migrateLegacyDataStoreFile(
    fileSystem: FileSystem,
    directory: Path,
    canonicalFileName: String,
    legacyFileNames: List<String>,
): String {
    val canonicalPath = directory.resolve(canonicalFileName)
    // Once a canonical file exists, legacy files are ignored; if no file exists at all, the
    // canonical name is returned and the store starts empty.
    if (fileSystem.exists(canonicalPath)) return canonicalFileName

    // Legacy names are checked in list order, and only the first one that exists is copied.
    val legacyPath = legacyFileNames.asSequence()
        .map { directory.resolve(it) }
        .firstOrNull { fileSystem.exists(it) }
        ?: return canonicalFileName

    // Example: canonical "prefs.pb" is staged as "prefs.pb.migration" in the same directory, so
    // the atomic move stays within one directory.
    val temporaryPath = directory.resolve("$canonicalFileName.migration")
    var migrationError: IOException? = null
    try {
        // Removes a leftover temporary file from an interrupted earlier run before copying.
        fileSystem.delete(temporaryPath, mustExist = false)
        fileSystem.copy(legacyPath, temporaryPath)
        if (!fileSystem.exists(canonicalPath)) {
            fileSystem.atomicMove(temporaryPath, canonicalPath)
        }
    } catch (e: IOException) {
        migrationError = e
        try {
            fileSystem.delete(temporaryPath, mustExist = false)
        } catch (cleanupError: IOException) {
            e.addSuppressed(cleanupError)
        }
    } finally {
        // After a successful move the temporary file is gone; this delete only matters if the
        // canonical file appeared meanwhile, and a failure here is only logged.
        if (migrationError == null) {
            try {
                fileSystem.delete(temporaryPath, mustExist = false)
            } catch (cleanupError: IOException) {
                migrationLogger.w(cleanupError) { "清理迁移临时文件失败: $temporaryPath" }
            }
        }
    }
    if (migrationError == null) return canonicalFileName

    // 迁移失败时沿用旧文件，保留已有数据。
    migrationLogger.w(migrationError) { "迁移旧文件失败，本次沿用旧文件: ${legacyPath.name} -> $canonicalFileName" }
    return legacyPath.name
}
