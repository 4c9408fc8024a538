package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.FileDataSource
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import java.io.File
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val context: Context,
    internal val networkDiagnostics: ExoPlayerNetworkDiagnostics,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(),
    PlayerAudioTrackAware,
    PlayerErrorKindAware,
    PlayerErrorDetailsAware,
    PlayerStaleRequestErrorAware,
    PlayerLoadFailureAware,
    PlaybackSourceRewriter,
    PlayerCredentialRefreshAware,
    PlayerSeamlessQualitySwitchAware,
    SingleStartupRoundAware,
    SlowBlockRepeatAware,
    TailPrefetchPhaseAware,
    SeekConfirmationPlayer,
    SoftwareDecodeFallbackPlayer,
    StartupSpeedHoldPlayer,
    SoftwareDecodeSwitchAware,
    SegmentStallAware {
    // Bumped on every source switch so that pending seek requests of the previous source become stale.
    private val seekRequestGeneration: AtomicLong = atomic(0L)

    private val playTakeoverGate = GarlenexPlayTakeoverGate()

    /**
     * Internal MediaData type for [MyukoGarlenexMediampPlayer].
     *
     * Carries the media data together with a suspending play callback.
     */
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    suspend fun playLocal(file: File, mediaCrypto: MediaCrypto?, isHls: Boolean) {
        // Awaited before switching to the main thread, so this wait runs in the caller's context
        // rather than on Main.
        MaoCachePrewarm.awaitReady(context.cacheDir)
        withContext(Dispatchers.Main.immediate) {
            // Bumped before the new source is built, so a seek issued during this setup already
            // belongs to the new generation.
            seekRequestGeneration.incrementAndGet()
            networkDiagnostics.resetSource(PlaybackNetworkOperation.SourceSwitch)
            val baseFactory: DataSource.Factory = if (mediaCrypto != null) {
                DataSource.Factory { EncryptedDataSource(mediaCrypto) }
            } else {
                DataSource.Factory { FileDataSource() }
            }
            // Encrypted files are played through a virtual URI that is mapped back onto the decrypting source.
            val url: String
            val factory: DataSource.Factory
            if (mediaCrypto != null) {
                url = GarlenexVirtualUri.wrap(Uri.fromFile(file).toString(), isHls)
                // Each created source wraps a fresh decrypting source, so the virtual URI is
                // resolved back to the encrypted file.
                factory = DataSource.Factory { VirtualUriMappingDataSource(baseFactory.createDataSource()) }
            } else {
                url = Uri.fromFile(file).toString()
                factory = baseFactory
            }
            val option = playOption(factory, url)
            // Playback starts only once the gate lets this session id take over.
            playTakeoverGate.awaitTakeover(option.sessionId) { startPreparedPlayback(option) }
        }
    }

    override suspend fun prepareSeamlessSwitchTimeline(mediaUrl: String): List<Double>? {
        val gateway = withContext(Dispatchers.Main.immediate) {
            obtainPreparedSwitchGateway(mediaUrl)
        } ?: return null
        // The timeline load runs on IO in the background scope; await suspends the caller until it
        // finishes.
        val load = backgroundScope.async(Dispatchers.IO) {
            loadTimelineThroughGateway(gateway)
        }
        return load.await()
    }
}
