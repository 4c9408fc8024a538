/*
 * Carries, in the coroutine context, the set of global handler categories that requests sent in
 * that context should skip.
 */
package com.yy.myuko.api.interceptor

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 可被静默的全局处理类别；[All] 静默全部。 */
enum class SilentScope {
    All,
    Login,
    Challenge,
}

/**
 * 协程上下文元素：在 `withContext(SilentApi(setOf(...)))` 里发出的请求不交给所列类别的处理器。
 */
class SilentApi(val scopes: Set<SilentScope>) : AbstractCoroutineContextElement(SilentApi) {
    /**
     * The companion is the context key, so coroutineContext[SilentApi] finds this element.
     */
    companion object Key : CoroutineContext.Key<SilentApi>

    fun silences(scope: SilentScope): Boolean = SilentScope.All in scopes || scope in scopes
}
