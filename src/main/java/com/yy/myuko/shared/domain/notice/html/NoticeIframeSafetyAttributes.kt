/*
 * Appends any sandbox, allow, allowfullscreen, referrerpolicy, loading or title attribute an
 * iframe tag lacks, in the map's insertion order, just before the tag's closing bracket.
 */
package com.yy.myuko.shared.domain.notice.html

import java.util.Locale

private val REQUIRED_ATTRIBUTES: Map<String, String> =
    linkedMapOf(
        "sandbox" to "sandbox=\"allow-scripts allow-same-origin allow-popups\"",
        "allow" to
            "allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture\"",
        "allowfullscreen" to "allowfullscreen",
        "referrerpolicy" to "referrerpolicy=\"no-referrer\"",
        "loading" to "loading=\"lazy\"",
        "title" to "title=\"嵌入内容\"",
    )

private val IFRAME_PATTERN = Regex("<iframe(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

/** iframe の欠落属性のみ追補し、既存の src や style は保持する。 */
internal fun addIframeSafetyAttributes(html: String): String =
    IFRAME_PATTERN.replace(html) { match ->
        val iframeTag = match.value
        val lower = iframeTag.lowercase(Locale.ROOT)
        // Quoted values are blanked so a name inside a value, such as title="no sandbox", does not
        // count; the name must follow whitespace and precede whitespace, =, / or >, so <iframe
        // src="x" loading="lazy"> gains every listed attribute except loading.
        val attrText = lower.replace(Regex("\"[^\"]*\"|'[^']*'"), "\"\"")
        // An attribute counts as present when its name appears as an attribute name in the tag,
        // so existing values are never replaced.
        val missing =
            REQUIRED_ATTRIBUTES.filterKeys { name ->
                !Regex("\\s${Regex.escape(name.lowercase(Locale.ROOT))}(?=[\\s=/>])").containsMatchIn(attrText)
            }
        if (missing.isEmpty()) {
            return@replace iframeTag
        }
        val attrs = missing.values.joinToString(" ")
        val endIndex = iframeTag.lastIndexOf('>')
        val before = iframeTag.substring(0, endIndex)
        val after = iframeTag.substring(endIndex)
        "$before $attrs$after"
    }
