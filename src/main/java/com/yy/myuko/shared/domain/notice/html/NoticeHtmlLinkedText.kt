/*
 * Turns notice HTML into plain text plus the character ranges of its links, and gives a one-line
 * summary for list display; non-breaking spaces become ordinary spaces in both.
 */
package com.yy.myuko.shared.domain.notice.html

import com.fleeksoft.ksoup.Ksoup

private val NOTICE_HTML_HINT = Regex("<\\s*/?\\s*[a-zA-Z!][^>]*>|&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")

internal fun looksLikeNoticeHtml(content: String): Boolean = NOTICE_HTML_HINT.containsMatchIn(content)

internal fun noticeHtmlToLinkedText(html: String): NoticeLinkedText {
    val plainText = noticeHtmlToPlainText(html).replace('\u00A0', ' ')
    val links = mutableListOf<NoticeLinkedText.Link>()
    var searchFrom = 0
    Ksoup.parse(html).body().select("a[href]").forEach { element ->
        val label = element.text().replace('\u00A0', ' ').trim()
        val href = element.attr("href").trim()
        if (label.isEmpty() || href.isEmpty()) {
            return@forEach
        }
        // searchFrom moves past each found label, so repeated labels map to successive
        // occurrences, e.g. two "here" links take the first and second "here"; a label not found
        // in the text is skipped.
        val start = plainText.indexOf(label, searchFrom)
        if (start >= 0) {
            links.add(NoticeLinkedText.Link(start = start, endExclusive = start + label.length, href = href))
            searchFrom = start + label.length
        }
    }
    return NoticeLinkedText(text = plainText, links = links)
}

internal fun noticeSummaryText(content: String): String {
    if (!looksLikeNoticeHtml(content)) {
        return content
    }
    return noticeHtmlToPlainText(content).replace('\u00A0', ' ').lines().joinToString(" ")
}
