/*
 * Turns a patch-check request and the server's response into a single PatchAction, or a
 * HotplugError, inside Arrow `either` blocks. `decide` checks in order: `hasUpdate`, then
 * `forceDowngrade`, then `forceUpdate`. Depending on which holds, it revokes or installs a patch,
 * installs a base APK, or installs a forward patch. Before the base and patch packages reach
 * `verifyUpdatePackage`, each is filtered by a matching `resourceKey`. `verifyUpdatePackage`
 * raises when the package is missing, and on the base line it also raises when the current version
 * is not below the target. `decideManualBase` uses the same version comparison, but turns a
 * missing or non-newer package into NoUpdate instead of an error.
 */
package com.yy.myuko.business.hotplug.core

import arrow.core.Either
import arrow.core.raise.Raise
import arrow.core.raise.either

import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchCheckResponse
import com.yy.myuko.business.hotplug.model.UpdatePackage

/** 服务端响应决策策略。 */
internal class HotplugDecisionPolicy {

    /**
     * Numeric version triple used only for ordering; any part that cannot be parsed is stored as
     * 0.
     */
    data class SemverParts(val major: Int, val minor: Int, val patch: Int)

    /**
     * Trims the string, removes one leading "v", drops everything from the first "-", and splits
     * on dots; a missing or non-numeric part becomes 0 and parts after the third are ignored.
     * Examples: " v1.2.3-beta" gives 1,2,3; "1.x" gives 1,0,0; "1.2.3+5" gives 1,2,0 because "3+5"
     * is not an integer.
     */
    private fun parseSemver(version: String): SemverParts {
        val normalized = version.trim().removePrefix("v").substringBefore("-")
        val parts = normalized.split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return SemverParts(major, minor, patch)
    }

    /**
     * Compares major, then minor, then patch numerically, returning the sign convention of
     * compareTo. Example: "1.10.0" vs "1.9.9" differs at minor, 10 > 9, so the result is positive.
     */
    private fun compareSemver(left: String, right: String): Int {
        val leftParts = parseSemver(left)
        val rightParts = parseSemver(right)
        return when {
            leftParts.major != rightParts.major -> leftParts.major.compareTo(rightParts.major)
            leftParts.minor != rightParts.minor -> leftParts.minor.compareTo(rightParts.minor)
            else -> leftParts.patch.compareTo(rightParts.patch)
        }
    }

    /**
     * An unknown version on either side returns false, so the guard never blocks when a version is
     * absent. Example: current "2.0" vs target "2.0.0" both parse to 2,0,0, compare equal, and
     * return true.
     */
    private fun isDowngradeOrEqual(currentVersion: String?, targetVersion: String?): Boolean {
        if (currentVersion == null || targetVersion == null) return false
        return compareSemver(currentVersion, targetVersion) >= 0
    }

    /** 核验安装包：响应声明有更新但缺包/错包 → raise [HotplugError.NoDistributablePackage]；
     *  forceUpdateMandatory=true 时额外执行 `currentVersion >= targetVersion` 的防降级校验。 */
    fun Raise<HotplugError>.verifyUpdatePackage(
        name: String,
        response: PatchCheckResponse,
        currentVersion: String?,
        pickedPackage: UpdatePackage?,
        forceUpdateMandatory: Boolean,
    ): UpdatePackage {
        val targetVersion = pickedPackage?.version
        // A null here covers both a package the server omitted and one rejected by the caller's
        // resourceKey filter.
        if (pickedPackage == null) {
            raise(
                HotplugError.NoDistributablePackage(
                    "服务端声明有更新但无可下发${name}信息，请检查服务端配置：response=$response",
                )
            )
        }
        // Only the base-APK line passes true. Example: current "3.1.0" and target "3.0.9" compare
        // positive, so DowngradeOrEqualBlocked is raised.
        if (forceUpdateMandatory && isDowngradeOrEqual(currentVersion, targetVersion)) {
            raise(
                HotplugError.DowngradeOrEqualBlocked(
                    "${name}触发防降级校验：currentVersion>=targetVersion；" +
                        "currentVersion=$currentVersion, targetVersion=$targetVersion",
                )
            )
        }
        // `raise` returns Nothing, so reaching this line means pickedPackage is non-null and has
        // passed any required version check.
        return pickedPackage
    }

