/*
 * Formats compress_resp log lines, decides which APIs are always logged, and maps an xEncrypted
 * suffix to a log encoding label; all three are pure string functions.
 */
package com.yy.myuko.api.secure.encryption

/**
 * `compress_resp` 日志行；api 只取 `?` 之前的部分，为空时记 "-"。
 */
fun compressRespLine(enc: String, inBytes: Int, outBytes: Int, costUs: Long, n: Long, api: String): String {
    // E.g. "/feed?x=1" gives /feed, and "?x=1" gives -.
    val path = api.substringBefore('?').ifEmpty { "-" }
    return "compress_resp enc=$enc dict=- in=$inBytes out=$outBytes cost_us=$costUs n=$n api=$path"
}

/** 弹幕接口的响应逐条落 log。 */
fun compressRespAlwaysLogged(api: String): Boolean =
    api.substringBefore('?').trimEnd('/').endsWith("/comment/danmaku")

/**
 * 按后缀取 log enc 标签：`+zstd` → zstd，`+gzip` → gzip，其余 none。
 */
fun responseEncodingOf(xEncrypted: String): String = when {
    xEncrypted.endsWith("+zstd") -> "zstd"
    xEncrypted.endsWith("+gzip") -> "gzip"
    else -> "none"
}
