/*
 * Runs the integrity attestation at most once per process. It checks platform support, claims a
 * one-time flag, collects a request from the inspector and fills in a device id. It then reports
 * the request and hands the forced or reported verdict to the guide notifier. Every failure path
 * logs and returns instead of throwing.
 */
package com.yy.myuko.shared.data.security.integrity

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.deviceinfo.DeviceProvider

import kotlinx.atomicfu.atomic

/**
 * 自检编排（fail-open）：冷启一次性上报。
 *
 * - **fail-open**：平台不支持自检（[IntegrityInspector.isSupported]=false）→ 直接跳过、
 *   不上报、不做任何防御副作用；上报失败/异常 → 记日志但**不阻断**。
 * - **一次性**：进程内 [started] 门闩，同进程重入直接返回；冷启（进程重启）再跑一次。
 * - 上报后取判定（可被 [forcedVerdict] 覆盖），交 [guideNotifier] 决定是否弹「建议去官方」。
 *
 * 本类只编排。
 */
class SecurityAttestCoordinator(
    private val api: SecurityAttestApi,
    private val inspector: IntegrityInspector,
    private val deviceProvider: DeviceProvider,
    /**
     * 启动判定为 guide_official 时推送一次性弹窗。
     * action/url 校验在 [toOfficialGuide] 决策层，非 guide_official / 非 https 不弹。
     */
    private val guideNotifier: OfficialGuideNotifier?,
    /**
     * 调试钩子：非 null 时**优先**于后端真实判定，直接以该 verdict 喂 [guideNotifier]（走与真实流程
     * 完全相同的 [OfficialGuideNotifier.offer] 决策层）。决策层统一校验 action/https，非合法仍吞。
     */
    private val forcedVerdict: () -> SecurityAttestVerdict?,
) {
    private val started = atomic(false)

    /**
     * 一次性上报入口。幂等：进程内第一次调用真正执行，之后直接返回。
     */
    suspend fun runOnce() {
        // Support is checked before the flag is claimed, so an unsupported call leaves the flag
        // unset.
        if (!inspector.isSupported) {
            log.d { "security attest 跳过：当前平台不支持自检（fail-open）" }
            return
        }
        // 进程内一次性：CAS 抢占，已跑过直接返回
        if (!started.compareAndSet(expect = false, update = true)) return

        try {
            // A null request returns early, but the flag stays set, so later calls in this process
            // do nothing.
            val req = inspector.inspect() ?: return

            // 请求未带 device_id 时由 DeviceProvider 补齐；取值失败降级为 null，不阻断上报。
            val deviceId = runCatching { deviceProvider.deviceId }.getOrNull()?.ifBlank { null }
            val attestReq =
                if (deviceId != null && req.deviceId.isNullOrBlank()) {
                    req.copy(deviceId = deviceId)
                } else {
                    req
                }

            // A failed report leaves reported null, so without a forced verdict nothing is
            // offered.
            val reported = api
                .report(attestReq)
                .fold(
                    ifLeft = { err ->
                        // fail-open：上报失败不阻断，仅记日志
                        log.w { "security attest 上报失败(fail-open): $err" }
                        null
                    },
                    ifRight = { it },
                )
            log.d { "security attest 上报完成 action=${reported?.action}" }
            // 调试钩子：非 null 则以强制 verdict 覆盖后端判定；钩子抛错降级为 null。
            val verdict = runCatching { forcedVerdict() }.getOrNull()?.also {
                log.i { "security attest 调试强制判定 action=${it.action}" }
            } ?: reported
            // 建议去官方 → 推一次性弹窗（决策层再校验 action+https 才显）。
            if (verdict != null) {
                guideNotifier?.offer(verdict)
            }
        } catch (t: Throwable) {
            // 任何未预期异常都不向上抛（冷启不可崩）
            log.w(t) { "security attest 未预期异常(fail-open)" }
        }
    }

    private companion object {
        val log = logger("SecAttest")
    }
}
