/*
 * Supplies the MediaCrypto and StorageManager that the download tests hand to the manager and the
 * HLS handler. Files are read and written as plain bytes through kotlinx-io, and every space check
 * reports enough room.
 */
package com.yy.myuko.business.videodownload

import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.mediacrypto.RandomAccessSource
import com.yy.myuko.feature.storagemanager.SpaceCheckResult
import com.yy.myuko.feature.storagemanager.StorageManager
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** Writes files as they are; the real cipher is not the download tests' subject. */
internal object PlainCrypto : MediaCrypto {
    override fun decryptingRandomAccess(path: Path): RandomAccessSource = error("unused")
    override fun decryptingSource(path: Path): Source = SystemFileSystem.source(path).buffered()
    override fun encryptingSink(path: Path): Sink = SystemFileSystem.sink(path).buffered()
    /**
     * Resuming appends to the existing file; with plain bytes the file length already equals
     * plaintextOffset, so the offset is not read.
     */
    override fun resumingEncryptingSink(path: Path, plaintextOffset: Long): Sink = SystemFileSystem.sink(path, append = true).buffered()
}

/** Storage that always has room. */
internal object RoomyStorage : StorageManager {
    override fun checkSpace(requiredBytes: Long): SpaceCheckResult = SpaceCheckResult.Sufficient.INSTANCE
    override fun getAvailableSpace(): Long = Long.MAX_VALUE
}
