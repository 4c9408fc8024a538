/*
 * Decides whether a mandatory patch notice blocks the app, and provides the pieces that act on
 * that decision: reading the loaded patch, restarting the process, applying a downloaded patch,
 * and rechecking from the offline block page. decideMandatoryGate is a pure function of the
 * notice, the loaded patch and a revert lookup. TinkerMandatoryPatchApplier runs synthesis inside
 * HotplugRunMutex and marks the notice bus only on success. MandatoryRecheck queries the service
 * again and decides with the revert lookup switched off.
 */
package com.yy.myuko.business.hotplug.mandatory

import android.content.Context
import android.content.Intent
import android.os.Process
import com.yy.myuko.business.hotplug.core.HotplugClient
import com.yy.myuko.business.hotplug.core.usecase.ApplyPatchUseCase
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.business.hotplug.util.getHotplugVersion
import com.yy.myuko.business.hotplug.util.patchCheckRequest
import kotlin.time.Duration.Companion.seconds
import kotlin.system.exitProcess

/**
 * 强更裁决：非 quickApply 或无目标版本 → 放行；目标补丁已加载 → 放行；
 * 目标补丁曾被启动自检回退 → 放行；有可拉取的补丁包 → 拦截拉取；否则 → 离线封禁页。
 */
internal fun decideMandatoryGate(
    notice: MandatoryUpdateNotice,
    loaded: LoadedPatchInfo,
    isPatchReverted: (String) -> Boolean,
): GateDecision {
    val target = notice.targetPatchVersion
    if (!notice.quickApply || target == null) return GateDecision.Pass(PassReason.NotRequired)
    // The target may match either the loaded version or the md5. The md5 comparison ignores case,
    // so "ABC1" matches a loaded "abc1"; the version comparison is exact.
    if (target == loaded.patchVersion || target.equals(loaded.md5, ignoreCase = true)) {
        return GateDecision.Pass(PassReason.AlreadyLoaded)
    }
    // A revert lookup that throws counts as not reverted, so the gate goes on to block.
    if (runCatching { isPatchReverted(target) }.getOrDefault(false)) return GateDecision.Pass(PassReason.NotRequired)
    // With no package to fetch, the app is blocked offline on the target version.
    val patch = notice.updatePackage ?: return GateDecision.BlockOffline(target)
    return GateDecision.Block(target, patch)
}

/** 当前进程已加载的补丁：Tinker 的补丁版本即补丁文件 md5。 */
fun Context.mandatoryLoadedPatch(): LoadedPatchInfo {
    // A blank version means no patch is loaded. Both fields are then null and can never equal a
    // non-null target.
    val version = getHotplugVersion().takeIf { it.isNotBlank() }
    return LoadedPatchInfo(patchVersion = version, md5 = version)
}

/** 重启 App：拉起启动页并结束当前进程，新补丁在新进程加载。 */
fun Context.mandatoryRestartApp() {
    // Without a launch intent, no activity is started, but the process is still ended.
    packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
    Process.killProcess(Process.myPid())
    exitProcess(0)
}

/** 装强更补丁：在热更互斥锁内触发 Tinker 合成并等结果。 */
fun interface MandatoryPatchApplier {
    /** True when the patch was synthesized and loads on the next start. */
    suspend fun apply(patch: DownloadedPatch): Boolean
}

internal object TinkerMandatoryPatchApplier {
    /** 强更补丁等合成结果的时长。 */
    private val INSTALL_TIMEOUT = 180.seconds

    fun of(
        context: Context,
        runMutex: HotplugRunMutex,
        bus: MandatoryNoticeBus,
        applyPatchUseCase: ApplyPatchUseCase,
    ): MandatoryPatchApplier = MandatoryPatchApplier { patch ->
        runMutex.withLock {
            // Apply errors are logged and turned into false instead of being propagated. Only a
            // successful synthesis marks the package as applied on the bus.
            applyPatchUseCase(context, patch.path, INSTALL_TIMEOUT).fold(
                ifLeft = { error ->
                    logger.w { "强制热更：补丁合成失败：updatePackageId=${patch.updatePackageId} error=${error.message}" }
                    false
                },
                ifRight = {
                    bus.markApplied(patch.updatePackageId)
                    true
                },
            )
        }
    }
}

/** 离线封禁页上的重新检查：再发一次检查请求并重新裁决；请求失败返回 null。 */
internal class MandatoryRecheck(
    private val check: suspend () -> MandatoryUpdateNotice?,
    private val loadedPatch: () -> LoadedPatchInfo,
) {
    suspend operator fun invoke(): GateDecision? {
        val notice = check() ?: return null
        // The revert lookup always answers false here, so a target that was reverted before blocks
        // again instead of passing.
        return decideMandatoryGate(notice, loadedPatch()) { false }
    }

    companion object {
        /**
         * The report base takes the response's task id. Any check error becomes null, which the
         * recheck returns as null.
         */
        fun of(context: Context, client: HotplugClient, resourceKey: String): MandatoryRecheck =
            MandatoryRecheck(
                check = {
                    val request = context.patchCheckRequest(resourceKey)
                    client.check(request).getOrNull()?.let { response ->
                        response.toMandatoryNotice(resourceKey, request.toMandatoryReportBase(taskId = response.taskId))
                    }
                },
                loadedPatch = { context.mandatoryLoadedPatch() },
            )
    }
}
