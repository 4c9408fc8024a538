/*
 * Finds http and https URLs in text nodes outside a, script, style, iframe and textarea elements
 * and replaces them with a elements whose href and text are the URL minus trailing punctuation.
 */
package com.yy.myuko.shared.domain.notice.html

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.Node
import com.fleeksoft.ksoup.nodes.TextNode
import com.fleeksoft.ksoup.select.NodeTraversor
import com.fleeksoft.ksoup.select.NodeVisitor

private val BARE_URL =
    Regex(
        "https?://[A-Za-z0-9][A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*",
        RegexOption.IGNORE_CASE,
    )

private val SKIPPED_TAGS = setOf("a", "script", "style", "iframe", "textarea")

private fun insideSkippedTag(node: Node): Boolean {
    var parent = node.parent()
    while (parent != null) {
        if (parent is Element && parent.normalName() in SKIPPED_TAGS) {
            return true
        }
        parent = parent.parent()
    }
    return false
}

/**
 * 既存の <a> タグに囲まれていない素のURL文字列を、通知サニタイズ後HTML文字列上で
 * <a href> へ変換する。
 */
internal fun linkifyNoticeBareUrls(html: String): String {
    if (!BARE_URL.containsMatchIn(html)) {
        return html
    }
    val document = Ksoup.parseBodyFragment(html)
    document.outputSettings().prettyPrint(false)
    val body = document.body()
    val candidates = mutableListOf<TextNode>()
    // Matching nodes are gathered first and wrapped afterwards, since wrapping inserts and removes
    // siblings of the nodes being traversed.
    NodeTraversor.traverse(
        object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                if (node is TextNode && BARE_URL.containsMatchIn(node.getWholeText()) && !insideSkippedTag(node)) {
                    candidates.add(node)
                }
            }
        },
        body,
    )
    // Returning the input unchanged avoids reserializing the HTML when only skipped tags contained
    // URLs.
    if (candidates.isEmpty()) {
        return html
    }
    candidates.forEach(::wrapBareUrls)
    return body.html()
}

internal fun trimUrlTail(raw: String): String {
    var end = raw
    while (end.isNotEmpty()) {
        val last = end.last()
        if (last in ".,;:!?'") {
            end = end.dropLast(1)
            continue
        }
        if (last == ')' && end.count { it == ')' } > end.count { it == '(' }) {
            end = end.dropLast(1)
            continue
        }
        break
    }
    return end
}

private fun wrapBareUrls(node: TextNode) {
    val original = node.getWholeText()
    var cursor = 0
    for (match in BARE_URL.findAll(original)) {
        val url = trimUrlTail(match.value)
        val start = match.range.first
        if (start > cursor) {
            node.before(TextNode(original.substring(cursor, start)))
        }
        node.before(Element("a").attr("href", url).text(url))
        // Characters trimmed from the URL tail lie after cursor, so they are re-emitted as plain
        // text before the next link or at the end.
        cursor = start + url.length
    }
    if (cursor < original.length) {
        node.before(TextNode(original.substring(cursor)))
    }
    node.remove()
}
