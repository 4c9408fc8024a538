@file:JvmName("SensitiveHeadersKt")

package com.yy.myuko.component.ktor

import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.LoggingConfig

/**
 * 把 Ktor 日志脱敏：按 [SensitiveHeaders] 判定的敏感头值替换为 "***"，
 * 日志文本中的敏感 query 参数再经 [SensitiveQueryParams] 打码。
 */
public fun LoggingConfig.sanitizeSensitiveHeaders() {
    // Wraps whatever logger is set now; a logger assigned after this call replaces the wrapper and
    // loses query masking.
    sanitizeHeader("***") { name -> SensitiveHeaders.isSensitive(name) }
    // sanitizeHeader 只打码"Name: value"输出行；URL 请求行里的 query 凭据需再裁一道，所以在原 logger 之上套一层 mask。
    val delegate = logger
    logger = object : Logger {
        override fun log(message: String) = delegate.log(SensitiveQueryParams.mask(message))
    }
}
