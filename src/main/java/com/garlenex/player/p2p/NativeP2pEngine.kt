/*
 * Exposes the native P2P engine through the P2pEngineHandle and P2pChannelHandle interfaces. It
 * keeps no Kotlin state beyond each channel's id. The companion's boot must run first: it checks
 * native availability, calls nativeP2pInit, and builds an engine only when the result code is 0.
 * Engine and channel calls then forward to MaoPlayerNative with the channel id. Each call catches
 * Throwable and returns a fixed fallback, so a native failure shows up as a miss, a no-op, -1 or
 * false.
 */
package com.garlenex.player.p2p

import android.util.Log
import com.garlenex.player.engine.mao.MaoPlayerNative

/**
 * JNI 引擎实现 (仅 native 资产就绪时使用)。每个方法转发到 [MaoPlayerNative]。
 *
 * 所有原生调用都包在 try-catch Throwable 里 (包括 .so 未链接 p2p-engine 时的
 * [UnsatisfiedLinkError]): 失败时返回默认值或静默忽略, **保证 P2P 失败绝不影响播放**。
 */
class NativeP2pEngine private constructor() : P2pEngineHandle {

    override fun openChannel(channelId: String): P2pChannelHandle {
        // 原生打开失败也照样返回句柄; 之后的调用各自兜底。
        try {
            MaoPlayerNative.nativeP2pOpenChannel(channelId)
        } catch (_: Throwable) {
        }
        return NativeChannel(channelId)
    }

    /**
     * This is not an interface override. It is true only when the native call returns exactly 1;
     * any other code, or a thrown error, reads as offline.
     */
    fun isOnline(): Boolean = try {
        MaoPlayerNative.nativeP2pIsOnline() == 1
    } catch (e: Throwable) {
        false
    }

    override fun shutdown() {
        try {
            MaoPlayerNative.nativeP2pShutdown()
        } catch (_: Throwable) {
            // .so 未链 p2p-engine 时 UnsatisfiedLinkError 是预期行为, 静默吞掉。
        }
    }

    /**
     * Holds only the channel id and passes it on every native call, so a handle is just a name for
     * native-side state.
     */
    inner class NativeChannel(private val channelId: String) : P2pChannelHandle {
        override fun get(index: Int): ByteArray? = try {
            MaoPlayerNative.nativeP2pGet(channelId, index)
        } catch (e: Throwable) {
            null // 失败 → 同 MISS (不崩主路径)
        }

        override fun put(index: Int, data: ByteArray) {
            try {
                MaoPlayerNative.nativeP2pPut(channelId, index, data)
            } catch (_: Throwable) {
                // ignore (失败时静默丢弃, 不崩主路径)
            }
        }

        override fun peerCount(): Int = try {
            // Values below -1 are clamped to -1, which is also the failure value. For example, a
            // native -5 is reported as -1.
            MaoPlayerNative.nativeP2pPeerCount(channelId).coerceAtLeast(-1)
        } catch (e: Throwable) {
            -1
        }

        override fun setWant(indices: List<Int>) {
            // best-effort: 失败时静默退化成 no-op, 不影响主播放路径。
            try {
                // Sends the whole list as one call; the byte-range source uses this for a full
                // window and uses want below for single additions.
                MaoPlayerNative.nativeP2pSetWant(channelId, indices.toIntArray())
            } catch (_: Throwable) {
                // ignore
            }
        }

        override fun want(indices: List<Int>) {
            // 增量 want; 失败时静默退化成 no-op。
            try {
                MaoPlayerNative.nativeP2pWant(channelId, indices.toIntArray())
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    companion object {
        private const val TAG = "NativeP2pEngine"

        /**
         * 启动原生 P2P 引擎。返回 null 表示保持 P2P 关闭, 流量纯源站。
         *
         * **本方法永不抛出**: 任何原生调用失败都被捕获并降级为 null。
         */
        fun boot(trackerUrl: String?, cacheDir: String): P2pEngineHandle? {
            if (!MaoPlayerNative.isNativeAvailable()) {
                Log.w(TAG, "native unavailable — P2P stays stub (pure origin)")
                return null
            }
            val rc = try {
                MaoPlayerNative.nativeP2pInit(trackerUrl ?: "", cacheDir)
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "p2p-engine not linked in .so — P2P stays stub: ${e.message}")
                return null
            } catch (e: Throwable) {
                Log.w(TAG, "nativeP2pInit failed — P2P stays stub: ${e.message}")
                return null
            }
            // Any non-zero code, positive or negative, leaves P2P off, just as an exception does.
            if (rc != 0) {
                Log.w(TAG, "nativeP2pInit rc=$rc — P2P stays stub")
                return null
            }
            Log.i(TAG, "P2P runtime booted (tracker=${trackerUrl ?: "<default>"} cache=$cacheDir)")
            return NativeP2pEngine()
        }
    }
}
