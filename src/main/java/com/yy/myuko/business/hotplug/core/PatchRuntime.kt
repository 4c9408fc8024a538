package com.yy.myuko.business.hotplug.core

import android.content.Context
import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals

/** Clears the installed patch through Tinker. */
internal fun cleanPatchDefault(context: Context) {
    ShareTinkerInternals.cleanPatch(context)
}

/**
 * Runs [clean] and reports whether the patch is really gone: Tinker's patch directory holds no
 * files afterwards.
 */
internal fun cleanPatchAndVerify(context: Context, clean: (Context) -> Unit): Boolean {
    clean(context)
    val dir = Tinker.with(context).patchDirectory ?: return true
    return !dir.exists() || dir.listFiles().isNullOrEmpty()
}

/** The version code of the installed base package; 0 when it cannot be read. */
internal fun baseVersionCode(context: Context): Long = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
}.getOrDefault(0L)
