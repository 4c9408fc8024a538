package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordsMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel

/**
 * Effects go out through onEffect from inside the reducers, at the moment each change is made.
 */
class DanmakuStateMachine(
    internal val onEffect: (DanmakuEffect) -> Unit,
    private val loadDanmakuList: suspend (String, AccountSessionSnapshot) -> Result<List<DanmakuUiModel>>,
    private val persistedSettings: Flow<DanmakuConfig>,
    private val updateBlockedWordsUseCase: UpdateDanmakuBlockedWordsUseCase,
    internal val blockedAuthorIds: () -> Set<String> = { emptySet() },
    private val foldConfig: Flow<DanmakuFoldConfig> = emptyFlow(),
    private val adEpisode: Flow<DanmakuAdEpisode> = emptyFlow(),
    private val initialState: DanmakuState = DanmakuState(),
    internal val loadRetryBackoffMs: List<Long> = DefaultDanmakuLoadRetryBackoffMs,
) : FlowReduxStateMachineFactory<DanmakuState, DanmakuAction>() {
    // The first persistedSettings emission restores the skin and text color once. Later emissions
    // do not overwrite choices made since then.
    @Volatile
    private var sendSkinRestoredOnce: Boolean = false

    @Volatile
    private var sendStyleRestoredOnce: Boolean = false

    // The skin owner and id, in that order, taken from the first settings emission.
    @Volatile
    private var persistedSkin: Pair<String?, String?> = null to null

    init {
        spec {
            initializeWith { initialState }

            // Every handler sits under one state type, so the collectors and handlers stay active
            // for the machine's whole life.
            inState<DanmakuState> {
                collectWhileInState(persistedSettings) { settings ->
                    mutate {
                        // The persisted skin is only stored here, not applied. It is used only
                        // when an account change finds no signed-in account.
                        if (!sendSkinRestoredOnce) {
                            sendSkinRestoredOnce = true
                            persistedSkin = settings.sendSkinOwnerAccountId to settings.sendSkinId
                        }
                        if (!sendStyleRestoredOnce) {
                            sendStyleRestoredOnce = true
                            copy(sendTextColor = settings.sendTextColor)
                        } else {
                            this
                        }
                    }
                }


                // Each fold emission overwrites both fold fields.
                collectWhileInState(foldConfig) { value ->
                    mutate {
                        copy(
                            foldDisplayMode = value.displayMode,
                            isFoldIncludedInStatistics = value.isFoldIncludedInStatistics,
                        )
                    }
                }

                collectWhileInState(adEpisode) { value ->
                    mutate {
                        // The retry counters reset when the ad episode's tag differs from the
                        // current episode. The ad episode itself is always stored.
                        copy(
                            adEpisode = value,
                            loadRetryAttempt = if (currentEpisodeTag != value.episodeTag) 0 else loadRetryAttempt,
                            nextLoadRetryAtMillis = if (currentEpisodeTag != value.episodeTag) 0 else nextLoadRetryAtMillis,
                        )
                    }
                }

                on<DanmakuAction.Toggle>(ExecutionPolicy.CancelPrevious) {
                    mutate { copy(isEnabledByUser = !isEnabledByUser) }
                }

                on<DanmakuAction.SetEnabledByUser>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate { copy(isEnabledByUser = action.enabled) }
                }

                on<DanmakuAction.SetEnabled>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate { copy(isEnabled = action.enabled) }
                }

                on<DanmakuAction.LoadDanmaku>(ExecutionPolicy.CancelPrevious) { action ->
                    if (action.episodeTag.isNotBlank() && snapshot.currentEpisodeTag != action.episodeTag) {
                        // A new non-blank episode tag resets per-episode data but keeps settings.
                        // Loading stays Idle here and starts only when loadingState becomes
                        // Loading. Segment 0 holds the base danmaku. The O-message flag stays on
                        // only for VIP.
                        mutate {
                            copy(
                                currentEpisodeTag = action.episodeTag,
                                danmakuList = emptyList(),
                                activeDanmakuWindow = emptyList(),
                                loadingState = DanmakuLoadingState.Idle,
                                loadRetryAttempt = 0,
                                nextLoadRetryAtMillis = 0,
                                adEpisode = DanmakuAdEpisode(),
                                playWindowIndex = 0,
                                playTimeMs = 0L,
                                isPaused = false,
                                isSendingDanmaku = false,
                                oMessageSegments = mapOf(0 to action.baseDanmaku),
                                initialOMessageSegmentOffset = 0,
                                isOMessageEnabled = action.isVip && isOMessageEnabled,
                            )
                        }
                    } else {
                        // A blank tag or the same tag leaves the state as it is.
                        mutate { this }
                    }
                }

                // Loads the list while loading is requested; restarts when the episode or account changes.
                condition({ it.loadingState is DanmakuLoadingState.Loading && it.isEnabled }) {
                    // Changing the episode or account cancels the running load and starts again. A
                    // result from the old episode is never written over the new one.
                    untilIdentityChanges({ it.currentEpisodeTag to it.accountSession }) {
                        onEnter {
                            val episodeTag = snapshot.currentEpisodeTag
                            val result = loadDanmakuList(episodeTag, snapshot.accountSession)
                            // A failure sets Error, which starts the retry condition.
                            mutate {
                                result.fold(
                                    onSuccess = { list ->
                                        copy(
                                            danmakuList = list,
                                            loadingState = DanmakuLoadingState.Idle,
                                        )
                                    },
                                    onFailure = { error ->
                                        copy(loadingState = DanmakuLoadingState.Error(error))
                                    },
                                )
                            }
                        }
                    }
                }

                // Retries a failed load while backoff steps remain.
                condition({ state: DanmakuState ->
                    state.loadingState is DanmakuLoadingState.Error &&
                        state.loadRetryAttempt < loadRetryBackoffMs.size
                }) {
                    untilIdentityChanges({ it.currentEpisodeTag to it.accountSession }) {
                        onEnter {
                            // The condition keeps loadRetryAttempt below loadRetryBackoffMs.size,
                            // so this index is in range. With [1000, 2000], the first failure
                            // waits 1000 ms, the second 2000 ms, and the third stays in Error.
                            delay(loadRetryBackoffMs[snapshot.loadRetryAttempt])
                            // Going back to Loading starts the load block again. It runs only
                            // while isEnabled, so a retry can wait there.
                            mutate {
                                copy(
                                    loadingState = DanmakuLoadingState.Loading(attempt = loadRetryAttempt + 1),
                                    loadRetryAttempt = loadRetryAttempt + 1,
                                )
                            }
                        }
                    }
                }

                on<DanmakuAction.UpdateConfig>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate { action.mutate(this) }
                }

                on<DanmakuAction.UpdateSendColor>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        // Both branches test the skin held before this change. A color change
                        // drops a skin whose id starts with "vip_skin_", along with its owner, and
                        // keeps any other skin.
                        copy(
                            sendTextColor = action.color,
                            sendSkinId = if (sendSkinId?.startsWith("vip_skin_") == true) {
                                null
                            } else {
                                sendSkinId
                            },
                            sendSkinOwnerAccountId = if (sendSkinId?.startsWith("vip_skin_") == true) {
                                null
                            } else {
                                sendSkinOwnerAccountId
                            },
                        )
                    }
                }

                on<DanmakuAction.UpdateSendConfig>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        copy(
                            sendPosition = action.position,
                            sendFontSize = action.fontSize,
                            sendTextColor = action.textColor,
                            isSendBorderEnabled = action.isBorderEnabled,
                        )
                    }
                }

                on<DanmakuAction.ClearSendSkin>(ExecutionPolicy.Ordered) {
                    mutate {
                        copy(
                            sendSkinId = null,
                            sendSkinOwnerAccountId = null,
                        )
                    }
                }

                on<DanmakuAction.SelectSendSkin>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        // A null skin clears skin and owner and keeps the current color.
                        if (action.skinId == null) {
                            copy(
                                sendSkinId = null,
                                sendSkinOwnerAccountId = null,
                            )
                        } else {
                            // The skin is set only with a non-blank owner. A null or blank owner
                            // clears both skin and owner but still applies the skin color.
                            val ownerAccountId = action.ownerAccountId
                            copy(
                                sendTextColor = action.skinColor ?: sendTextColor,
                                sendSkinId = ownerAccountId
                                    ?.takeIf { it.isNotBlank() }
                                    ?.let { action.skinId },
                                sendSkinOwnerAccountId = ownerAccountId?.takeIf { it.isNotBlank() },
                            )
                        }
                    }
                }

                on<DanmakuAction.AddBlockedWord>(ExecutionPolicy.CancelPrevious) { action ->
                    updateBlockedWords(
                        this,
                        DanmakuBlockedWordsMutation.Add(
                            word = action.word,
                            maxWords = action.maxWords,
                        ),
                    )
                }

                on<DanmakuAction.RemoveBlockedWord>(ExecutionPolicy.CancelPrevious) { action ->
                    updateBlockedWords(this, DanmakuBlockedWordsMutation.Remove(action.word))
                }

                on<DanmakuAction.ClearBlockedWords>(ExecutionPolicy.CancelPrevious) {
                    mutate {
                        // Clearing an empty list sends no persist effect.
                        if (blockedWords.isEmpty()) {
                            this
                        } else {
                            onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWords(emptyList())))
                            copy(
                                blockedWords = emptyList(),
                                blockedWordsUpdated = true,
                            )
                        }
                    }
                }

                on<DanmakuAction.RefreshBlockedWords>(ExecutionPolicy.CancelPrevious) {
                    // Reads blocked author ids fresh from the provider, not from the last
                    // BlockedAuthorsLoaded.
                    mutate {
                        copy(
                            blockedAuthorsUpdated = true,
                            blockedAuthorIds = this@DanmakuStateMachine.blockedAuthorIds(),
                        )
                    }
                }

                on<DanmakuAction.SetBlockedWordsEnabled>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        // Persisted even when the value does not change.
                        onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWordsEnabled(action.enabled)))
                        copy(isBlockedWordsEnabled = action.enabled)
                    }
                }

                on<DanmakuAction.ResetSettings>(ExecutionPolicy.CancelPrevious) {
                    mutate {
                        onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.ResetSettings))
                        // Fields not listed here return to their DanmakuState defaults, including
                        // send settings, blocked words and types, fold settings, likes and
                        // loadingState.
                        DanmakuState(
                            currentEpisodeTag = currentEpisodeTag,
                            danmakuList = danmakuList,
                            isLoading = isLoading,
                            isEnabled = isEnabled,
                            blockedAuthorsUpdated = blockedAuthorsUpdated,
                            blockedAuthorIds = this@DanmakuStateMachine.blockedAuthorIds(),
                            sentDanmakuList = sentDanmakuList,
                            inputDraft = inputDraft,
                            isSendingDanmaku = isSendingDanmaku,
                            nextLikeSequence = nextLikeSequence,
                            likeRequestVersions = likeRequestVersions,
                            accountSession = accountSession,
                        )
                    }
                }

                on<DanmakuAction.SetTypeBlocked>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        onEffect(
                            DanmakuEffect.PersistMutation(
                                DanmakuConfigMutation.SetTypeBlocked(action.danmakuType, action.blocked),
                            ),
                        )
                        copy(
                            blockedTypes = blockedTypes.toMutableSet().apply {
                                // The copy leaves the previous set untouched. Adding a present
                                // type or removing an absent one changes nothing, but the mutation
                                // is still persisted.
                                if (action.blocked) add(action.danmakuType) else remove(action.danmakuType)
                            },
                        )
                    }
                }

                on<DanmakuAction.BlockedAuthorsLoaded>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        copy(
                            blockedAuthorIds = action.blockedAuthorIds,
                            blockedAuthorsUpdated = true,
                        )
                    }
                }

                on<DanmakuAction.ReloadForBlockListChange>(ExecutionPolicy.CancelPrevious) {
                    mutate { copy(blockedAuthorsUpdated = true) }
                }

                on<DanmakuAction.AddSentDanmaku>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate { copy(sentDanmakuList = sentDanmakuList + action.danmaku) }
                }

                on<DanmakuAction.UpdateInputDraft>(ExecutionPolicy.Ordered) { action ->
                    mutate { copy(inputDraft = action.draft) }
                }

                on<DanmakuAction.InputSendStarted>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        // The visible input becomes the cleaned draft. The raw draft is kept for
                        // the check when the send finishes.
                        copy(
                            isSendingDanmaku = true,
                            inputDraft = action.cleanedDraft,
                            sendingDraft = action.draft,
                            sendRequestVersion = sendRequestVersion + 1,
                        )
                    }
                }

                on<DanmakuAction.InputSendFinished>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        // Arguments of copy read the old state, so sendingDraft here is still the
                        // draft recorded at start. The input is cleared only when a send succeeded
                        // and the current draft equals that recorded draft.
                        copy(
                            isSendingDanmaku = false,
                            sendingDraft = null,
                            inputDraft =
                                if (action.success && inputDraft == sendingDraft) {
                                    ""
                                } else {
                                    inputDraft
                                },
                        )
                    }
                }

                on<DanmakuAction.AppendDanmakuSegment>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        // Segments with an index already present are replaced by the new ones. The
                        // O-message flag can be turned off here but never on.
                        copy(
                            oMessageSegments = oMessageSegments + action.segments,
                            isOMessageEnabled = action.isVip && isOMessageEnabled,
                        )
                    }
                }

                on<DanmakuAction.AccountSessionChanged>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        // An account change rebuilds the state. The episode, settings and blocked
                        // lists carry over. Danmaku lists, likes, drafts, send status and segments
                        // return to defaults. The skin comes from persistSkinId and
                        // persistSkinOwner.
                        DanmakuState(
                            currentEpisodeTag = currentEpisodeTag,
                            isLoading = loadingState is DanmakuLoadingState.Loading,
                            isEnabled = isEnabled,
                            isEnabledByUser = isEnabledByUser,
                            blockedTypes = blockedTypes,
                            blockedAuthorIds = this@DanmakuStateMachine.blockedAuthorIds(),
                            sendPosition = sendPosition,
                            sendFontSize = sendFontSize,
                            sendTextColor = sendTextColor,
                            sendSkinId = persistSkinId(action.account, sendSkinId),
                            sendSkinOwnerAccountId = persistSkinOwner(action.account, sendSkinId),
                            blockedWords = blockedWords,
                            isBlockedWordsEnabled = isBlockedWordsEnabled,
                            foldDisplayMode = foldDisplayMode,
                            isFoldIncludedInStatistics = isFoldIncludedInStatistics,
                            showSettings = showSettings,
                            showInput = showInput,
                            adEpisode = adEpisode,
                            accountSession = action.account,
                        )
                    }
                }

                on<DanmakuAction.RemoveDanmaku>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        // Like data for a removed danmaku goes with it, so stale entries do not
                        // outlive it.
                        copy(
                            danmakuList = danmakuList.filter { it.id != action.danmakuId },
                            sentDanmakuList = sentDanmakuList.filter { it.id != action.danmakuId },
                            likedDanmakuIds = likedDanmakuIds - action.danmakuId,
                            pendingLikeDanmakuIds = pendingLikeDanmakuIds - action.danmakuId,
                            likeRequestVersions = likeRequestVersions - action.danmakuId,
                            rejectedLikeSequences = rejectedLikeSequences - action.danmakuId,
                        )
                    }
                }

                on<DanmakuAction.RemoveDanmakuByAuthor>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate {
                        // Ids are gathered from both lists first, so one author's danmaku and
                        // their like data go from both lists.
                        val removedIds = (danmakuList + sentDanmakuList)
                            .asSequence()
                            .filter { danmaku -> danmaku.memberId == action.authorId }
                            .map { danmaku -> danmaku.id }
                            .toSet()

                        copy(
                            danmakuList = danmakuList.filter { danmaku -> danmaku.id !in removedIds },
                            sentDanmakuList = sentDanmakuList.filter { danmaku -> danmaku.id !in removedIds },
                            likedDanmakuIds = likedDanmakuIds - removedIds,
                            pendingLikeDanmakuIds = pendingLikeDanmakuIds - removedIds,
                            likeRequestVersions = likeRequestVersions - removedIds,
                            rejectedLikeSequences = rejectedLikeSequences - removedIds,
                        )
                    }
                }

                on<DanmakuAction.LikeStarted>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        // LikeStarted clears any earlier rejection so this new request is not
                        // blocked by it, and records the session so a response from another
                        // session is not applied.
                        copy(
                            pendingLikeDanmakuIds = pendingLikeDanmakuIds + action.danmakuId,
                            nextLikeSequence = nextLikeSequence + 1,
                            likeRequestVersions = likeRequestVersions + (action.danmakuId to action.accountSession),
                            rejectedLikeSequences = rejectedLikeSequences - action.danmakuId,
                        )
                    }
                }

                on<DanmakuAction.LikeFinished>(ExecutionPolicy.Ordered) { action ->
                    mutate {
                        // A response applies only if it succeeded, belongs to the latest
                        // LikeStarted for this danmaku (same account session), and is not older
                        // than the highest sequence already rejected. For example, with 5
                        // rejected, a successful response carrying sequence 4 is not applied.
                        val latestSequence = rejectedLikeSequences[action.danmakuId] ?: 0L
                        val canApply = action.success &&
                            action.requestVersion == likeRequestVersions[action.danmakuId] &&
                            action.requestSequence >= latestSequence
                        // A failure of the current request removes a like that was shown, so the
                        // local state goes back to not liked.
                        val shouldClearLike = !action.success &&
                            action.requestVersion == likeRequestVersions[action.danmakuId] &&
                            likedDanmakuIds.contains(action.danmakuId)
                        copy(
                            pendingLikeDanmakuIds = pendingLikeDanmakuIds - action.danmakuId,
                            likeRequestVersions = likeRequestVersions - action.danmakuId,
                            likedDanmakuIds = when {
                                // Any response that is not applied also removes the like, whatever
                                // action.liked says.
                                !canApply || shouldClearLike -> likedDanmakuIds - action.danmakuId
                                action.liked -> likedDanmakuIds + action.danmakuId
                                else -> likedDanmakuIds - action.danmakuId
                            },
                            likeCounts = if (canApply && action.likeCount != null) {
                                likeCounts + (action.danmakuId to action.likeCount)
                            } else {
                                if (shouldClearLike) {
                                    // Undoes the local increment, floored at zero: 3 becomes 2,
                                    // and a missing or 0 count stays 0.
                                    val currentCount = likeCounts[action.danmakuId] ?: 0
                                    likeCounts + (action.danmakuId to (currentCount - 1).coerceAtLeast(0))
                                } else {
                                    likeCounts
                                }
                            },
                            rejectedLikeSequences = if (!canApply) {
                                rejectedLikeSequences +
                                    (action.danmakuId to maxOf(latestSequence, action.requestSequence))
                            } else {
                                rejectedLikeSequences
                            },
                        )
                    }
                }

                on<DanmakuAction.SetPaused>(ExecutionPolicy.CancelPrevious) { action ->
                    mutate { copy(isPaused = action.paused) }
                }

                on<DanmakuAction.ClearDanmaku>(ExecutionPolicy.CancelPrevious) {
                    mutate {
                        copy(
                            danmakuList = emptyList(),
                            sentDanmakuList = emptyList(),
                            likedDanmakuIds = emptySet(),
                            likeCounts = emptyMap(),
                            pendingLikeDanmakuIds = emptySet(),
                            likeRequestVersions = emptyMap(),
                            loadingState = DanmakuLoadingState.Idle,
                            loadRetryAttempt = 0,
                            nextLoadRetryAtMillis = 0,
                            adEpisode = DanmakuAdEpisode(),
                            rejectedLikeSequences = emptyMap(),
                        )
                    }
                }
            }
        }
    }

    // A signed-in account keeps the given skin; otherwise the persisted skin is used.
    private fun persistSkinId(account: AccountSessionSnapshot, skinId: String?): String? =
        if (account.isLoggedIn && account.accountId.isNotBlank()) skinId else persistedSkin.second

    // A signed-in account owns the skin only when one is set; otherwise the persisted owner is used.
    private fun persistSkinOwner(account: AccountSessionSnapshot, skinId: String?): String? =
        if (account.isLoggedIn && account.accountId.isNotBlank()) {
            // A signed-in account becomes the owner only when a skin is set.
            if (skinId != null) account.accountId else null
        } else {
            persistedSkin.first
        }

    // A use-case error shows an error effect and keeps the state. A result equal to the current
    // list emits nothing and persists nothing.
    private fun updateBlockedWords(
        state: ChangeableState<DanmakuState>,
        mutation: DanmakuBlockedWordsMutation,
    ): ChangedState<DanmakuState> =
        state.mutate {
            updateBlockedWordsUseCase(
                currentBlockedWords = blockedWords,
                mutation = mutation,
            ).fold(
                ifLeft = { error ->
                    onEffect(DanmakuEffect.ShowBlockedWordsError(error))
                    this
                },
                ifRight = { update ->
                    if (update.blockedWords == blockedWords) {
                        this
                    } else {
                        // The added-word effect is sent before the persist effect.
                        update.addedWord?.let { onEffect(DanmakuEffect.ShowBlockedWordAdded(it)) }
                        onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWords(update.blockedWords)))
                        // Each added word gets a new version, even the same word twice (none gives
                        // 1, then 2). When nothing was added, such as on a removal, the earlier
                        // confirmation is kept.
                        copy(
                            blockedWords = update.blockedWords,
                            blockedWordsUpdated = true,
                            blockedWordAddConfirmation = update.addedWord?.let { addedWord ->
                                DanmakuBlockedWordAddConfirmation(
                                    version = (blockedWordAddConfirmation?.version ?: 0L) + 1L,
                                    word = addedWord,
                                )
                            } ?: blockedWordAddConfirmation,
                        )
                    }
                },
            )
        }
}

/**
 * Internal visibility lets other files in this module log under the same "DanmakuStateMachine"
 * tag.
 */
internal val segmentCapLog = logger("DanmakuStateMachine")

/** 载入重试退避默认序列。 */
internal val DefaultDanmakuLoadRetryBackoffMs: List<Long> = listOf(5_000L, 15_000L, 45_000L)

/** 仅当 skinId 属于当前已登录账号时才保留。 */
public fun AccountSessionSnapshot.ownedSkinId(ownerAccountId: String?, skinId: String?): String? =
  skinId?.takeIf {
    // A null ownerAccountId never matches, because accountId must be non-blank. The blank check
    // stops an empty owner id from matching an empty session id. If any condition fails, a
    // non-null skinId still comes back as null.
    isLoggedIn &&
      accountId.isNotBlank() &&
      ownerAccountId == accountId
  }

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
        onDanmakuEffect = onDanmakuEffect,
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
