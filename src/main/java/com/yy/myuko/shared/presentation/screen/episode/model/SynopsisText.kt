/*
 * Turns HTML-marked synopsis text into plain text. Listed tags become line breaks or are dropped,
 * then ksoup decodes entities. Finally, lines are trimmed and runs of blank lines are collapsed.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.fleeksoft.ksoup.parser.Parser

/** 简介文本的 HTML 标签清洗。 */
private val SYNOPSIS_TAG = Regex(
    "<(/?)(" + "p|br|div|span|b|i|u|em|strong|font|li|ul|ol|h[1-6]|a" + ")((?:\\s+[a-zA-Z][\\w:-]*(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'<>]+))?)*)\\s*/?>",
    RegexOption.IGNORE_CASE,
)
// 命名 / 十进制 / 十六进制三类实体整体匹配(用于该不该跑 ksoup 的快速判定);解码本身交给 ksoup。
private val SYNOPSIS_ENTITY = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);")

/**
 * Only closing block tags add a line break. Opening block tags are removed with no break.
 */
private val SYNOPSIS_BLOCK_TAGS = setOf("p", "div", "li", "h1", "h2", "h3", "h4", "h5", "h6")

/**
 * 把简介里的 HTML 段落/换行标签转成真实换行、去掉其余内联标签,解码实体,并收敛空行。
 */
fun synopsisPlainText(raw: String): String {
    // 无标签 / 无实体的简介原样返回,免去无谓处理。
    if (!SYNOPSIS_TAG.containsMatchIn(raw) && !SYNOPSIS_ENTITY.containsMatchIn(raw)) return raw
    // Group 1 is "/" for a closing tag. The name is lowercased because the regex ignores case.
    // Tags not in the list stay in the text.
    val tagStripped = SYNOPSIS_TAG.replace(raw) { m ->
        val tag = m.groupValues[2].lowercase()
        when {
            tag == "br" -> "\n"
            m.groupValues[1] == "/" && tag in SYNOPSIS_BLOCK_TAGS -> "\n"
            else -> ""
        }
    }
    // 解码所有命名实体与数字/十六进制实体。
    val decoded = Parser.unescapeEntities(tagStripped, false)
    // Lines are trimmed first so that lines holding only whitespace count as empty. For example,
    // "a\n \n\n\nb" becomes "a\n\nb".
    return decoded.lines().joinToString("\n") { it.trim() }.replace(Regex("\n{3,}"), "\n\n").trim()
}
