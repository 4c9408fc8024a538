package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.flow.Flow

/**
 * 把弹幕子状态机挂进 Active 上下文：进入 Active 时以 Active 内的弹幕子态启动子机，
 * 把弹幕相关的 action 映射为 [DanmakuAction]；子态变化时写回 Active。
 */
public fun <Action : Any> BaseBuilder<EpisodeState.Active, EpisodeState, Action>.startDanmakuStateMachineForActive(
  onDanmakuEffect: (DanmakuEffect) -> Unit,
  loadDanmakuList: suspend (String, AccountSessionSnapshot) -> Result<List<DanmakuUiModel>>,
  persistedSettings: Flow<DanmakuConfig>,
  updateBlockedWordsUseCase: UpdateDanmakuBlockedWordsUseCase,
  blockedAuthorIds: () -> Set<String>,
  foldConfig: Flow<DanmakuFoldConfig>,
  adEpisode: Flow<DanmakuAdEpisode>,
) {
  // The child machine is seeded from snapshot.danmaku, so it resumes from the danmaku sub-state
  // already held by Active instead of a default one. Episode actions not listed map to null in the
  // else branch and never reach the child, so a new DanmakuAction needs its own branch here.
  // LoadEpisodeDanmaku is turned into the tag from episodeTag(episodeName, episodeNum) before it
  // is forwarded. Each child state change replaces only the danmaku field through copy, and every
  // other Active field keeps its value.
  onEnterStartStateMachine(
    mapState = {
      DanmakuStateMachine(
        onEffect = onDanmakuEffect,
        loadDanmakuList = loadDanmakuList,
        persistedSettings = persistedSettings,
        updateBlockedWordsUseCase = updateBlockedWordsUseCase,
        blockedAuthorIds = blockedAuthorIds,
        foldConfig = foldConfig,
        adEpisode = adEpisode,
        initialState = snapshot.danmaku,
      )
    },
    toMachineAction = { action ->
      when (action) {
        is EpisodeAction.ToggleDanmaku -> DanmakuAction.Toggle
        is EpisodeAction.SetDanmakuEnabledByUser -> DanmakuAction.SetEnabledByUser(action.enabled)
        is EpisodeAction.InternalSetDanmakuEnabled -> DanmakuAction.SetEnabled(action.enabled)
        is EpisodeAction.UpdateDanmakuConfig -> DanmakuAction.UpdateConfig(action.config)
        is EpisodeAction.UpdateDanmakuSendColor -> DanmakuAction.UpdateSendColor(action.color)
        is EpisodeAction.UpdateDanmakuSendConfig -> DanmakuAction.UpdateSendConfig(action.config)
        is EpisodeAction.InternalClearDanmakuSendSkin -> DanmakuAction.ClearSendSkin
        is EpisodeAction.InternalSelectDanmakuSendSkin -> DanmakuAction.SelectSendSkin(action.skinId)
        is EpisodeAction.AddDanmakuBlockedWord -> DanmakuAction.AddBlockedWord(action.input)
        is EpisodeAction.RemoveDanmakuBlockedWord -> DanmakuAction.RemoveBlockedWord(action.word)
        is EpisodeAction.RefreshDanmakuBlockedWords -> DanmakuAction.RefreshBlockedWords
        is EpisodeAction.SetDanmakuBlockedWordsEnabled -> DanmakuAction.SetBlockedWordsEnabled(action.enabled)
        is EpisodeAction.SetDanmakuTypeBlocked -> DanmakuAction.SetTypeBlocked(action.type, action.blocked)
        is EpisodeAction.ResetDanmakuSettings -> DanmakuAction.ResetSettings
        is EpisodeAction.InternalDanmakuBlockedAuthorsLoaded -> DanmakuAction.BlockedAuthorsLoaded(action.entries)
        is EpisodeAction.InternalReloadDanmakuAfterUnblock -> DanmakuAction.ReloadForBlockListChange
        is EpisodeAction.LoadEpisodeDanmaku ->
          DanmakuAction.LoadDanmaku(
            EpisodeViewModel.episodeTag(action.episodeKey.episodeName, action.episodeKey.episodeNum),
            action.durationMillis,
          )
        is EpisodeAction.InternalAddSentDanmaku -> DanmakuAction.AddSentDanmaku(action.danmaku)
        is EpisodeAction.UpdateDanmakuDraft -> DanmakuAction.UpdateInputDraft(action.text)
        is EpisodeAction.InternalDanmakuSendStarted -> DanmakuAction.InputSendStarted
        is EpisodeAction.InternalDanmakuSendFinished ->
          DanmakuAction.InputSendFinished(action.content, action.sent)
        is EpisodeAction.InternalAppendDanmakuSegment ->
          DanmakuAction.AppendDanmakuSegment(
            action.episodeTag,
            action.danmaku,
            action.segmentIndex,
            action.accountSession,
            action.playheadSegment,
          )
        is EpisodeAction.InternalDanmakuAccountSessionChanged -> DanmakuAction.AccountSessionChanged(action.accountSession)
        is EpisodeAction.InternalRemoveDanmaku -> DanmakuAction.RemoveDanmaku(action.danmakuId)
        is EpisodeAction.InternalRemoveDanmakuByAuthor -> DanmakuAction.RemoveDanmakuByAuthor(action.authorId)
        is EpisodeAction.InternalDanmakuLikeStarted ->
          DanmakuAction.LikeStarted(action.danmakuId, action.accountId, action.like)
        is EpisodeAction.InternalDanmakuLikeFinished ->
          DanmakuAction.LikeFinished(action.danmakuId, action.accountId, action.succeeded)
        else -> null
      }
    },
    onChanged = { state, machineState ->
      state.mutate { active ->
        active.copy(danmaku = machineState)
      }
    },
  )
}
