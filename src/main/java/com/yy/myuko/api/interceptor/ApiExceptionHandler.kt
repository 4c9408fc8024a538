package com.yy.myuko.api.interceptor

import com.yy.myuko.api.response.ApiException

/**
 * 全局接口异常处理器：[GlobalInterceptorPlugin] 依次交给每个处理器，直到有一个不返回 Skip。
 * 调用方以 [SilentApi] 静默 [scope] 时跳过本处理器。
 */
interface ApiExceptionHandler {
    val scope: SilentScope

    suspend fun handle(e: ApiException): HandleResult
}
