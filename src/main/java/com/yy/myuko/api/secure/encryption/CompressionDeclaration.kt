package com.yy.myuko.api.secure.encryption

/**
 * 本次请求声明的客户端压缩能力快照：`gzip` / `zstd` 支持情况与 zstd 字典 ID。
 */
public data class CompressionDeclaration(
    public val supportsGzip: Boolean,
    public val supportsZstd: Boolean,
    public val zstdDictIds: List<Long>,
)
