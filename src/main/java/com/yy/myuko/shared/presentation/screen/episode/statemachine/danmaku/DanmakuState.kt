/*
 * Holds the immutable danmaku state for one episode screen. It covers display config, blocking
 * rules, send options, loaded comments, loading progress, likes, folding and ad settings. Three
 * derived values are computed lazily, at most once per instance: the like UI states, the visible
 * list and the fold preview. Because `copy` builds a new instance, each copy gets fresh lazies.
 * The visible list has two readers: `visibleDanmakuListCache` always forces the computation, while
 * `visibleDanmakuListReadyOrNull` stays null until `prepareVisibleForUi` has run on the same
 * instance.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import androidx.compose.ui.graphics.Color

import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendFontSize
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendPosition
import com.yy.myuko.shared.presentation.screen.episode.danmaku.CrossThreadUiValue
import com.yy.myuko.shared.presentation.screen.episode.danmaku.EpisodeDanmakuFeatures
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.local.FoldedDanmakuList
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.local.mergesList
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.local.runStagesFoldPeekOnly
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeKey
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeMark
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeUiState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.computeDanmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.VisibleDanmakuFallback
import com.yy.myuko.shared.presentation.screen.episode.mapper.getDefaultEngineDanmakuConfig
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/**
 * Generated equals and hashCode use only the constructor properties. Two states with the same data
 * are therefore equal even when only one of them has computed its caches or been prepared for the
 * UI.
 */
