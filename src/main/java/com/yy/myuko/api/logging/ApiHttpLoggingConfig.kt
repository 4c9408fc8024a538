package com.yy.myuko.api.logging

/**
 * [ApiHttpLogging] 配置：默认关闭；body 最多记 [maxBodyChars] 个字符；[decryptResponseBody] 为空时
 * 加密响应只记密文预览。
 */
class ApiHttpLoggingConfig {
    var enabled: Boolean = false
    var maxBodyChars: Int = 4096
    var decryptResponseBody: ((ByteArray) -> ByteArray)? = null
}
