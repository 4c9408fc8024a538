/*
 * Builds the user-facing strings for the export flow: sizes, the submitted-code notice, share
 * fallback messages and file lines.
 */
package com.yy.myuko.shared.data.diag

object DiagExportText {
    fun sizeText(size: Long): String = when {
        size < 1_024L -> "$size B"
        // Kilobytes round up, so 1500 bytes gives (1500+1023)/1024 = 2 KB; megabytes keep one
        // truncated decimal, so 1,572,864 bytes gives 1.5 MB.
        size < 1_048_576L -> "${(size + 1_023) / 1_024} KB"
        else -> "${size / 1_048_576}.${(size % 1_048_576) * 10 / 1_048_576} MB"
    }

    fun submitted(code: String): String = "已按提取码 $code 提交上传，联系客服时报这个提取码"

    fun shareFallback(savedTo: String?, hasCode: Boolean): String = when {
        savedTo != null -> "分享没打开，已存到 $savedTo"
        hasCode -> "分享没打开，也没能存到下载，请先把提取码告诉客服"
        else -> "分享没打开，也没能存到下载，请稍后再试"
    }

    fun fileLine(fileName: String, size: Long): String = "$fileName（${sizeText(size)}）"

    // 不显示提取码时也不显示文件名
    fun fileLine(result: DiagExport.ExportResult, size: Long): String =
        if (result.showCode) fileLine(result.fileName, size) else "日志文件（${sizeText(size)}）"
}
