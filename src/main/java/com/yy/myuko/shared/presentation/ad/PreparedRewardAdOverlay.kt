package com.yy.myuko.shared.presentation.ad

/**
 * 组 prepared 路径 `page_shown` 的诊断行；network 缺省时写 "pending"。
 */
fun preparedPageShownLine(afterClickDelayMs: Long, network: String?, placementId: String): String =
    preparedRewardPreloadLine(
        kind = "page_shown",
        afterClickDelayMs = afterClickDelayMs,
        network = network,
        placementId = placementId,
        unknownNetwork = "pending",
    )

/**
 * 组 prepared 路径的 RewardAdPreload 诊断行。[network] 为 null 或空白时写 [unknownNetwork]，
 * [placementId] 空白时写 "-"。
 */
fun preparedRewardPreloadLine(
    kind: String,
    afterClickDelayMs: Long,
    network: String?,
    placementId: String,
    unknownNetwork: String = "-",
): String =
    "RewardAdPreload $kind after_click=${afterClickDelayMs}ms path=prepared " +
        "network=${network.orEmpty().ifBlank { unknownNetwork }} placementId=${placementId.ifBlank { "-" }}"
