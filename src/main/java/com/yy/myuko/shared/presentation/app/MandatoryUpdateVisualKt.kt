/*
 * Maps each MandatoryUpdateState to drawing data for the mandatory-update screen, and gives null
 * for Idle, Checking and Passed. Download progress is clamped and also shown as a "downloaded /
 * total MB" text. The failed and offline states share an auto-retry description, built from the
 * attempt number and the controller's retry delay list. The wait-seconds and size-text helpers are
 * public and keep no state.
 */
@file:JvmName("MandatoryUpdateVisualKt")

package com.yy.myuko.shared.presentation.app

import com.yy.myuko.business.hotplug.mandatory.FailStage
import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateController
import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateState

/**
 * 纯映射函数：MandatoryUpdateState（业务） → 视觉数据（Presentation）。
 * Idle/Checking/Passed 映射为 null。
 */
fun MandatoryUpdateState.toVisual(): MandatoryUpdateVisual? = when (this) {
    MandatoryUpdateState.Idle,
    MandatoryUpdateState.Checking,
    is MandatoryUpdateState.Passed -> null

    is MandatoryUpdateState.Downloading -> MandatoryUpdateVisual(
        kind = MandatoryVisualKind.Downloading,
        icon = MandatoryVisualIcon.Download,
        tone = MandatoryVisualTone.Progress,
        tag = "LOADING",
        title = "正在下载更新",
        description = "本次更新包含重要修复，更新后才能继续使用",
        // 进度先钳到 [0, 1]
        progress = MandatoryProgressSlot.Determinate(
            fraction = coerceFraction(progress),
            totalBytes = totalBytes,
        ),
        subText = downloadedText(totalBytes, coerceFraction(progress)),
        action = null,
    )

    MandatoryUpdateState.Verifying -> MandatoryUpdateVisual(
        kind = MandatoryVisualKind.Verifying,
        icon = MandatoryVisualIcon.Verify,
        tone = MandatoryVisualTone.Progress,
        tag = "VERIFY",
        title = "正在安装更新",
        description = "马上就好，请不要退出 App",
        // 安装态不显示具体进度
        progress = MandatoryProgressSlot.Wave,
        subText = "正在校验安装包…",
        action = null,
    )

    // Verifying and Installing share the same title and description, and use the Wave progress.
    // Only the icon, tag and subText tell them apart.
    MandatoryUpdateState.Installing -> MandatoryUpdateVisual(
        kind = MandatoryVisualKind.Installing,
        icon = MandatoryVisualIcon.Install,
        tone = MandatoryVisualTone.Progress,
        tag = "INSTALL",
        title = "正在安装更新",
        description = "马上就好，请不要退出 App",
        progress = MandatoryProgressSlot.Wave,
        subText = "正在安装…",
        action = null,
    )

    is MandatoryUpdateState.Failed -> failedVisual(this)

    is MandatoryUpdateState.Offline -> if (rechecking) {
        // 重连中：按钮禁用"正在连接…"
        MandatoryUpdateVisual(
            kind = MandatoryVisualKind.Reconnecting,
            icon = MandatoryVisualIcon.Reconnect,
            tone = MandatoryVisualTone.Progress,
            tag = "LINK",
            title = "正在重新连接",
            description = "正在向服务器确认更新，请稍候",
            progress = MandatoryProgressSlot.Scanning,
            subText = null,
            action = MandatoryActionSlot.Retry(label = "正在连接…", enabled = false),
        )
    } else {
        // While auto-retrying, the description includes the attempt and its wait in seconds. That
        // wait is null when the delay list is empty.
        val desc = if (autoRetrying) {
            MandatoryUpdateTexts.descAutoRetrying(attempt, autoRetryWaitSeconds(attempt))
        } else {
            "更新需要联网，连接网络后点重试"
        }
        MandatoryUpdateVisual(
            kind = MandatoryVisualKind.Offline,
            icon = MandatoryVisualIcon.NoNetwork,
            tone = MandatoryVisualTone.Warning,
            tag = "OFFLINE",
            title = "网络未连接",
            description = desc,
            progress = MandatoryProgressSlot.Searching,
            subText = null,
            action = MandatoryActionSlot.Retry(
                label = if (autoRetrying) "立即重试" else "重试",
            ),
        )
    }

    // This is the only state that yields the Full progress and the Restart action.
    MandatoryUpdateState.ReadyToRestart -> MandatoryUpdateVisual(
        kind = MandatoryVisualKind.Done,
        icon = MandatoryVisualIcon.Success,
        tone = MandatoryVisualTone.Success,
        tag = "COMPLETE",
        title = "更新完成",
        description = "重启 App 即可使用新版本",
        progress = MandatoryProgressSlot.Full,
        subText = null,
        action = MandatoryActionSlot.Restart(label = "立即重启"),
    )
}

