/*
 * Holds the base danmaku config, the emote switch and the playback speed as Compose state. From
 * these it derives the effective config and the emote set to send. `effectiveConfig` recomputes
 * whenever any of these inputs changes. `renderPlaybackSpeed` mirrors the speed as a plain
 * volatile field for readers that do not use snapshot state.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet
import com.yy.myuko.shared.presentation.screen.episode.danmaku.emote.DanmakuEmoteSwitch
import com.yy.myuko.shared.presentation.screen.episode.mapper.getDefaultEngineDanmakuConfig
import kotlin.jvm.Volatile

/** 持有基础配置、emote 开关与播放速度，对外暴露有效配置与按开关决定的 sendEmoteSet。 */
class DanmakuPlaybackConfigCoordinator(
    initialConfig: DanmakuConfig = getDefaultEngineDanmakuConfig(),
) {
    private var baseConfig by mutableStateOf(initialConfig)
    private var playbackSpeed by mutableFloatStateOf(1.0f)

    /**
     * Readers on other threads see the latest write without going through Compose snapshots.
     */
    @Volatile // 跨线程可见
    var renderPlaybackSpeed: Float = 1.0f
        private set
    var emoteSwitch by mutableStateOf(DanmakuEmoteSwitch.Fallback)
        private set

    val effectiveConfig: State<DanmakuConfig> = derivedStateOf {
        // Example: a base speed of 1.2 at playback speed 1.5 gives a speed of 1.8, with
        // `playbackSpeed` 1.5 and `render` taken from the switch.
        baseConfig.copy(
            speed = baseConfig.speed * playbackSpeed,
            render = emoteSwitch.render,
            playbackSpeed = playbackSpeed,
        )
    }

    /**
     * Each call creates a new derived state. The emote set is captured as fixed, and only
     * `emoteSwitch.send` is observed; when it is false, the state yields null.
     */
    fun sendEmoteSetState(emoteSet: DanmakuEmoteSet): State<DanmakuEmoteSet?> = derivedStateOf {
        emoteSet.takeIf { emoteSwitch.send }
    }

    fun updateBaseConfig(config: DanmakuConfig) {
        baseConfig = config
    }

    fun updateEmoteSwitch(switch: DanmakuEmoteSwitch) {
        emoteSwitch = switch
    }

    /**
     * Both fields are written so that snapshot readers and thread readers get the same speed. The
     * two writes are separate steps, not one atomic update.
     */
    fun updatePlaybackSpeed(renderPlaybackSpeed: Float) {
        playbackSpeed = renderPlaybackSpeed
        this.renderPlaybackSpeed = renderPlaybackSpeed
    }
}
