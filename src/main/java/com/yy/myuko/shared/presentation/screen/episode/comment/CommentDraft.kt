/*
 * Holds one comment box's text plus a counter bumped on each successful post.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

data class CommentDraft(
    /** 当前输入框文本。 */
    val text: String = "",
    /** 发送成功后增加版本号。 */
    val resetVersion: Long = 0L,
)