data class DanmakuState(
    val isEnabled: Boolean = false,
    val persistedApplied: Boolean = false,
    val config: DanmakuConfig = getDefaultEngineDanmakuConfig(),
    val blockedWords: List<String> = emptyList(),
    val blockedWordsEnabled: Boolean = false,
    val sendColor: Color = Color.White,
    val sendPosition: DanmakuSendPosition = DanmakuSendPosition.Scroll,
    val sendFontSize: DanmakuSendFontSize = DanmakuSendFontSize.Medium,
    /** 发送弹幕时使用的皮肤 id，可为 null。 */
    val sendSkinId: String? = null,
    val sendSkinClearSeq: Int = 0,
    val typeBlock: DanmakuTypeBlock = DanmakuTypeBlock(),
    /** 弹幕作者屏蔽列表。 */
    val blockedAuthors: List<BlockedAuthorEntry> = emptyList(),
    val hasLocalBlockedWordsListAuthority: Boolean = false,
    val hasLocalBlockedWordsEnabledAuthority: Boolean = false,
    val blockedWordAddConfirmation: DanmakuBlockedWordAddConfirmation? = null,
    val currentEpisodeTag: String? = null,
    val danmakuList: List<DanmakuUiModel> = emptyList(),
    val loadingState: DanmakuLoadingState = DanmakuLoadingState.Idle,
    val loadRetryAttempt: Int = 0,
    val isPaused: Boolean = false,
    val loadedSegments: Set<Int> = emptySet(),
    val accountSession: AccountSessionSnapshot = AccountSessionSnapshot(),
    val inputDraft: DanmakuInputDraft = DanmakuInputDraft(),
    // 点赞标记。
    val likeMarks: Map<DanmakuLikeKey, DanmakuLikeMark> = emptyMap(),
    // 弹幕折叠配置；[foldPeekForUi] 由 [foldConfig] 与 [danmakuList] 派生。
    val foldConfig: DanmakuFoldConfig = DanmakuFoldConfig.Off,
    // 当前集弹幕广告。
    val adEpisode: DanmakuAdEpisode = DanmakuAdEpisode.Off,
) {
    // 按需计算的点赞 UI 状态；由 lazy 委托持有，不参与 equals/hashCode/toString。
    internal val danmakuLikeUiStatesCache: Map<String, DanmakuLikeUiState> by lazy {
        // Computed on the first read from this instance's fields; every later read returns the
        // same map until a copy replaces the instance.
        computeDanmakuLikeUiStates()
    }

    // 可见弹幕列表，首次读取时计算。
    private val visibleLazy: Lazy<List<DanmakuUiModel>> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { computeVisibleDanmakuList(this) }

    // 调用 [prepareVisibleForUi] 之后为 true。
    private val visibleReadyForUi = CrossThreadUiValue(false)
    /**
     * Reading this forces the computation on the calling thread. It does not set the ready flag
     * and does not record the fallback, so it does not stand in for `prepareVisibleForUi`.
     */
    internal val visibleDanmakuListCache: List<DanmakuUiModel> get() = visibleLazy.value

    /**
     * Returns null until `prepareVisibleForUi` has set the flag, so a caller here never starts the
     * computation itself. Once the flag is true, the lazy is already initialized and this is a
     * cached read.
     */
    internal val visibleDanmakuListReadyOrNull: List<DanmakuUiModel>?
        get() = if (visibleReadyForUi.value) visibleLazy.value else null

    /**
     * The order matters: compute first, then record the fallback, then set the flag. Any reader
     * that sees the flag as true then finds the lazy already holding its value.
     */
    internal fun prepareVisibleForUi(): List<DanmakuUiModel> {
        val value = visibleLazy.value
        // Passes the list under the current episode tag, which may be null.
        VisibleDanmakuFallback.remember(currentEpisodeTag, value)
        visibleReadyForUi.set(true)
        return value
    }

    /**
     * 折叠预览：仅当折叠配置启用且 [danmakuList] 非空时运行折叠阶段；
     * 结果为 [FoldedDanmakuList] 时返回它，否则为空列表。
     */
    internal val foldPeekForUi: List<DanmakuUiModel> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Both conditions must hold. With an empty `danmakuList`, the stages never run and the
        // preview is an empty list.
        if (foldConfig.mergesList && danmakuList.isNotEmpty()) {
            // The safe cast means any result that is not a `FoldedDanmakuList` yields an empty
            // preview rather than the unfolded input.
            runStagesFoldPeekOnly(EpisodeDanmakuFeatures.listStages, this, danmakuList) as? FoldedDanmakuList
                ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * Replaces the generated toString so that large collections print as counts. The visible list
     * shows its size only if it is already initialized, so logging a state never triggers that
     * computation. The ready flag is printed through `plainValue`.
     */
    override fun toString(): String = "DanmakuState(" +
        "isEnabled=$isEnabled" +
        ", persistedApplied=$persistedApplied" +
        ", config=$config" +
        ", blockedWords=${blockedWords.size} 条" +
        ", blockedWordsEnabled=$blockedWordsEnabled" +
        ", sendColor=$sendColor" +
        ", sendPosition=$sendPosition" +
        ", sendFontSize=$sendFontSize" +
        ", sendSkinId=$sendSkinId" +
        ", sendSkinClearSeq=$sendSkinClearSeq" +
        ", typeBlock=$typeBlock" +
        ", blockedAuthors=${blockedAuthors.size} 条" +
        ", hasLocalBlockedWordsListAuthority=$hasLocalBlockedWordsListAuthority" +
        ", hasLocalBlockedWordsEnabledAuthority=$hasLocalBlockedWordsEnabledAuthority" +
        ", blockedWordAddConfirmation=$blockedWordAddConfirmation" +
        ", currentEpisodeTag=$currentEpisodeTag" +
        ", danmakuList=${danmakuList.size} 条" +
        ", loadingState=$loadingState" +
        ", loadRetryAttempt=$loadRetryAttempt" +
        ", isPaused=$isPaused" +
        ", loadedSegments=${loadedSegments.size} 段" +
        ", accountSession=$accountSession" +
        ", inputDraft=$inputDraft" +
        ", likeMarks=${likeMarks.size} 条" +
        ", foldConfig=$foldConfig" +
        ", adEpisode=(switch=${adEpisode.switch}, ads=${adEpisode.ads.size} 条)" +
        ", visibleLazy=" + (if (visibleLazy.isInitialized()) "${visibleLazy.value.size} 条" else "未算") +
        ", visibleReadyForUi=${visibleReadyForUi.plainValue}" +
        ")"
}
