package com.yy.myuko.component.ktor.addressing.rdic

import java.io.IOException

/** RDIC 传输失败；[written] 为请求是否已写出（写出后服务端可能已执行）。 */
open class RdicTransportException(
    message: String,
    val written: Boolean,
) : IOException(message)

/** RDIC 调用超时；未写出即超时时 [written] 为 false。 */
class RdicTimeoutException(
    message: String,
    written: Boolean = true,
) : RdicTransportException(message, written)