/** 失败：按失败阶段（下载/安装）分文案；自动重试中显示重试中文案与「立即重试」，否则「重试」 */
private fun failedVisual(s: MandatoryUpdateState.Failed): MandatoryUpdateVisual {
    // Any stage other than Download counts as an install failure for the title, description and
    // icon.
    val download = s.stage == FailStage.Download
    val title: String
    val desc: String
    // Auto-retrying replaces the stage-specific title and description. In that case only the icon
    // still depends on the stage.
    if (s.autoRetrying) {
        title = "没有完成，正在重试"
        desc = MandatoryUpdateTexts.descAutoRetrying(s.attempt, autoRetryWaitSeconds(s.attempt))
    } else {
        title = if (download) "下载没有完成" else "安装没有成功"
        desc = if (download) "下载失败，请检查网络后重试"
        else "安装失败，请重试"
    }
    return MandatoryUpdateVisual(
        kind = MandatoryVisualKind.Failed,
        icon = if (download) MandatoryVisualIcon.DownloadFailed else MandatoryVisualIcon.InstallFailed,
        tone = MandatoryVisualTone.Warning,
        tag = "RETRY",
        title = title,
        description = desc,
        progress = MandatoryProgressSlot.Stalled,
        subText = null,
        action = MandatoryActionSlot.Retry(
            label = if (s.autoRetrying) "立即重试" else "重试",
        ),
    )
}

/**
 * 第 attempt 次失败后的等待秒数：取 DEFAULT_RETRY_DELAYS_MS[attempt-1]，越界取最后一项，毫秒换算为整秒；
 * attempt ≤ 0 或列表为空 → null。
 */
fun autoRetryWaitSeconds(attempt: Int): Long? {
    // attempt is 1-based, so the first failure reads index 0 of the delay list.
    if (attempt <= 0) return null
    val delaysMs = MandatoryUpdateController.DEFAULT_RETRY_DELAYS_MS
    // Past the end of the list, the last delay is reused. If the list is empty, the `return null`
    // in the lambda returns from the whole function. Integer division truncates, so 2500 ms gives
    // 2.
    return (delaysMs.getOrElse(attempt - 1) { delaysMs.lastOrNull() ?: return null }) / 1000
}

/** NaN → 0，其余钳到 [0, 1] */
private fun coerceFraction(p: Float): Float =
    if (p.isNaN()) 0f else p.coerceIn(0f, 1f)

/**
 * 已下载/总大小文案：总大小 ×10 四舍五入为分母（至少 1），分子按进度量化并限制在 [0, 分母]。
 * totalBytes ≤ 0 → null。
 */
fun downloadedText(totalBytes: Long, progress: Float): String? {
    if (totalBytes <= 0L) return null
    // Example: 5,767,168 bytes is 5.5 MB, which gives 55 tenths. Any total under 0.05 MB rounds to
    // 0 and is raised to 1, so it shows as "0.1".
    val denomTenths = Math.rint(totalBytes * 10.0 / MB).toLong().coerceAtLeast(1L)
    // Continuing with progress 0.5: rint(27.5) rounds half to even and gives 28, so the text is
    // "2.8 / 5.5 MB". A NaN progress turns into 0 through toLong, and the clamp keeps the
    // numerator no larger than the total.
    val numTenths = Math.rint(denomTenths.toDouble() * progress).toLong()
        .coerceIn(0L, denomTenths)
    return "${tenthsText(numTenths)} / ${tenthsText(denomTenths)} MB"
}

/** 十分之一档位数 → "a.b"（整数算术） */
private fun tenthsText(tenths: Long): String = "${tenths / 10}.${tenths % 10}"

/**
 * Binary megabyte, 1,048,576 bytes.
 */
private const val MB = 1024.0 * 1024.0
