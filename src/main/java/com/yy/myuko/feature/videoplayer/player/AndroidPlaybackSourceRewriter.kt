@file:OptIn(markerClass = [UnstableApi::class])

package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import java.util.concurrent.ConcurrentHashMap

/**
 * Rewrites the reads of the playing source: each URL submitted with [submitSourceRewrites] is
 * read from its replacement until [clear].
 */
internal class AndroidPlaybackSourceRewriter : ResolvingDataSource.Resolver {
    private val rewrites = ConcurrentHashMap<String, String>()

    fun submitSourceRewrites(rewrites: Map<String, String>) {
        this.rewrites.putAll(rewrites)
    }

    fun clear() {
        rewrites.clear()
    }

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val target = rewrites[dataSpec.uri.toString()] ?: return dataSpec
        return dataSpec.buildUpon().setUri(Uri.parse(target)).build()
    }
}
