package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.PatchCheckResponse
import com.yy.myuko.business.hotplug.model.UpdatePackage

/**
 * 检查响应 → [MandatoryUpdateNotice]。targetPatchVersion 为空时,quickApply 下改用 patch 的 fileMd5;
 * patch 的 resourceKey 与 [patchResourceKey] 不匹配时按缺失处理。
 */
internal fun PatchCheckResponse.toMandatoryNotice(
    patchResourceKey: String,
    base: MandatoryReportBase?,
): MandatoryUpdateNotice {
    // resourceKey 不匹配 = 按缺失处理。
    val patch: UpdatePackage? = this.patch?.takeIf { it.resourceKey == patchResourceKey }
    // A blank or whitespace-only targetPatchVersion counts as absent. The fallback is fileMd5 only
    // under quickApply, and there is none when the resourceKey mismatch already dropped patch, so
    // the result may be null.
    val targetVersion = targetPatchVersion?.trim()?.takeIf { it.isNotEmpty() }
        ?: patch?.fileMd5?.takeIf { quickApply }
    return MandatoryUpdateNotice(
        quickApply = quickApply,
        targetPatchVersion = targetVersion,
        updatePackage = patch,
        reportBase = base,
    )
}
