/*
 * Resolves StorageManager from Koin only when invoked, so the caller holds a function rather than
 * the manager itself.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.feature.storagemanager.StorageManager

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class StorageManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StorageManager> {
    /**
     * Scoped components look in their own scope and others use the root scope, with the qualifier
     * and parameters passed as given.
     */
    override operator fun invoke(): StorageManager = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(StorageManager::class, qualifier, parameters)
}
