/*
 * Rich text is a list of segments that all expose text; only Link also carries a NoticeAction.
 */
package com.yy.myuko.shared.domain.notification.model

/** 富文本的一段：纯文本，或带跳转的链接文本。 */
sealed interface RichTextSegment {
    val text: String

    data class Plain(override val text: String) : RichTextSegment

    data class Link(override val text: String, val action: NoticeAction) : RichTextSegment
}
