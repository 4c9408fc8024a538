package com.yy.myuko.business.hotplug.store

import android.content.Context
import com.yy.myuko.business.hotplug.util.installedVersionCode

/** Whether a patch (by version hash or file md5) was rolled back by the startup self-check on this base. */
fun interface RevertedPatchGuard {
    fun isReverted(patchHash: String): Boolean

    companion object {
        /** Nothing counts as reverted. */
        val none: RevertedPatchGuard = RevertedPatchGuard { false }
    }
}

/** The guard over [RevertedPatchBlocklist] for the installed base version. */
fun Context.createRevertedPatchGuard(): RevertedPatchGuard {
    val context = this
    return RevertedPatchGuard { patchHash ->
        val versionCode = context.installedVersionCode() ?: return@RevertedPatchGuard false
        RevertedPatchBlocklist.contains(context, versionCode, patchHash)
    }
}
