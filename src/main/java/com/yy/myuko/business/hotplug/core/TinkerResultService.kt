/*
 * Runs when Tinker delivers a synthesis result. The default handling runs first, then the result
 * is republished on the replaying loadEvent flow, so subscribers that arrive later still receive
 * it.
 */
package com.yy.myuko.business.hotplug.core

import com.tencent.tinker.lib.service.DefaultTinkerResultService
import com.tencent.tinker.lib.service.PatchResult
import com.yy.myuko.business.hotplug.event.HotplugLoadEvent
import com.yy.myuko.business.hotplug.model.HotplugPatchResult
import com.yy.myuko.business.hotplug.model.PatchType

/** Receives the outcome of a patch synthesis and publishes it as [HotplugLoadEvent.PatchResult]. */
class TinkerResultService : DefaultTinkerResultService() {
    override fun onPatchResult(result: PatchResult?) {
        super.onPatchResult(result)
        // A null result is dropped after the default handling has run.
        result ?: return
        // Only success, file path, total cost, error and patch version come from Tinker. The
        // per-part timings, dexopt time, emergency-mode and oat flags are always zero or false
        // here, and type is always PatchFile.
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.PatchResult(
                HotplugPatchResult(
                    isSuccess = result.isSuccess,
                    rawPatchFilePath = result.rawPatchFilePath,
                    useEmergencyMode = false,
                    totalCostTime = result.costTime,
                    dexCostTime = 0L,
                    soCostTime = 0L,
                    resCostTime = 0L,
                    type = PatchType.PatchFile,
                    dexoptTriggerTime = 0L,
                    isOatGenerated = false,
                    error = result.e,
                    patchVersion = result.patchVersion,
                ),
            ),
        )
    }
}
