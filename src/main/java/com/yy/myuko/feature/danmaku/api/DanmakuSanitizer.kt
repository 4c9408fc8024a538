/*
 * Flattens danmaku text to one line, returning the same instance when the text has no CR or LF.
 */
package com.yy.myuko.feature.danmaku.api

object DanmakuSanitizer {
    /**
     * 弹幕内所有换行符均替换为单个空格，并去除首尾所有空白。
     */
    fun sanitize(danmaku: DanmakuInfo): DanmakuInfo = if (danmaku.text.indexOf("\n") == -1 && danmaku.text.indexOf("\r") == -1) {
        danmaku // 不含换行符时原样返回
    } else {
        danmaku.copy(
            content = danmaku.content.copy(text =
                danmaku.text
                    .replace("\n\r", " ")
                    .replace("\r\n", " ")
                    .replace("\n", " ")
                    .replace("\r", " ")
                    .trim()
            ))
    }
}
