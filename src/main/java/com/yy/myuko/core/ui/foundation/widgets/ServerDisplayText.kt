package com.yy.myuko.core.ui.foundation.widgets

/**
 * 把"看着像 URL / 外链"的文本整串换成空串（null 也换成空串，非 URL 原样返回），**仅用于展示层**
 * ——title / publisher / vt / userName 这些上带链接的字段不落地成原始 URL。
 */
fun displayServerText(s: String?): String =
    if (isUrlLikeText(s)) "" else s.orEmpty()

/**
 * 可空版：命中 URL 输出 null；没命中原样返回。
 */
fun displayServerTextOrNull(s: String?): String? =
    if (isUrlLikeText(s)) null else s

/** 接收者形式的 [displayServerText]。 */
@JvmName("displayServerTextOf")
fun String?.displayServerText(): String = displayServerText(this)

/** 接收者形式的 [displayServerTextOrNull]。 */
@JvmName("displayServerTextOrNullOf")
fun String?.displayServerTextOrNull(): String? = displayServerTextOrNull(this)

/** 接收者形式的 [isUrlLikeText]。 */
@JvmName("isUrlLikeTextOf")
fun String?.isUrlLikeText(): Boolean = isUrlLikeText(this)

/**
 * 检测**可点击的 URL**（带 scheme / www. / 像样的 bare host）。
 */
fun isUrlLikeText(s: String?): Boolean {
    if (s.isNullOrBlank()) return false
    val v = s.trim()
    return SCHEMED_URL.containsMatchIn(v) ||
        WWW_HOST.containsMatchIn(v) ||
        BARE_HOST_PATH.matches(v)
}

// 带 scheme 的 URL：http / https / ftp / rtmp / rtsp / ws / wss。
private val SCHEMED_URL = Regex("""(?i)\b(?:https?|ftp|rtmp|rtsp|wss?)://\S""")

// 字面 www. host：「www.example.com/path」这种也视为 URL。
private val WWW_HOST = Regex(
    """(?i)\bwww\.[a-z0-9-]+\.[a-z]{2,}"""
)

// 裸 host + 可选 path 的"像样判定"（不带 scheme / www）：
//   `[label.]+ <知名 TLD> [:port] [/path]` ——
// 用 TLD 白名单防"加州大学.edu"误命中。须整串命中才判 URL。
private val BARE_HOST_PATH = Regex(
    """(?i)^(?:[a-z0-9-]+\.)+(?:com|net|org|cn|io|tv|cc|me|xyz|top|jp|info|app|vip|club|""" +
        """co|hk|tw|kr|uk|us|biz|site|online|live|fun|shop|link|pro|wang|ltd|asia)""" +
        """(?::\d{1,5})?(?:/\S*)?$"""
)

/**
 * 把正文里的 URL segment 从文本里删掉。
 *
 * 删除策略：
 *  - URL 段（带 scheme / www. / bare host）整段抹掉，含 path / query / fragment；
 *    段末紧跟的半角收尾标点保留。
 *  - 逐行清扫多余的标点与空格：
 *      - 段内连续空白（半角空格 / 制表符 / 全角空格 U+3000）折叠成单个半角空格。
 *      - 右侧标点 [，。、；：！？,.;:!?）)」』】] 之前的多余空白去掉（"前文 ，..." → "前文，..."）。
 *      - 标点 [，。、；：！？（「『【] 之后的多余空白去掉（"前文（ 在这里 ）"）。
 *      - 空括号（"（      ）" / "()" / "【】" / "「」"）直接清理。
 *      - 紧跟在其他标点前的逗号 / 顿号 / 分号 / 冒号去掉（"前文，。" → "前文。"）。
 *      - 行首的空白与标点一并吞掉。
 *  - 连续 3 个以上换行收成 2 个，最后整体 trim。
 */
