package com.yy.myuko.shared.data.popup

/**
 * Materialize a popup body as a static directory: index.html references
 * app.css and app.js by relative path.
 */
object WebPopupFiles {
    /**
     * These keys are the relative paths that document() links to, so renaming one breaks the page.
     */
    fun build(body: WebPopupBodyDto): Map<String, ByteArray> =
        mapOf(
            "index.html" to document(body.html).encodeToByteArray(),
            "app.css" to body.css.encodeToByteArray(),
            "app.js" to body.js.encodeToByteArray(),
        )

    /**
     * Accept a fragment or a full document. A fragment is wrapped in a full page;
     * in a full document the stylesheet link goes before `</head>` (or in front)
     * and the script before the last `</body>` (or at the end).
     */
    fun document(html: String): String {
        // A fragment such as "<p>hi</p>" has no html tag and gets the full wrapper page.
        if (!HTML_TAG.containsMatchIn(html)) {
            return buildString {
                append("<!DOCTYPE html><html><head>")
                append("<meta charset=\"utf-8\">")
                append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">")
                append("<link rel=\"stylesheet\" href=\"app.css\">")
                append("</head><body>")
                append(html)
                append("<script src=\"app.js\"></script>")
                append("</body></html>")
            }
        }
        // The link goes at the start of the closing head tag so it lands inside head; with no head
        // it is put in front of everything.
        val styled =
            HEAD_CLOSE.find(html)?.let { match ->
                html.replaceRange(match.range.first, match.range.first, "<link rel=\"stylesheet\" href=\"app.css\">")
            } ?: ("<link rel=\"stylesheet\" href=\"app.css\">" + html)
        // Only the last closing body tag is used, so earlier copies, such as text inside an inline
        // script, are skipped.
        val last = BODY_CLOSE.findAll(styled).lastOrNull()
        return if (last != null) {
            styled.replaceRange(last.range.first, last.range.first, "<script src=\"app.js\"></script>")
        } else {
            styled + "<script src=\"app.js\"></script>"
        }
    }

    /**
     * "html" must be followed by whitespace or ">", so a tag like "<htmlx>" is not treated as a
     * full document.
     */
    private val HTML_TAG = Regex("<\\s*html[\\s>]", RegexOption.IGNORE_CASE)
    private val HEAD_CLOSE = Regex("<\\s*/\\s*head\\s*>", RegexOption.IGNORE_CASE)
    private val BODY_CLOSE = Regex("<\\s*/\\s*body\\s*>", RegexOption.IGNORE_CASE)
}
