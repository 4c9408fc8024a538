/*
 * Resolves a VideoDownloadManager from Koin on each invoke and hands it back untyped, so callers
 * cast the result themselves.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.VideoDownloadManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class VideoDownloadManagerLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any? {
        // A KoinScopeComponent supplies its own scope, and any other KoinComponent uses the root
        // scope.
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // The resolution runs at call time, not at construction.
        return scope.get(
            clazz = VideoDownloadManager::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
