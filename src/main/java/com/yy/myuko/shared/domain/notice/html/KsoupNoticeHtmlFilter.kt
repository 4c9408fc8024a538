/*
 * Sanitizes notice HTML for display through a fixed sequence of passes run by filter, each taking
 * and returning a whole HTML string. Iframes the interceptor rejects are cut from the raw input,
 * Ksoup then cleans against noticeSafelist, and regex passes afterwards narrow data: image
 * sources, optionally link bare URLs, cut inline styles to an allowlist and append iframe safety
 * attributes. linkifyBareUrls is the only state, so one instance can filter any number of
 * documents.
 */
package com.yy.myuko.shared.domain.notice.html

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.safety.Safelist
import java.util.Locale

internal class KsoupNoticeHtmlFilter(
    private val linkifyBareUrls: Boolean,
) {
    /**
     * Extends the relaxed safelist with media and table tags and their attributes; iframe src
     * accepts only https, so an http iframe keeps its tag but loses src, and img src accepts any
     * data: value, which stripDisallowedDataImageSrc later narrows.
     */
    private fun noticeSafelist(): Safelist =
        Safelist.relaxed()
            .addTags(
                "iframe",
                "video",
                "source",
                "mark",
                "sub",
                "sup",
                "small",
                "del",
                "ins",
                "colgroup",
                "col",
            )
            .addAttributes(":all", "style", "title")
            .addAttributes("a", "href", "target", "rel")
            .addAttributes("img", "src", "alt", "width", "height", "loading")
            .addAttributes("table", "border", "cellpadding", "cellspacing", "summary")
            .addAttributes("th", "colspan", "rowspan", "scope", "align", "valign")
            .addAttributes("td", "colspan", "rowspan", "scope", "align", "valign")
            .addAttributes(
                "iframe",
                "src",
                "title",
                "width",
                "height",
                "allow",
                "allowfullscreen",
                "sandbox",
                "referrerpolicy",
                "loading",
            )
            .addProtocols("a", "href", "http", "https", "mailto", "tel")
            .addProtocols("img", "src", "http", "https", "data")
            .addProtocols("iframe", "src", "https")
            .preserveRelativeLinks(false)

    /**
     * Drops the whole iframe block, content included, when the interceptor returns an empty string
     * for its src; a missing src is checked as empty.
     */
    private fun removeUntrustedIframes(html: String): String =
        IFRAME_BLOCK_PATTERN.replace(html) { match ->
            val tag = match.value
            // The single tag is reparsed so src is read with normal attribute parsing whatever its
            // quoting or letter case.
            val src = Ksoup.parse(tag).selectFirst("iframe")?.attr("src").orEmpty()
            if (TrustedNoticeIframeSrcInterceptor.intercept(src).isEmpty()) {
                ""
            } else {
                tag
            }
        }

    /**
     * Rewrites each style attribute to only the declarations that pass sanitizeStyleDeclaration
     * and keeps the original quote; for example style="position: fixed;color:red" becomes
     * style="color: red", and a style left with no declarations is removed entirely.
     */
    private fun sanitizeStyleAttributes(html: String): String =
        STYLE_ATTRIBUTE_PATTERN.replace(html) { match ->
            val quote = match.groupValues[1]
            val declarations = match.groupValues[2]
                .split(';')
                .mapNotNull(::sanitizeStyleDeclaration)
            if (declarations.isEmpty()) {
                ""
            } else {
                "style=$quote${declarations.joinToString("; ")}$quote"
            }
        }

    /**
     * The empty missingDelimiterValue gives a fragment without a colon, such as the empty piece
     * after a trailing semicolon, an empty property, so it is dropped; the value is everything
     * after the first colon, so "color: rgb(0,0,0)" keeps its parentheses, and only the property
     * is lower-cased in the result.
     */
    private fun sanitizeStyleDeclaration(declaration: String): String? {
        val property = declaration.substringBefore(':', missingDelimiterValue = "").trim().lowercase(Locale.ROOT)
        val value = declaration.substringAfter(':', missingDelimiterValue = "").trim()
        if (property.isEmpty() || value.isEmpty()) {
            return null
        }
        if (property !in SAFE_STYLE_PROPERTIES) {
            return null
        }
        val normalizedValue = value.lowercase(Locale.ROOT)
        if (normalizedValue.contains("javascript:") || normalizedValue.contains("expression(")) {
            return null
        }
        if (normalizedValue.contains("url(")) {
            return null
        }
        return "$property: $value"
    }

    /**
     * Only src values starting with data: are inspected, and the whole src attribute is removed
     * unless the entire value matches ALLOWED_DATA_IMAGE_SRC, so data:image/png;base64,AAAA
     * survives while a data:image/svg+xml source is stripped.
     */
    private fun stripDisallowedDataImageSrc(html: String): String =
        IMG_TAG_PATTERN.replace(html) { tagMatch ->
            IFRAME_SRC_PATTERN.replace(tagMatch.value) { srcMatch ->
                val src = srcMatch.groupValues[2].trim()
                if (src.startsWith("data:", ignoreCase = true) && !ALLOWED_DATA_IMAGE_SRC.matches(src)) {
                    ""
                } else {
                    srcMatch.value
                }
            }
        }

    /**
     * Iframe removal runs before Ksoup.clean because the safelist keeps https iframes, data
     * filtering runs after clean because the safelist admits any data: img src, and iframe
     * attributes are appended last so no earlier pass rewrites them.
     */
    fun filter(html: String): String {
        val safeSrcHtml = removeUntrustedIframes(html)
        val cleaned = Ksoup.clean(safeSrcHtml, noticeSafelist())
        val withoutBadData = stripDisallowedDataImageSrc(cleaned)
        val linkedHtml = if (linkifyBareUrls) linkifyNoticeBareUrls(withoutBadData) else withoutBadData
        val styledHtml = sanitizeStyleAttributes(linkedHtml)
        val hardenedHtml = addIframeSafetyAttributes(styledHtml)
        // The prepended rule turns off text selection and the touch callout for every element of
        // the result.
        return "<style>*{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none}</style>$hardenedHtml"
    }

    private companion object {
        /**
         * The lazy match stops at the first closing tag; an iframe with no closing tag is
         * matched by its opening tag alone.
         */
        val IFRAME_BLOCK_PATTERN = Regex("<iframe\\b[^>]*>(?:[\\s\\S]*?</iframe>)?", RegexOption.IGNORE_CASE)
        val IFRAME_SRC_PATTERN = Regex("\\bsrc\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
        /**
         * Quoted attribute values are consumed whole, so a > inside a quoted value does not end
         * the tag match.
         */
        val IMG_TAG_PATTERN = Regex("<img\\b(?:[^>\"']|\"[^\"]*\"|'[^']*')*>", RegexOption.IGNORE_CASE)
        val ALLOWED_DATA_IMAGE_SRC =
            Regex(
                "data:image/(png|jpeg|jpg|gif|webp);base64,[A-Za-z0-9+/]+={0,2}",
                RegexOption.IGNORE_CASE,
            )
        val STYLE_ATTRIBUTE_PATTERN = Regex("\\bstyle\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
        val SAFE_STYLE_PROPERTIES =
            setOf(
                "color",
                "background-color",
                "font-size",
                "font-weight",
                "font-style",
                "text-align",
                "text-decoration",
                "line-height",
                "margin",
                "margin-left",
                "margin-right",
                "margin-top",
                "margin-bottom",
                "padding",
                "padding-left",
                "padding-right",
                "padding-top",
                "padding-bottom",
                "border",
                "border-left",
                "border-right",
                "border-top",
                "border-bottom",
                "border-color",
                "border-width",
                "border-style",
                "width",
                "height",
                "max-width",
                "min-width",
            )
    }
}
