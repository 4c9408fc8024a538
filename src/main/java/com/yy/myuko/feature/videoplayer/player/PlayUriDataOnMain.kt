/*
 * Rebuilds the network data source chain for a URI source and tries to start it. Header-carrying
 * HTTP factories feed failure reporting, then DefaultDataSource, an optional playback cache and
 * HLS key handling. The same chain is rebuilt on demand for soft-decode prewarm. The new source
 * becomes the current cache scope before playOption prepares a session. Slow-start rejection may
 * then abort, watchers attach, and the takeover gate starts playback.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.datasource.DefaultDataSource

import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.prefetch.AndroidVideoCaches
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import com.yy.myuko.feature.videoplayer.prefetch.createPlaybackCacheDataSourceFactory

import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.UriMediaData

internal suspend fun MyukoGarlenexMediampPlayer.playUriDataOnMain(
    headers: Map<String, String>,
    data: MediaData,
    caches: AndroidVideoCaches?,
) {
    data as UriMediaData
    // Bumps the seek generation first, so values captured before this source switch no longer
    // match.
    seekRequestGeneration.incrementAndGet()
    networkDiagnostics.resetSource(operation = PlaybackNetworkOperation.SourceSwitch)
    val httpDataSourceFactory = GarlenexHttpDataSourceFactory(headers)
    val upstreamFactory =
        OpenFailureReportingDataSourceFactory(
            upstreamDataSourceFactory = httpDataSourceFactory,
            transferListener = networkDiagnostics.transferListener,
        )
    val sourceDataSourceFactory =
        DefaultDataSource.Factory(
            context,
            upstreamFactory,
        )
    // 换源：把新源登记为当前缓存 scope 与保活 owner
    val playKey = MediaCacheScopeRegistry.scopeFor(data.uri)
    // Runs before playbackCacheScope.set, so the previous scope is still stored when the leave is
    // noted.
    noteMaoCacheKeepLeave(playKey)
    playbackCacheScope.set(playKey)
    keepSourceUri.set(data.uri)
    MaoCacheKeep.playing(playKey)
    // 源重置：通知音轨联动
    audioTrackController.onSourceChanged()
    // Falls back to the uncached factory when caches is null or the cache factory returns null.
    // The scope is a function reference, so each read sees the current playbackCacheScope.
    val playbackUpstreamFactory =
        caches
            ?.let { loaded ->
                createPlaybackCacheDataSourceFactory(
                    caches = loaded,
                    upstreamDataSourceFactory = sourceDataSourceFactory,
                    cacheScope = playbackCacheScope::get,
                )
            } ?: sourceDataSourceFactory
    val playDataSourceFactory = HlsKeyCompatibleDataSourceFactory(playbackUpstreamFactory)
    // Separate header factories for late key reads and tail moov reads give each its own cancel,
    // independent of httpDataSourceFactory used by the main reads.
    val playHeaderSourceFactory = GarlenexHttpDataSourceFactory(headers)
    val currentHeaderSourceFactory = GarlenexHttpDataSourceFactory(headers)
    // 换源：取消本播放器名下该源的 tail 预取
    TailMoovStore.shared.cancelOwnedBy(this, TailMoov.tailKeyOrNull(data.uri))
    // 软解预热源：按需构造播放数据源工厂与 header 工厂
    softDecodePrewarmSource =
        MyukoGarlenexMediampPlayer.SoftDecodePrewarmSource(data.uri) {
            // Built on demand with its own header factory; returns the prewarm factory paired with
            // that factory's cancel.
            val pwHeaderFactory = GarlenexHttpDataSourceFactory(headers)
            val pwUpstream =
                DefaultDataSource.Factory(
                    context,
                    OpenFailureReportingDataSourceFactory(
                        upstreamDataSourceFactory = pwHeaderFactory,
                        transferListener = networkDiagnostics.transferListener,
                    ),
                )
            // 有缓存时预热也走播放缓存
            val pwPlayback =
                if (caches != null) {
                    createPlaybackCacheDataSourceFactory(
                        caches = caches,
                        upstreamDataSourceFactory = pwUpstream,
                        cacheScope = playbackCacheScope::get,
                    ) ?: pwUpstream
                } else {
                    pwUpstream
                }
            HlsKeyCompatibleDataSourceFactory(pwPlayback) to
                    pwHeaderFactory::cancel
        }
    val prepared =
        playOption(
            upstreamFactory = playDataSourceFactory,
            mediaUri = data.uri,
            data = data,
            cancelUpstreamRead = httpDataSourceFactory::cancel,
            lateKeyFactory = HlsKeyCompatibleDataSourceFactory(DefaultDataSource.Factory(context, playHeaderSourceFactory)),
            cancelLateKeyRead = playHeaderSourceFactory::cancel,
            tailMoovFactory = DefaultDataSource.Factory(context, currentHeaderSourceFactory),
            cancelTailMoovRead = currentHeaderSourceFactory::cancel,
        )
    // When the same-host slow-start check rejects, nothing is watched and playback is not started.
    if (rejectSlowStartSameHost(prepared)) return
    watchSlowBlockRepeat(prepared)
    // 起播前监视清单失效
    watchManifestInvalid(prepared)
    // 经接管门起播
    playTakeoverGate.awaitTakeover(prepared.sessionId) {
        startPreparedPlayback(prepared)
    }
}
