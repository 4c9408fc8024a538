/*
 * Resolves a StorageManager through Koin whenever it is invoked, returning the instance as Any?
 * for the caller to cast.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.feature.storagemanager.StorageManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class StorageManagerLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any? {
        // The component's own scope is used when it has one; otherwise resolution goes through its
        // Koin root scope.
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // The qualifier and parameters are forwarded unchanged.
        return scope.get(
            clazz = StorageManager::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
