package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.business.skins.api.SkinsManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [SkinsManager] from the component's own scope, or from the root scope when the
 * component has none.
 */
class SkinStoreSkinsManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SkinsManager {
    /**
     * The scope is resolved on every call and nothing is cached. The qualifier and the parameters
     * are passed through as given, and either may be null.
     */
    override fun invoke(): SkinsManager =
        when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }.get<SkinsManager>(qualifier, parameters)
}
