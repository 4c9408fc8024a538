/*
 * Flattens HTML to plain text by appending text nodes, a newline for each br and a newline after
 * each block element, then trims every line and drops empty ones; for example <p>a</p><p>
 * b<br>c</p> becomes "a", "b" and "c" on three lines.
 */
package com.yy.myuko.shared.domain.notice.html

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.Node
import com.fleeksoft.ksoup.nodes.TextNode
import com.fleeksoft.ksoup.select.NodeTraversor
import com.fleeksoft.ksoup.select.NodeVisitor

internal fun noticeHtmlToPlainText(html: String): String {
    val builder = StringBuilder()
    NodeTraversor.traverse(
        object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                when {
                    node is TextNode -> builder.append(node.text())
                    node is Element && node.normalName() == "br" -> builder.append('\n')
                }
            }

            override fun tail(node: Node, depth: Int) {
                if (node is Element && node.isBlock()) {
                    builder.append('\n')
                }
            }
        },
        Ksoup.parse(html).body(),
    )
    return builder.lines().map(String::trim).filter(String::isNotEmpty).joinToString("\n")
}
