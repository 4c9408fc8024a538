package com.yy.myuko.app

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.yy.myuko.core.platform.logger
import coil3.SingletonImageLoader
import com.yy.myuko.shared.presentation.screen.episode.EpisodeMemoryPressure

/**
 * Like [CoverRetentionTrim], for the image memory the episode screens fill: on a critical trim the
 * shared image loader's memory cache is cleared. Every trim is passed on to the episode pages' players
 * ([EpisodeMemoryPressure]).
 */
object EpisodeMemoryTrim {
    private val log = logger("EpisodeMemoryTrim")

    @Volatile
    private var installed = false

    fun install(application: Application) {
        if (installed) return
        installed = true
        application.registerComponentCallbacks(
            object : ComponentCallbacks2 {
                override fun onTrimMemory(level: Int) {
                    EpisodeMemoryPressure.onTrimMemory(level)
                    if (!CoverRetentionTrim.shouldClear(level)) return
                    runCatching { SingletonImageLoader.get(coil3.PlatformContext.INSTANCE).memoryCache?.clear() }
                    runCatching { log.i { "event=episode_memory_trim level=$level" } }
                }

                override fun onConfigurationChanged(newConfig: Configuration) {}

                @Deprecated("Deprecated in Java")
                override fun onLowMemory() {}
            },
        )
    }
}
