package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRights

fun downloadConcurrencyRowNote(
    ui: DownloadConcurrencyUi,
): String? =
    when (ui) {
        // Loading shows no note at all, while Unavailable shows a dash placeholder.
        DownloadConcurrencyUi.Loading -> null
        is DownloadConcurrencyUi.Unavailable -> "—"
        is DownloadConcurrencyUi.Ready -> downloadConcurrencyValueText(ui.rights.selected)
    }

/**
 * The backend's value replaces both the selection and the limit. For example, if it picks 2, then
 * selected = 2 and currentMax = 2, and the options above 2 are locked.
 */
fun DownloadConcurrencyRights.applyOverLimit(
    backendPickedValue: Int,
): DownloadConcurrencyRights =
    copy(
        selected = backendPickedValue,
        currentMax = backendPickedValue,
        options = options.map { option ->
            if (option.value > backendPickedValue) option.copy(locked = true) else option
        },
    )

fun downloadConcurrencyValueText(value: Int): String = "$value 个"

fun downloadConcurrencySelectedHint(value: Int): String =
    "已调整为同时缓存 $value 个"

fun downloadConcurrencyOverLimitHint(backendPickedValue: Int): String =
    "当前会员等级最多同时缓存 $backendPickedValue 个，已按 $backendPickedValue 个设置"
