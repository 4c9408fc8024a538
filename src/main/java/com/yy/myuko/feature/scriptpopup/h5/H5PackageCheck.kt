/*
 * Statically checks an H5 popup package's files before use. The entry page must exist and be
 * non-empty, and no .html or .js file may contain frame-like tags. Only the first failure is
 * returned, with its path.
 */
package com.yy.myuko.feature.scriptpopup.h5

/**
 * H5 弹窗包内容的静态检查：入口页必须在且非空；页面与脚本里不得出现
 * iframe/frame/object/embed 标记（运行时由 [H5PopupPolicy.BOOTSTRAP_JS] 同样拦截，以 `h5_frame` 上报）。
 */
object H5PackageCheck {

    /** 拒绝原因，[code] 为上报用短码。 */
    enum class Reason(val code: String) {
        EntryMissing("h5_entry_missing"),
        FrameMarkup("h5_frame"),
    }

    class Rejection(val reason: Reason, val path: String)

    private const val ENTRY = "index.html"

    /**
     * Allows spaces after < and ignores case. The tag name must be followed by whitespace, > or /:
     * "< IFRAME src" matches, "<iframes" does not.
     */
    private val FRAME_MARKUP = Regex("<\\s*(iframe|frame|object|embed)[\\s>/]", RegexOption.IGNORE_CASE)

    /** 返回第一个不通过的原因；全部通过返回 null。 */
    fun checkContent(files: Map<String, ByteArray>): Rejection? {
        val entry = files[ENTRY]
        if (entry == null || entry.isEmpty()) return Rejection(Reason.EntryMissing, ENTRY)
        // Files are visited in the map's own order, which decides which frame hit is reported.
        for ((path, bytes) in files) {
            // Files of other types, such as images or CSS, are not scanned.
            if (!path.endsWith(".html") && !path.endsWith(".js")) continue
            if (FRAME_MARKUP.containsMatchIn(bytes.decodeToString())) return Rejection(Reason.FrameMarkup, path)
        }
        return null
    }
}
