/*
 * Wraps a deferred Koin lookup of an Android Context in a no-argument function, so resolution runs
 * on each invoke rather than at construction.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.content.Context
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// 从组件自身作用域解析依赖，组件没有作用域时使用根作用域。
@OptIn(KoinInternalApi::class)
class InjectedContext(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    /**
     * Returns Any?, so callers cast the result. Reading scopeRegistry for the root scope is why
     * the class opts into KoinInternalApi.
     */
    override fun invoke(): Any? =
        (if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope)
            .get(Context::class, qualifier, parameters)
}
