/*
 * Checks whether a download URL is plausibly HTTP(S), and builds or recognizes the failure message
 * used when it is not.
 */
package com.yy.myuko.business.videodownload

internal object InvalidDownloadUrlFailure {
    fun looksLikeHttpUrl(url: String): Boolean {
        val trimmed = url.trim()
        val rest = when {
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed.substring(8)
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed.substring(7)
            else -> return false
        }
        return rest.isNotEmpty() && rest[0] != '/' && rest[0] != '?' && rest[0] != '#'
    }

    /**
     * 判定是否为无效地址失败：提示文案全等，或包含无效地址前缀（大小写不敏感）。
     * null 返回 false。
     */
    fun isInvalidUrlMessage(message: String?): Boolean {
        val m = message ?: return false
        return m.trim() == "这条线路暂时下不了，换个线路试试" ||
            m.contains("downloadUrl is not a http url", ignoreCase = true)
    }

    fun describe(url: String): String {
        val trimmed = url.trim()
        // Only the first 16 characters are kept, while len reports the untrimmed length.
        val head = trimmed.take(16)
        return "head=$head, len=${url.length}"
    }

    /**
     * Contains the phrase that isInvalidUrlMessage matches.
     */
    fun engineFailureMessage(url: String): String =
        "downloadUrl is not a http url: ${describe(url)}"
}
