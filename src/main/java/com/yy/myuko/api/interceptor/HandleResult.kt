package com.yy.myuko.api.interceptor

import io.ktor.client.request.HttpRequestBuilder

/** 拦截后是否重试 / 中断 */
sealed interface HandleResult {
    /** 跳过。 */
    data object Skip : HandleResult

    /** 修改请求后重试。 */
    class Retry(
        val modify: (HttpRequestBuilder) -> Unit = {},
    ) : HandleResult

    /** 中断。 */
    data object Abort : HandleResult
}
