/*
 * Defers lookup of the VideoDownloadDao to each invocation, resolving it through Koin with the
 * stored qualifier and parameter factory.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class VideoDownloadDaoProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> VideoDownloadDao {
    override fun invoke(): VideoDownloadDao {
        // Uses the component's own scope when it is a KoinScopeComponent, otherwise the root scope
        // of its Koin instance.
        val scope = component.let { koinComponent ->
            (koinComponent as? KoinScopeComponent)?.scope ?: koinComponent.getKoin().scopeRegistry.rootScope
        }
        return scope.get<VideoDownloadDao>(
            clazz = VideoDownloadDao::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
