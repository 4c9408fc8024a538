/*
 * Builds the audio-track menu and remembers the user's manual choice per source key, reading and
 * switching engine tracks through the injected lambdas. onFirstFrame rebuilds the menu and, when
 * the stored key matches the new source key, reapplies the remembered index through doSelect.
 * selectAudioTrack checks the index against the published menu, switches tracks, then stores the
 * choice under the key from the latest onFirstFrame. onSourceChanged only empties the menu, while
 * release also clears the memory.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.garlenex.player.engine.mao.MaoEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 音轨「记忆 + reapply」控制器。
 *
 * 以 [current] 读当前活动音轨：用户手动选中后记下它及所属集 key；同一集再次
 * [onFirstFrame] 时若活动音轨 != 记忆音轨就 reapply。列表 [menu] 在首帧与用户显式选择时刷新。
 *
 * [tracks] / [current] / [select] 是对引擎 API 的 lambda 封装。
 */
internal class AudioTrackController(
    private val tracks: () -> List<MaoEngine.TrackInfo>,
    private val current: () -> Int,
    private val select: (Long) -> Unit,
    private val tag: String,
) {
    companion object {
        /** 音轨记忆键：`videoId\u0000episode`。空段返回 null。 */
        fun episodeKey(scope: MediaCacheScope?): String? {
            // A null scope, or a blank videoId or episode, becomes an empty string here, so the
            // check below returns null instead of a partial key.
            val videoId = scope?.videoId?.trim().orEmpty()
            val episode = scope?.episode?.trim().orEmpty()
            if (videoId.isEmpty() || episode.isEmpty()) return null
            // A null key never equals chosenKey in onFirstFrame, so no memory survives on such a
            // source.
            return "$videoId\u0000$episode"
        }
    }

    private val menuState = MutableStateFlow(AudioTrackMenu.EMPTY)

    /** 当前音轨菜单。 */
    val menu: StateFlow<AudioTrackMenu> get() = menuState

    /** 用户最后一次选中并经引擎确认的音轨 index；null 表示本集未手动选过。 */
    private var chosenIndex: Int? = null

    /** [chosenIndex] 归属的集 key。换集 [onFirstFrame] 据此判定跟不跟记忆。 */
    private var chosenKey: String? = null

    /** 当前源 key；[selectAudioTrack] 写记忆时记下它。 */
    private var sourceKey: String? = null

    /** 引擎 select 包一层 runCatching + log：失败不抛，写日志。 */
    private fun doSelect(index: Long, reason: String, from: Int?): Boolean {
        // Engine exceptions are captured, so a failed switch returns false and callers leave
        // memory and menu unchanged.
        val result = runCatching { select(index) }
        result.exceptionOrNull()?.let { e ->
            MyukoGarlenexMediampPlayer.logger.w {
                "GarlenexPlayer event=audio_track_select_failed player=$tag err=${e::class.simpleName}"
            }
        }
        val ok = result.isSuccess
        // A missing previous index is logged as -1.
        val fromText = (from ?: -1).toString()
        MyukoGarlenexMediampPlayer.logger.i {
            "GarlenexPlayer event=audio_track_select player=$tag reason=$reason from=$fromText to=$index ok=$ok"
        }
        return ok
    }

    /**
     * 换源/换集时清空音轨列表，避免沿用上一源的音轨。
     */
    fun onSourceChanged() {
        menuState.value = AudioTrackMenu.EMPTY
    }

    /**
     * 首帧就绪时刷新音轨菜单。
     *
     * - 过滤音轨：只保留 type==1（音频）且 channels>0 的轨；
     * - 取当前活动 index：以 [current] 为准，无效时依次回退 selected → isDefault → 首条；
     * - 判记忆：[sourceKey] 与 [chosenKey] 不同则丢弃记忆；记忆仍在、至少 2 条音轨、
     *   记忆 index 在列表中且不同于活动 index 时才 reapply；
     * - 写 menu：reapply 成功回显记忆 index，否则回显活动 index；均无有效 index 就回显 null。
     */
    fun onFirstFrame(sourceKey: String?) {
        // Only an equal, non-null key keeps the memory: with chosenKey "A", sourceKey "A" keeps
        // it, while "B" or null clears both fields.
        if (sourceKey == null || sourceKey != chosenKey) {
            // 换集：旧记忆已不属于这一集——丢掉，避免串到新集。
            chosenKey = null
            chosenIndex = null
        }
        this.sourceKey = sourceKey

        // A throwing engine is treated like an empty list, which produces an empty menu with a
        // null selection.
        val active = runCatching { tracks() }.getOrElse { emptyList() }
        // 首帧若拉不到音轨就直接空掉。
        val audioTracks = active.filter { it.type == 1 && it.channels > 0 }
        val options = audioTracks.map { AudioTrackOption(index = it.index, language = it.language) }

        // 活动 index 只认「∈ 本集音轨列表」——防越界 index。
        val traw = runCatching { current() }.getOrDefault(-1)
        // Example: options 1 and 2 with current() returning 0, or throwing and giving -1, are
        // invalid, so the fallback chain below decides.
        val curValid = traw >= 0 && options.isNotEmpty() && options.any { it.index == traw }
        var snapshot: Int? = if (curValid) traw else null
        if (snapshot == null) {
            // 引擎活动 index 无效 → 依次回退 selected → isDefault → 首条。
            snapshot = audioTracks.firstOrNull { it.selected }?.index
                ?: audioTracks.firstOrNull { it.isDefault }?.index
                ?: options.firstOrNull()?.index
        }
        val remembered = chosenIndex
        // 单轨不管记忆：无切换需求，免无意义 select。
        if (remembered != null && options.size >= 2 && remembered != snapshot && options.isNotEmpty()
            && options.any { it.index == remembered }
        ) {
            // Example: remembered 2, snapshot 1, options 1 and 2 lead to select(2), and the menu
            // shows 2 on success or keeps 1 on failure.
            if (doSelect(remembered.toLong(), reason = "reapply", from = snapshot)) {
                snapshot = remembered
            }
        }

        menuState.value = AudioTrackMenu(options = options, selectedIndex = snapshot)
        // Track lists are logged only when there is a real choice.
        if (options.size >= 2) {
            val activeDesc = audioTracks.joinToString(prefix = "[", postfix = "]", separator = ",") { track ->
                val lang = track.language.ifEmpty { "-" }
                "${track.index}:$lang"
            }
            MyukoGarlenexMediampPlayer.logger.i {
                "GarlenexPlayer event=audio_tracks player=$tag cur=$traw selected=${snapshot ?: -1} remembered=${remembered ?: -1} tracks=$activeDesc"
            }
        }
    }

    /** 选音轨；非法（不在列表 / 相同）早返，不调 select。 */
    fun selectAudioTrack(index: Int) {
        val snapshot = menuState.value
        // Checks use the published menu, so after onSourceChanged or release every call returns
        // here without touching the engine.
        if (snapshot.options.isEmpty()) return
        if (snapshot.options.none { it.index == index }) return
        if (snapshot.selectedIndex == index) return
        if (!doSelect(index.toLong(), reason = "user", from = snapshot.selectedIndex)) return
        // Memory is written only after the engine accepts the switch.
        chosenKey = sourceKey
        chosenIndex = index
        menuState.value = snapshot.copy(selectedIndex = index)
    }

    /** release 时统一清空状态。 */
    fun release() {
        sourceKey = null
        chosenKey = null
        chosenIndex = null
        menuState.value = AudioTrackMenu.EMPTY
    }
}
