package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.garlenex.player.PlayOption
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.SdkConfig
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.mao.MaoEngine
import com.garlenex.player.engine.mao.MaoPlayerNative
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
public class MyukoGarlenexMediampPlayer : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(),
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

    public class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        public val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    public companion object {
        public val logger: Logger = Logger.withTag("GarlenexPlayer")

        /**
         * Flipped once by compareAndSet so the tail moov network callback is registered at most
         * once per process.
         */
        private val tailMoovMeteredWatch = AtomicBoolean(false)

        // Written by the default-network callback, read from the player side.
        @Volatile
        private var defaultNetworkFast = false

        @Volatile
        private var defaultNetworkKnown = false

        @Volatile
        private var maoNativePrewarmResult: Boolean? = null

        /**
         * Looked up once on first use; null when the SDK has no canForceSoftwareDecode method, and
         * callers must handle that.
         */
        private val canForceSoftwareDecodeCall: ((GarlenexPlayer) -> Boolean)? by lazy {
            runCatching {
                val method = GarlenexPlayer::class.java.getMethod("canForceSoftwareDecode")
                val call: (GarlenexPlayer) -> Boolean = { player -> method.invoke(player) as Boolean }
                call
            }.getOrNull()
        }

        /**
         * Matched by name only, so with several overloads the first one returned by getMethods is
         * taken.
         */
        private val attachP2pRoomMethod: Method? by lazy {
            runCatching {
                GarlenexPlayer::class.java.methods.firstOrNull { it.name == "attachP2pRoom" }
            }.getOrNull()
        }

        /**
         * One worker thread, so submitted attach calls run one at a time in submission order.
         */
        private val attachP2pRoomWorker: ExecutorService by lazy {
            Executors.newSingleThreadExecutor()
        }

        private val forceSoftwareDecodeOptionCall: ((PlayOption.Builder) -> Unit)? by lazy {
            runCatching {
                val method = PlayOption.Builder::class.java.getMethod(
                    "forceSoftwareDecode",
                    Boolean::class.javaPrimitiveType,
                )
                val call: (PlayOption.Builder) -> Unit = { builder -> method.invoke(builder, true) }
                call
            }.getOrNull()
        }

        /**
         * Static native method, hence the null receiver; null when the SDK lacks this signature.
         */
        private val readKernelCachedUrlCall: ((String, String, Long) -> ByteArray?)? by lazy {
            runCatching {
                val method = MaoPlayerNative::class.java.getMethod(
                    "readKernelCachedUrl",
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                )
                val call: (String, String, Long) -> ByteArray? = { url, key, maxBytes ->
                    method.invoke(null, url, key, maxBytes) as ByteArray?
                }
                call
            }.getOrNull()
        }

        private val markSeekReasonCall: ((GarlenexPlayer) -> Unit)? by lazy { seekReasonCall("USER") }

        private val resumeSeekReasonCall: ((GarlenexPlayer) -> Unit)? by lazy { seekReasonCall("RESUME") }

        // Lets the MAO, MEDIA3 and IJK engines through and disables none.
        private fun ensureHostConfigLambda(current: SdkConfig): SdkConfig = current.copy(
            engineFallbackEnabled = false,
            enabledEngines = setOf(EngineType.MAO, EngineType.MEDIA3, EngineType.IJK),
            disabledEngines = emptySet(),
        )

        // Cancels the tail moov prefetch once the default network turns metered or is lost.
        private fun ensureTailMoovMeteredWatch(context: Context) {
            // The flag is set before the manager lookup, so a missing ConnectivityManager or a
            // failed registration is never retried.
            if (!tailMoovMeteredWatch.compareAndSet(false, true)) return
            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            runCatching {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // This runs on every capability change of a metered default network, so
                        // the cancel can be requested many times in a row.
                        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                            cancelPreloadTailMoov("metered")
                        }
                    }

                    override fun onLost(network: Network) {
                        cancelPreloadTailMoov("lost")
                    }
                })
            }.onFailure {
                logger.w { "GarlenexPlayer tail moov network watch failed: ${it::class.simpleName}" }
            }
        }

        private fun isFastTransport(capabilities: NetworkCapabilities): Boolean =
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

        private fun registerDefaultNetworkFastWatch(context: Context) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            runCatching {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // Written before the known flag; a reader that sees defaultNetworkKnown
                        // true through the volatile read also sees this value.
                        defaultNetworkFast = isFastTransport(caps)
                        defaultNetworkKnown = true
                    }

                    // Losing the default network still counts as known, reported as not fast.
                    override fun onLost(network: Network) {
                        defaultNetworkFast = false
                        defaultNetworkKnown = true
                    }
                })
            }.onFailure {
                logger.w { "GarlenexPlayer first frame network watch failed: ${it::class.simpleName}" }
            }
        }

        // Resolves GarlenexPlayer.markNextSeekReason by reflection; null when the SDK has no such
        // method or its reason enum has no constant with this name.
        private fun seekReasonCall(reasonName: String): ((GarlenexPlayer) -> Unit)? = runCatching {
            // first throws when no method matches, and a non-enum parameter gives null
            // enumConstants; runCatching turns both into a null result.
            val method = GarlenexPlayer::class.java.methods.first {
                it.name == "markNextSeekReason" && it.parameterTypes.size == 1
            }
            val reason = method.parameterTypes[0].enumConstants.first { (it as Enum<*>).name == reasonName }
            val call: (GarlenexPlayer) -> Unit = { player -> method.invoke(player, reason) }
            call
        }.getOrNull()

        /** Transport known for the current default network; null until the first callback lands. */
        internal fun defaultNetworkFastOrNull(): Boolean? = if (defaultNetworkKnown) defaultNetworkFast else null

        public fun prewarmDefaultNetworkWatch(context: Context) {
            ensureDefaultNetworkFastWatch(context)
        }

        public fun prewarmMaoCache(context: Context): Boolean =
            MaoCachePrewarm.runOnce(context.applicationContext.cacheDir)

        public fun prewarmMaoNative(): Boolean {
            // Only the first result is kept; a later call returns it without probing again, even
            // if it was false.
            maoNativePrewarmResult?.let { return it }
            val startMs = SystemClock.elapsedRealtime()
            val nativeAvailable = MaoPlayerNative.isNativeAvailable()
            val nativeMs = SystemClock.elapsedRealtime() - startMs
            // An engine class load failure is only logged and does not change the returned value.
            val engineClassLoaded = runCatching {
                Class.forName(MaoEngine::class.java.name, true, MaoEngine::class.java.classLoader)
            }.isSuccess
            // Measured from the same start, so with native 40 ms and 55 ms elapsed in total,
            // engine_ms is 15.
            val engineMs = SystemClock.elapsedRealtime() - startMs - nativeMs
            logger.i {
                "GarlenexPlayer mao_native_prewarm ok=$nativeAvailable ms=$nativeMs engine_class=" +
                    "$engineClassLoaded engine_ms=$engineMs thread=${Thread.currentThread().name}"
            }
            maoNativePrewarmResult = nativeAvailable
            return nativeAvailable
        }

        internal fun syncHostSdkDefaults() {
            // The host config is rewritten only when it differs from the defaults, so repeated
            // calls do nothing.
            if (!GarlenexSdkHostDefaults.matches(ConfigManager.config)) {
                P2pHost.applyHostConfig { config -> GarlenexSdkHostDefaults.applyTo(config) }
                logger.i { "GarlenexPlayer event=host_sdk_defaults applied=1" }
            }
        }

        internal fun syncSoftwareSpeedConfig(enabled: Boolean, algo: String) {
            val config = ConfigManager.config
            // Written only when either field changed, so an unchanged setting causes no config
            // update or log line.
            if (config.softwareSpeed != enabled || config.softwareSpeedAlgo != algo) {
                P2pHost.applyHostConfig { current ->
                    current.copy(softwareSpeed = enabled, softwareSpeedAlgo = algo)
                }
                logger.i { "GarlenexPlayer event=soft_speed_config enabled=${if (enabled) 1 else 0} algo=$algo" }
            }
        }
    }

    public class PreparedSwitchGateway(
        public val url: String,
        public val gateway: GarlenexPlaybackGateway,
        public val atElapsedMs: Long,
    )

    public class EarlyResumeSeek(
        public val targetMs: Long,
        public val generation: Long,
        public val accurate: Boolean,
    ) {
        /**
         * Volatile so a write on one thread is seen by readers on another without locking.
         */
        @Volatile
        public var landed: Boolean = false
    }

    public class HeldErrorOwner(
        public val qualityLabel: String,
        public val firstFrameRendered: Boolean,
    )
}
