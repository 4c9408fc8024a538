package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.core.awaitTerminal
import com.yy.myuko.business.hotplug.core.downloadToPath
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.UpdatePackage

/** A mandatory patch downloaded to [path] and checked against [md5]. */
data class DownloadedPatch(
    val path: String,
    val md5: String,
    val updatePackageId: String,
)

/** Why the last mandatory download failed; [message] is the engine's text, null when none came. */
data class MandatoryDownloadFailure(val message: String?)

/** Fetches the mandatory patch package. */
interface MandatoryPatchDownloader {
    /** The verified patch, or null when the download or its md5 check failed. */
    suspend fun download(up: UpdatePackage, onProgress: (Float) -> Unit): DownloadedPatch?

    fun lastFailure(): MandatoryDownloadFailure?
}

/** Downloads a package with the hot-update download engine ([downloadToPath]). */
internal class GarlenexRuntimeDownloader {
    /** True when [up] landed at [path]; on failure [onDone] gets the engine's message. */
    suspend fun download(up: UpdatePackage, path: String, onDone: (String) -> Unit): Boolean =
        when (val event = downloadToPath(up.downloadUrl, path, up.fileMd5, up.downloadMode, up.fileSize).awaitTerminal()) {
            is DownloadEvent.Failure -> {
                onDone(event.message)
                false
            }
            else -> true
        }
}
