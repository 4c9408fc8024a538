/*
 * Builds the count text and the accessibility label for engagement buttons.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount

/** 互动按钮上的数字；0 及以下为空串，由调用方改显示固定文案。 */
fun formatActionCount(count: Int): String = if (count <= 0) "" else formatInteractionCount(count)

/** 互动按钮的无障碍描述：动作名、是否已生效、数字（为空时省略）。 */
fun engagementActionDescription(label: String, active: Boolean, countText: String): String =
    buildString {
        // Example: label 赞, active, countText 12 gives 已赞，12.
        append(if (active) "已$label" else label)
        if (countText.isNotEmpty()) append("，").append(countText)
    }
