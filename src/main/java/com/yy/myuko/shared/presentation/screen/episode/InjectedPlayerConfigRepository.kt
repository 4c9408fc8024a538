/*
 * Wraps a deferred Koin lookup of PlayerConfigRepository in a no-argument function, so resolution
 * happens on every invoke and never at construction.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// 从组件自身作用域解析依赖，组件没有作用域时使用根作用域。
@OptIn(KoinInternalApi::class)
class InjectedPlayerConfigRepository(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    /**
     * Returns Any?, so callers must cast. The root-scope branch reads scopeRegistry, which is why
     * the class opts into KoinInternalApi.
     */
    override fun invoke(): Any? =
        (if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope)
            .get(PlayerConfigRepository::class, qualifier, parameters)
}