fun stripUrlSegments(s: String?): String {
    val v = s.orEmpty()
    // Text with no URL segment comes back untouched, so the whitespace and punctuation cleanup
    // below runs only when something was removed. Null yields an empty string.
    if (!URL_SEGMENT.containsMatchIn(v)) return v
    return URL_SEGMENT.replace(v) { mr ->
        // 从右往左逐字看，URL 末尾的收尾标点（半角标点集）留在原文里，
        // 一遇到任何非这集合的字符就停下；其余部分整段抹掉。
        val mvText = mr.value
        var i = mvText.length - 1
        while (i >= 0 && mvText[i] in ".,;:!?)'") i--
        mvText.substring(i + 1)
    }.lines().joinToString("\n") { line ->
        line
            // 段内连续"半角 + 全角 ideographic space"折叠成单个半角。
            .replace(Regex("""[ \t　]{2,}"""), " ")
            // 右标点前多余的空格："前文 ，…" → "前文，…"。
            .replace(Regex("""[ \t　]+(?=[，。、；：！？,.;:!?）)」』】])"""), "")
            // CJK 全角标点 / 左括号后多余的空格："（ 在台南…" → "（在台南…"。
            .replace(Regex("""(?<=[，。、；：！？（「『【])[ \t　]+"""), "")
            // 空括号（"（      ）"）直接抹掉。
            .replace(Regex("""(?:（\s*）|\(\s*\)|【\s*】|「\s*」)"""), "")
            // URL 被拿掉后两个标点直接接在一起 "前文，。"：去掉前一个。
            .replace(Regex("""[，、；：,;:]+(?=[，。、；：！？,.;:!?])"""), "")
            // 行首的空白与标点一并吞掉。
            .replace(Regex("""^[ \t　，、；：,;:。.]+"""), "")
            .trim()
    }
        // URL 整段脱离后可能留下连续空行，统一收到 2 行以内。
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}

// 识别点击链接的正则合集。⚠「词边界」用 `(?<![A-Za-z0-9])` 而非 `\b`：
// `\b` 依赖词字符判定，打头是 '(' 这类非词字符时 `\b` 不成立（"(" 与 "h" 都非词字符），
// 会让「原文（中转链接 https://x/）」里括号那段 URL 匹配不到漏在文本里。换成"前面不是字母数字"
// 的词边界就把标点边界也覆盖了，但又不会咬进 "xhttps://" 这种伪链接。
private val URL_SEGMENT = Regex(
    """(?i)(?:""" +
        // ① 带 scheme（http(s) / ftp / rtmp / rtsp / ws(s)）起头，一直到第一个非 URL 字符。
        """(?<![A-Za-z0-9])(?:https?|ftp|rtmp|rtsp|wss?)://[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+""" +
        // ② 字面 www. host：「www.example.com/p」整段。
        """|(?<![A-Za-z0-9.])www\.[a-z0-9-]+\.[a-z]{2,}[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]*""" +
        // ③ 裸 host + 可选 path：host 后跟 path 字符类（字母数字 + URL 路径常用标点，
        //    不吃空格），TLD 白名单防"加州大学.edu"误命中。
        """|(?<![A-Za-z0-9.@-])""" +
        """(?:[a-z0-9-]+\.)+""" +
        """(?:com|net|org|cn|io|tv|cc|me|xyz|top|jp|info|app|vip|club|""" +
        """co|hk|tw|kr|uk|us|biz|site|online|live|fun|shop|link|pro|wang|ltd|asia)""" +
        """(?::\d{1,5})?(?![A-Za-z0-9-])(?:/[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]*)?""" +
    """)"""
)

/**
 * 把"看起来是非图片资源"的 URL 字符串换成空串，其他值原样返回：
 *   期望是图片的字段偶发会塞 .m3u8 / .mp4 等流媒体文件链接，当 bitmap 解码必然失败。
 *
 * 触发条件（保守判定，避免误杀）：
 *  - 路径后缀在明确是**非图片媒体**的名单里（视频 / 流 / 直播 manifest）—— m3u8/mp4/...
 *  - 不看 query / fragment
 *  - `.jpg` / `.png` / `.webp` 这种当然不动
 *  - 无后缀一律不动
 */
fun blankIfNonImageMedia(url: Any?): Any? =
    if (url is String && isNonImageMediaUrl(url)) "" else url

fun isNonImageMediaUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    // 去掉 fragment / query 和末尾斜杠，取最后一段路径再看后缀。
    val path = url.trim()
        .substringBefore('#')
        .substringBefore('?')
        .trimEnd('/')
        .substringAfterLast('/')
    if ('.' !in path) return false
    val ext = path.substringAfterLast('.').lowercase()
    return ext in NON_IMAGE_MEDIA_EXTENSIONS
}

// 非图片媒体文件后缀：视频容器 / 直播流 manifest 等明确"这不是一张图"的后缀。
private val NON_IMAGE_MEDIA_EXTENSIONS = setOf(
    // 通用视频容器与播放列表。
    "mp4", "m4v", "m3u8", "m3u", "ts", "flv", "f4v",
    "mkv", "avi", "mov", "webm", "3gp", "wmv", "rm", "rmvb",
    // 流媒体 manifest / 分段及 MPEG 容器。
    "mpd", "mpg", "mpeg", "m4s",
)
