package com.yy.myuko.api.secure.encryption

/**
 * 一次请求/响应在压缩或解压阶段的失败事件。
 *
 * 字段说明：
 * - [path] 发生失败的请求路径。
 * - [api] 触发本次失败的接口标识。
 * - [reason] 失败原因标识。
 * - [declared] 客户端在本次请求中声明的压缩能力，可能为 `null`。
 */
public data class CompressDecompressFailure(
    public val path: String,
    public val api: String,
    public val reason: String,
    public val declared: CompressionDeclaration?,
)
