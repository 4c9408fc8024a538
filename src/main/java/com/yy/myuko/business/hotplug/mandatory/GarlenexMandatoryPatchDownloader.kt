/*
 * Makes sure a mandatory hot-update patch is on disk with a matching md5, and returns its location
 * or null. The package id is pinned before the shared run mutex is taken, so cached hits are
 * pinned too. The check and any download then run on the IO dispatcher while the lock is held. A
 * failed attempt stores its reason for lastFailure() to read.
 */
package com.yy.myuko.business.hotplug.mandatory

import android.content.Context
import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.business.hotplug.util.getPatchPath
import com.yy.myuko.business.hotplug.util.verifyMd5
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.absolutePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

internal class GarlenexMandatoryPatchDownloader(
    private val runMutex: HotplugRunMutex,
    private val pathOf: (UpdatePackage) -> String,
    private val download: suspend (UpdatePackage, String, (String) -> Unit) -> Boolean =
        { up, path, onDone -> GarlenexRuntimeDownloader().download(up, path, onDone = onDone) },
    private val md5Matches: (String, String) -> Boolean = { path, md5 -> verifyMd5(SystemPath(Path(path)), md5) },
    private val pin: (String) -> Unit = { },
) : MandatoryPatchDownloader {

    // Written while the lock is held but read without it by lastFailure(), which is why it is
    // volatile.
    @Volatile
    private var lastFailure: MandatoryDownloadFailure? = null

    override suspend fun download(up: UpdatePackage, onProgress: (Float) -> Unit): DownloadedPatch? {
        // 命中缓存也同样钉住。
        pin(up.updatePackageId)
        // Cleared once the lock is held, so a call still waiting on the mutex does not hide the
        // previous failure.
        return runMutex.withLock {
            lastFailure = null
            withContext(Dispatchers.IO) {
                val path = pathOf(up)
                onProgress(0f)
                var failure: String? = null
                // A file that already matches the md5 is accepted with no download.
                val ok = if (md5Matches(path, up.fileMd5)) {
                    true
                } else {
                    // The callback only records the failure text, and the boolean result decides
                    // the outcome. A false result with no callback leaves failure null, and even a
                    // successful download must still pass the md5 check.
                    val downloadOk = download(up, path) { failure = it }
                    if (!downloadOk) false
                    else if (md5Matches(path, up.fileMd5)) true
                    else { failure = "md5 mismatch after download"; false }
                }
                if (!ok) {
                    lastFailure = MandatoryDownloadFailure(failure)
                    // Copied into a val so the log lambda captures a fixed value rather than the
                    // mutable var.
                    val errStr = failure
                    logger.w { "强制热更：补丁下载失败：updatePackageId=${up.updatePackageId} error=$errStr" }
                    return@withContext null
                }
                onProgress(1f)
                DownloadedPatch(path, up.fileMd5, up.updatePackageId)
            }
        }
    }

    override fun lastFailure(): MandatoryDownloadFailure? = lastFailure

    companion object {
        /**
         * Uses the default download and md5 hooks and takes the patch path from getPatchPath for
         * this context.
         */
        fun of(context: Context, runMutex: HotplugRunMutex, pin: (String) -> Unit): GarlenexMandatoryPatchDownloader =
            GarlenexMandatoryPatchDownloader(
                runMutex = runMutex,
                pathOf = { getPatchPath(context, it).absolutePath },
                pin = pin,
            )
    }
}
