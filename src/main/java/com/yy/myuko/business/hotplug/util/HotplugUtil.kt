package com.yy.myuko.business.hotplug.util

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper
import com.yy.myuko.business.hotplug.core.TinkerManager
import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.bufferedSource
import com.yy.myuko.core.io.exists
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.files.Path
import kotlinx.io.readByteArray

/** Hot update works only where Tinker is installed in this process. */
fun isHotplugRuntimeSupported(): Boolean = Tinker.isTinkerInstalled()

/** The version of the loaded patch; blank when none is loaded or Tinker is not set up. */
fun Context.getHotplugVersion(): String =
    runCatching { TinkerApplicationHelper.getCurrentVersion(TinkerManager.applicationLike) }.getOrNull().orEmpty()

@JvmName("getHotplugVersionOf")
fun getHotplugVersion(context: Context): String = context.getHotplugVersion()

/** The distribution channel from the manifest's `CHANNEL` meta-data; blank when absent. */
fun getAppChannel(context: Context): String = runCatching {
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.get("CHANNEL")?.toString()
}.getOrNull().orEmpty()

/** Serializes hot-update runs (check, download, apply, cleanup) within the process. */
class HotplugRunMutex {
    private val mutex = Mutex()

    suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }
}

fun fileExists(filePath: String): Boolean = SystemPath(Path(filePath)).exists()

/** Lowercase hex MD5 of the file's bytes. */
fun md5(file: SystemPath): String {
    val digest = MessageDigest.getInstance("MD5")
    file.bufferedSource().use { digest.update(it.readByteArray()) }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** Whether the file exists and its MD5 equals [expectedMd5] (case ignored). */
fun SystemPath.verifyMd5(expectedMd5: String): Boolean =
    exists() && runCatching { md5(this) }.getOrNull().equals(expectedMd5, ignoreCase = true)

@JvmName("verifyMd5Of")
fun verifyMd5(file: SystemPath, expectedMd5: String): Boolean = file.verifyMd5(expectedMd5)

/** Where hot-update packages are downloaded (`patch_<id>.apk`, `base_<version>.apk`, `.task_*`). */
fun Context.getHotplugCacheDir(): SystemPath = SystemPath(Path(filesDir.absolutePath, "hotplug"))

/** The downloaded file of the patch package [updatePackage]. */
fun getPatchPath(context: Context, updatePackage: UpdatePackage): SystemPath =
    SystemPath(Path(context.getHotplugCacheDir().path, "patch_${updatePackage.updatePackageId}.apk"))

/** The version code of the installed app; null when it cannot be read. */
fun Context.installedVersionCode(): Long? =
    runCatching { packageManager.getPackageInfo(packageName, 0).longVersionCode }.getOrNull()

/** The version code inside the APK at [apkPath]; null when it is not a readable package. */
fun Context.apkArchiveVersionCode(apkPath: String): Long? =
    runCatching { packageManager.getPackageArchiveInfo(apkPath, 0)?.longVersionCode }.getOrNull()