    /** 反向降级补丁线：有补丁包则下发该补丁，否则撤销补丁。 */
    private fun Raise<HotplugError>.decideForceDowngrade(
        request: PatchCheckRequest,
        response: PatchCheckResponse,
    ): PatchAction {
        // With no patch in the response the action is a revoke carrying taskId, fallbackDepth and
        // updateDesc; no version comparison happens on this branch.
        val updatePackage = response.patch
        return if (updatePackage == null) {
            PatchAction.RevokePatch(
                taskId = response.taskId,
                fallbackDepth = response.fallbackDepth,
                updateDesc = response.updateDesc,
            )
        } else {
            // 反向降级不触发防降级校验
            val verified = verifyUpdatePackage(
                name = "反向降级补丁包",
                response = response,
                currentVersion = request.patchVersion,
                pickedPackage = updatePackage.takeIf { it.resourceKey == request.patchResourceKey },
                forceUpdateMandatory = false,
            )
            PatchAction.PatchUpdate(
                taskId = response.taskId,
                fallbackDepth = response.fallbackDepth,
                updateDesc = response.updateDesc,
                installTimeout = response.installTimeout,
                patchPackage = verified,
            )
        }
    }

    /** 服务端响应 → PatchAction 的纯决策（无副作用；fatal 重抛） */
    fun decide(
        request: PatchCheckRequest,
        response: PatchCheckResponse,
    ): Either<HotplugError, PatchAction> = either {
        // The branch order gives precedence: no update first, then the reverse-downgrade line, and
        // only then the forceUpdate split.
        if (!response.hasUpdate) {
            PatchAction.NoUpdate
        } else if (response.forceDowngrade) {
            // 反向降级补丁线优先于基础包线与正向补丁线
            decideForceDowngrade(request, response)
        } else {
            // 按 forceUpdate 判断基础包线 / 正向补丁线
            if (response.forceUpdate) {
                // 基础包线：触发防降级，防止安装更低版本的基础 APK
                val baseUpdate = verifyUpdatePackage(
                    name = "基础包",
                    response = response,
                    currentVersion = request.baseVersion,
                    pickedPackage = response.upgrade?.takeIf { it.resourceKey == request.baseResourceKey },
                    forceUpdateMandatory = true,
                )
                // Unlike PatchUpdate, a base update carries no fallbackDepth or installTimeout
                // from the response.
                PatchAction.BaseApkUpdate(
                    taskId = response.taskId,
                    updateDesc = response.updateDesc,
                    upgradePackage = baseUpdate,
                )
            } else {
                // 正向补丁线：不触发防降级
                val updatePackage = verifyUpdatePackage(
                    name = "补丁包",
                    response = response,
                    currentVersion = request.patchVersion,
                    pickedPackage = response.patch?.takeIf { it.resourceKey == request.patchResourceKey },
                    forceUpdateMandatory = false,
                )
                PatchAction.PatchUpdate(
                    taskId = response.taskId,
                    fallbackDepth = response.fallbackDepth,
                    updateDesc = response.updateDesc,
                    installTimeout = response.installTimeout,
                    patchPackage = updatePackage,
                )
            }
        }
    }

    /**
     * 手动模式拉取结果的纯决策：不走 forceUpdate 强更语义。
     *
     * 决策矩阵：
     * - `!hasUpdate` → [PatchAction.NoUpdate]；
     * - `upgrade.resourceKey == baseResourceKey` 且 `baseVersion < upgrade.version` → [PatchAction.BaseApkUpdate]；
     * - 其余 → [PatchAction.NoUpdate]。
     */
    fun decideManualBase(
        request: PatchCheckRequest,
        response: PatchCheckResponse,
    ): Either<HotplugError, PatchAction> = either {
        if (!response.hasUpdate) {
            PatchAction.NoUpdate
        } else {
            // A resourceKey mismatch is treated the same as an absent package here, yielding
            // NoUpdate rather than raising.
            val upgrade = response.upgrade?.takeIf { it.resourceKey == request.baseResourceKey }
            // A null baseVersion makes isDowngradeOrEqual false, so the update is offered.
            // Example: baseVersion "1.4.0" with upgrade "1.4.0" gives NoUpdate, while upgrade
            // "1.5.0" gives BaseApkUpdate.
            if (upgrade == null || isDowngradeOrEqual(request.baseVersion, upgrade.version)) {
                PatchAction.NoUpdate
            } else {
                PatchAction.BaseApkUpdate(
                    taskId = response.taskId,
                    updateDesc = response.updateDesc,
                    upgradePackage = upgrade,
                )
            }
        }
    }
}
