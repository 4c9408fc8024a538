package com.yy.myuko.api.interceptor

/**
 * 全局拦截器配置。
 */
class GlobalInterceptorConfig {
    /**
     * 懒拉取 handler 列表的回调。
     *
     * 默认返回空列表。
     */
    var handlerProvider: () -> List<ApiExceptionHandler> = { emptyList() }

    /** 最大重试次数。 */
    val maxRetries: Int = 3
}
