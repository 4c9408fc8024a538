/*
 * Picks the episode-status label for a film: customText, then updateSchedule, each used only if
 * isBlankOrBareUpdateTo rejects it. Otherwise it builds a label from the episode counts, or
 * serverEpisodeStatusText returns null.
 */
package com.yy.myuko.shared.presentation.widget.film

import com.yy.myuko.core.ui.foundation.widgets.isUrlLikeText

/** 去空白后为空、像链接，或只含「更新至」/「更新至第…集」而无集数的文本，视为空 */
fun String.isBlankOrBareUpdateTo(): Boolean {
    val value = trim()
    if (value.isEmpty()) return true
    if (isUrlLikeText(value)) return true
    if (!value.startsWith("更新至")) return false
    // Strips the prefix, then an optional "第" and a trailing "集". "更新至 第集" leaves "", so it counts
    // as bare, while "更新至第12集" leaves "12".
    val rest =
        value.removePrefix("更新至").trim()
            .removePrefix("第")
            .removeSuffix("集")
    return rest.isBlank()
}

/**
 * 优先级：自定义 customText → updateSchedule → 已完结 共xx集 → 更新至xx集 → "" 不显示。
 */
fun resolveEpisodeStatusText(
    customText: String,
    updateSchedule: String,
    finished: Boolean,
    totalEpisodes: Int,
    updatedEpisodes: Int,
): String =
    customText.takeUnless(String::isBlankOrBareUpdateTo)
        ?: updateSchedule.takeUnless(String::isBlankOrBareUpdateTo)
        ?: when {
            // Finished applies only with a positive total; finished with total 0 falls to the
            // updated count, and zero counts give "".
            finished && totalEpisodes > 0 -> "已完结 共${totalEpisodes}集"
            updatedEpisodes > 0 -> "更新至${updatedEpisodes}集"
            else -> ""
        }

/** 依次取 customText、updateSchedule；两者都无效时返回 null */
fun serverEpisodeStatusText(
    customText: String,
    updateSchedule: String,
): String? =
    customText.takeUnless(String::isBlankOrBareUpdateTo)
        ?: updateSchedule.takeUnless(String::isBlankOrBareUpdateTo)
