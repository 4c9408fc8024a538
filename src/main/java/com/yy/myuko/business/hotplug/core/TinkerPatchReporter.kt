/*
 * Subclasses Tinker's default patch reporter. Each overridden callback first runs the default
 * handling and then publishes a matching event on HotplugEventManager.patchEvent, which does not
 * replay. Null patch files are sent as an empty path.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context
import android.content.Intent
import com.tencent.tinker.lib.reporter.DefaultPatchReporter
import com.yy.myuko.business.hotplug.event.HotplugPatchEvent
import java.io.File

/** Passes Tinker's patch-synthesis callbacks on to [HotplugEventManager] as [HotplugPatchEvent]s. */
class TinkerPatchReporter(context: Context) : DefaultPatchReporter(context) {
    /**
     * A null file becomes an empty string, so every emitted event carries a non-null path.
     */
    private fun File?.toPath(): String = this?.absolutePath ?: ""

    override fun onPatchServiceStart(intent: Intent?) {
        super.onPatchServiceStart(intent)
        HotplugEventManager.emitPatchEvent(HotplugPatchEvent.PatchServiceStart)
    }

    override fun onPatchPackageCheckFail(patchFile: File?, errorCode: Int) {
        super.onPatchPackageCheckFail(patchFile, errorCode)
        // errorCode is Tinker's own check code, passed on unchanged.
        HotplugEventManager.emitPatchEvent(HotplugPatchEvent.PatchPackageCheckFail(patchFile.toPath(), errorCode))
    }

    override fun onPatchResult(patchFile: File?, success: Boolean, cost: Long) {
        super.onPatchResult(patchFile, success, cost)
        HotplugEventManager.emitPatchEvent(HotplugPatchEvent.PatchApplyPatch(patchFile.toPath(), success, cost))
    }

    override fun onPatchException(patchFile: File?, e: Throwable?) {
        super.onPatchException(patchFile, e)
        // Only the exception's message is kept; a null throwable or message gives a null message.
        HotplugEventManager.emitPatchEvent(HotplugPatchEvent.PatchException(patchFile.toPath(), e?.message))
    }
}
