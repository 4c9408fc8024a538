package com.yy.myuko.shared.data.diag

/** 落地后的 mdx 文件路径与字节数。 */
data class DiagExportFile(val path: String, val bytes: Long)
