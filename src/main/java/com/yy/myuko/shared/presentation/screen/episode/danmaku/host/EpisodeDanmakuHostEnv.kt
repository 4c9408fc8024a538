package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import android.content.res.Resources
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost

/** 集详情页弹幕宿主的环境量。 */
object EpisodeDanmakuHostEnv {
    /** [DanmakuConfig] 弹幕字号（sp）按当前屏幕折算成的像素。 */
    fun fontPx(config: DanmakuConfig): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            config.style.fontSize.value,
            Resources.getSystem().displayMetrics,
        )

    private val durations = LinkedHashMap<DanmakuRenderHost, () -> Long>()

    /** Registers how [host] reads the episode's duration; the latest registration of a host wins. */
    @Synchronized
    fun register(host: DanmakuRenderHost, episodeDurationMs: () -> Long) {
        durations[host] = episodeDurationMs
    }

    /** Drops [host]'s registration, unless a newer one replaced [episodeDurationMs] meanwhile. */
    @Synchronized
    fun release(host: DanmakuRenderHost, episodeDurationMs: () -> Long) {
        if (durations[host] === episodeDurationMs) durations.remove(host)
    }

    /** The episode's duration as [host] sees it now, in ms; 0 while unknown or unregistered. */
    fun episodeDurationMs(host: DanmakuRenderHost): Long {
        val read = synchronized(this) { durations[host] } ?: return 0L
        return read()
    }
}

/** Registers [state]'s episode duration in [EpisodeDanmakuHostEnv] while in composition. */
@Composable
fun RegisterEpisodeDanmakuHostEnv(
    state: DanmakuRenderHost,
    episodeDurationMs: () -> Long,
) {
    DisposableEffect(state, episodeDurationMs) {
        EpisodeDanmakuHostEnv.register(state, episodeDurationMs)
        onDispose { EpisodeDanmakuHostEnv.release(state, episodeDurationMs) }
    }
}
