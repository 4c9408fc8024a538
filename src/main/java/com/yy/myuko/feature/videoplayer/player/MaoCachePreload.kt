/*
 * Maps the tail-prefetch phase onto the player's cache-preload switch, true only for Preload, by
 * calling setCachePreload through reflection. apply passes the lazily resolved call to applyWith.
 * applyWith holds the logic and takes the call as a parameter, so it can run without the player
 * class. When the method is missing, the first miss is logged and later calls just return false.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.compose.runtime.internal.StabilityInferred
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.core.platform.logger
import com.garlenex.player.GarlenexPlayer

/**
 * 内核 cache_preload 标志的兼容包装：预下载=true / 其余=false。
 *
 * 用反射调 GarlenexPlayer.setCachePreload(Z)：缺方法是**预期状态**，不是崩溃条件。
 * 有方法就转发，没方法就记一次日志后静默 no-op。反射查找只做一次并缓存。
 */
@StabilityInferred(parameters = 0)
object MaoCachePreload {
    private val log = logger("MaoCachePreload")

    /** 缺方法的日志只记一次。 */
    @Volatile private var missingLogged = false

    /**
     * Any Throwable during lookup gives null. The lazy result, null included, is cached, so the
     * lookup never retries.
     */
    private val setCachePreloadCall: ((GarlenexPlayer, Boolean) -> Unit)? by lazy {
        // 方法不存在则 NoSuchMethodException → 落到 null（预期降级路径）。
        try {
            val m = GarlenexPlayer::class.java.getMethod("setCachePreload", Boolean::class.javaPrimitiveType)
            // The Boolean is boxed for invoke. An exception thrown by the target arrives wrapped
            // and is caught by runCatching in applyWith.
            val call: (GarlenexPlayer, Boolean) -> Unit = { player, on -> m.invoke(player, on) }
            call
        } catch (t: Throwable) {
            null
        }
    }

    fun apply(player: GarlenexPlayer, phase: TailPrefetchPhase): Boolean =
        applyWith(setCachePreloadCall, player, phase)

    /** 可测核心（反射仅包装一层，回归只测这里）*/
    internal fun <P> applyWith(
        call: ((P, Boolean) -> Unit)?,
        player: P,
        phase: TailPrefetchPhase,
    ): Boolean {
        if (call == null) {
            // The check and the set are not atomic, so racing threads can each log once.
            if (!missingLogged) {
                missingLogged = true
                log.i { "cache_preload unsupported (old aar) phase=$phase" }
            }
            return false
        }
        // Returns true only if the call finished without throwing. Failures are logged at warn
        // level every time.
        return runCatching { call(player, preloadOf(phase)) }
            .onFailure { log.w { "cache_preload failed phase=$phase: ${it.message}" } }
            .isSuccess
    }

    /** true=预下载(Preload) / false=其余阶段 */
    fun preloadOf(phase: TailPrefetchPhase): Boolean = phase == TailPrefetchPhase.Preload
}
