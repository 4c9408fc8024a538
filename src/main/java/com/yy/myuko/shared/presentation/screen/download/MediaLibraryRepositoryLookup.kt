/*
 * Resolves a MediaLibraryRepository from Koin on every invoke, with the result typed as Any? so
 * callers must cast it.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MediaLibraryRepositoryLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any? {
        // Scope-aware components resolve within their own scope, while any other component uses
        // the root scope.
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // No instance is kept between calls; each invoke repeats the lookup.
        return scope.get(
            clazz = MediaLibraryRepository::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
