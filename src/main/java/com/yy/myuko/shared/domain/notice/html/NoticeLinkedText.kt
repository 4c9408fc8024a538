/*
 * Link ranges are half-open: a link on the text's first two characters is start 0, endExclusive 2.
 */
package com.yy.myuko.shared.domain.notice.html

/** 公告纯文本及其中的链接区间（下标指向 [text]）。 */
data class NoticeLinkedText(
    val text: String,
    val links: List<Link>,
) {
    data class Link(
        val start: Int,
        val endExclusive: Int,
        val href: String,
    )
}
