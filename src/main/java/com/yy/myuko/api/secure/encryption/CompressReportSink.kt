package com.yy.myuko.api.secure.encryption

/**
 * 压缩统计的出口：[onResponse] 记一次响应的编码与字节数（[path] 为 "l4" / "l7"，[enc] 为 none / gzip / zstd 或其他），
 * [onDecompressFailure] 记一次解压失败。实现方自行吞掉异常，调用方亦不依赖其结果。
 */
interface CompressReportSink {
    fun onResponse(path: String, api: String, enc: String, inBytes: Long, outBytes: Long)

    fun onDecompressFailure(failure: CompressDecompressFailure)
}
