/*
 * Hands out VideoDownloadManager through a no-argument function that looks it up in Koin at call
 * time.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.VideoDownloadManager

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class VideoDownloadManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<VideoDownloadManager> {
    override operator fun invoke(): VideoDownloadManager = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        // This branch runs when the component is not a KoinScopeComponent, and the lookup then
        // goes to the root scope of its Koin instance.
        component.getKoin().scopeRegistry.rootScope
    }).get(VideoDownloadManager::class, qualifier, parameters)
}
