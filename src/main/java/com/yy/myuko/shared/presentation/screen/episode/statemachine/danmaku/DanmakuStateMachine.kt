/*
 * Builds the FlowRedux state machine that holds a single DanmakuState for an episode screen and
 * changes it in response to three settings flows and a set of DanmakuAction types. Every action is
 * registered with the Ordered execution policy. Most handlers are separate reducer or handler
 * classes that receive this machine for its callbacks and shared fields. Side effects such as
 * persisting a config mutation or showing an error are not returned; they are pushed out through
 * the onEffect callback, often from inside a mutate block. Loading is driven by state rather than
 * by calls: setting loadingState to Loading or Error while the conditions below hold starts a load
 * or a retry.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.ui.foundation.util.toHexString
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordsMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuSegmentPlan
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import com.yy.myuko.core.platform.logger

/**
 * loadDanmakuList reports failure through Result rather than by throwing, and the size of
 * loadRetryBackoffMs caps how many retries follow a failed load (three with the default). The
 * foldConfig and adEpisode defaults are empty flows, so without them nothing is ever applied from
 * those sources.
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
    // The first persisted config restores the send position and skin once. Later emissions do not
    // overwrite choices made since then.
    @Volatile
    internal var sendSkinRestoredOnce: Boolean = false

    // Volatile because settings collectors and action handlers can run on different coroutines,
    // and each must see the other's writes to these flags.
    @Volatile
    internal var sendStyleRestoredOnce: Boolean = false

    // The skin owner and id, in that order, taken from the latest settings emission.
    @Volatile
    internal var persistedSkin: Pair<String?, String?> = null to null

    // The spec is declared during construction, so every constructor argument must already be set
    // before any state is produced.
    init {
        spec {
            // The supplied state is used exactly as given; only the default argument creates a
            // fresh DanmakuState.
            initializeWith { initialState }

            // DanmakuState is the state type itself, so this block matches every state, and its
            // collectors and handlers stay active for the whole life of the machine.
            inState<DanmakuState> {
                // Every settings emission reaches handleConfigChange, which together with the
                // one-shot flags above decides what gets restored.
                collectWhileInState(persistedSettings) { settings -> handleConfigChange(this, settings) }

                collectWhileInState(foldConfig) { value -> ApplyFoldConfigReducer()(this, value) }

                collectWhileInState(adEpisode) { value -> onAdEpisode(this, value) }

                on<DanmakuAction.Toggle>(ExecutionPolicy.Ordered) { ToggleHandler(this@DanmakuStateMachine).invoke(this, it) }
                on<DanmakuAction.SetEnabledByUser>(ExecutionPolicy.Ordered) { SetEnabledByUserHandler(this@DanmakuStateMachine).invoke(this, it) }
                on<DanmakuAction.SetEnabled>(ExecutionPolicy.Ordered) { SetEnabledHandler(this@DanmakuStateMachine).invoke(this, it) }
                on<DanmakuAction.SetPaused>(ExecutionPolicy.Ordered) { SetPausedHandler(this@DanmakuStateMachine).invoke(this, it) }

                on<DanmakuAction.LoadDanmaku>(ExecutionPolicy.Ordered) { action ->
                    if (action.episodeTag.isBlank() || snapshot.currentEpisodeTag == action.episodeTag) {
                        // A blank tag is ignored, and a repeated tag for the current episode is
                        // ignored so the loaded list is not wiped and fetched again.
                        return@on noChange()
                    }
                    // A new episode resets per-episode data but keeps settings. A duration that
                    // asks for segments leaves the list to the segment appends; otherwise the
                    // whole list is loaded.
                    val segmented = action.durationMillis?.let { DanmakuSegmentPlan.segmentedLoad(it) } == true
                    // With a null duration, segmented is false and the state becomes Loading,
                    // which enters the load condition below. When segmentedLoad returns true, the
                    // state stays Idle and only AppendDanmakuSegment fills the list.
                    mutate {
                        // loadRetryAttempt goes back to 0 so the new episode's retries start from
                        // the first backoff step.
                        copy(
                            currentEpisodeTag = action.episodeTag,
                            danmakuList = emptyList(),
                            loadedSegments = emptySet(),
                            loadingState = if (segmented) DanmakuLoadingState.Idle else DanmakuLoadingState.Loading(),
                            loadRetryAttempt = 0,
                            isPaused = false,
                        )
                    }
                }

                // Loads the list while loading is requested; restarts when the episode or account changes.
                condition({ it.loadingState is DanmakuLoadingState.Loading && it.isEnabled }) {
                    // When the episode tag or account session changes while loading is still
                    // requested, the running load is dropped and onEnter runs again for the new
                    // pair.
                    untilIdentityChanges({ it.currentEpisodeTag to it.accountSession }) {
                        onEnter {
                            // With no current episode there is nothing to fetch, so the state is
                            // left as is.
                            val episodeTag = snapshot.currentEpisodeTag ?: return@onEnter noChange()
                            // Suspends until the fetch finishes; the mutate below applies the
                            // result to the state as it is at that moment, not as it was when the
                            // fetch started.
                            val result = loadDanmakuList(episodeTag, snapshot.accountSession)
                            mutate {
                                // On success, the fetched list is merged with any items already
                                // present, so an id that appears in both lists is kept only once.
                                result.fold(
                                    onSuccess = { list ->
                                        copy(
                                            danmakuList = DanmakuSegmentPlan.mergeDedupById(danmakuList, list) { it.id },
                                            loadingState = DanmakuLoadingState.Idle,
                                        )
                                    },
                                    onFailure = { error -> copy(loadingState = DanmakuLoadingState.Error(error)) },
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
                    // With the default three backoff steps, retries enter at attempts 0, 1 and 2;
                    // at attempt 3 the condition fails and the Error state remains.
                    untilIdentityChanges({ it.currentEpisodeTag to it.accountSession }) {
                        onEnter { handleLoadRetry(this) }
                    }
                }

                on<DanmakuAction.AppendDanmakuSegment>(ExecutionPolicy.Ordered) { onAppendDanmakuSegment(this, it) }
                on<DanmakuAction.UpdateConfig>(ExecutionPolicy.Ordered) { handleRenderConfigUpdate(this, it) }
                on<DanmakuAction.SetTypeBlocked>(ExecutionPolicy.Ordered) { SetTypeBlockedReducer(this@DanmakuStateMachine)(this, it) }

                on<DanmakuAction.AddBlockedWord>(ExecutionPolicy.Ordered) { action ->
                    updateBlockedWords(this, DanmakuBlockedWordsMutation.Add(word = action.input))
                }

                on<DanmakuAction.RemoveBlockedWord>(ExecutionPolicy.Ordered) { action ->
                    updateBlockedWords(this, DanmakuBlockedWordsMutation.Remove(action.word))
                }

                on<DanmakuAction.ClearBlockedWords>(ExecutionPolicy.Ordered) {
                    // Clearing an already empty list sends no persist effect and leaves the state
                    // unchanged.
                    mutate {
                        if (blockedWords.isEmpty()) {
                            this
                        } else {
                            // The persist effect and the state change happen together, and
                            // hasLocalBlockedWordsListAuthority marks the cleared list as set
                            // locally.
                            onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWords(emptyList())))
                            copy(
                                blockedWords = emptyList(),
                                hasLocalBlockedWordsListAuthority = true,
                            )
                        }
                    }
                }

                on<DanmakuAction.RefreshBlockedWords>(ExecutionPolicy.Ordered) {
                    // The refresh is handed to whoever consumes the effect; any new list has to
                    // arrive through a later action or a settings emission.
                    onEffect(DanmakuEffect.RefreshBlockedWords)
                    noChange()
                }

                on<DanmakuAction.SetBlockedWordsEnabled>(ExecutionPolicy.Ordered) { SetBlockedWordsEnabledReducer(this@DanmakuStateMachine)(this, it) }
                on<DanmakuAction.ResetSettings>(ExecutionPolicy.Ordered) { ResetSettingsReducer(this@DanmakuStateMachine)(this, it) }
                on<DanmakuAction.ClearDanmaku>(ExecutionPolicy.Ordered) { ClearDanmakuHandler(this@DanmakuStateMachine).invoke(this, it) }
                on<DanmakuAction.BlockedAuthorsLoaded>(ExecutionPolicy.Ordered) { BlockedAuthorsLoadedReducer()(this, it) }
                on<DanmakuAction.RemoveDanmakuByAuthor>(ExecutionPolicy.Ordered) { RemoveDanmakuByAuthorHandler(this@DanmakuStateMachine).invoke(this, it) }
                on<DanmakuAction.LikeStarted>(ExecutionPolicy.Ordered) { LikeStartedHandler().invoke(this, it) }
                on<DanmakuAction.LikeFinished>(ExecutionPolicy.Ordered) { LikeFinishedHandler().invoke(this, it) }
                on<DanmakuAction.UpdateInputDraft>(ExecutionPolicy.Ordered) { onUpdateInputDraft(this, it) }
                on<DanmakuAction.InputSendStarted>(ExecutionPolicy.Ordered) { onInputSendStarted(this, it) }
                on<DanmakuAction.InputSendFinished>(ExecutionPolicy.Ordered) { onInputSendFinished(this, it) }
                on<DanmakuAction.RemoveDanmaku>(ExecutionPolicy.Ordered) { onRemoveDanmaku(this, it) }
                on<DanmakuAction.ReloadForBlockListChange>(ExecutionPolicy.Ordered) { ReloadForBlockListChangeReducer(this@DanmakuStateMachine)(this, it) }
                on<DanmakuAction.AddSentDanmaku>(ExecutionPolicy.Ordered) { AddSentDanmakuReducer()(this, it) }
                on<DanmakuAction.SelectSendSkin>(ExecutionPolicy.Ordered) { handleSelectSendSkin(this, it) }
                on<DanmakuAction.ClearSendSkin>(ExecutionPolicy.Ordered) { handleClearSendSkin(this, it) }

                on<DanmakuAction.UpdateSendColor>(ExecutionPolicy.Ordered) { action ->
                    onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetSendColor(action.color.toHexString())))
                    // The persisted value is the hex string, while the state keeps the color value
                    // itself.
                    mutate { copy(sendColor = action.color) }
                }

                on<DanmakuAction.UpdateSendConfig>(ExecutionPolicy.Ordered) { handleSendConfigUpdate(this, it) }
                on<DanmakuAction.AccountSessionChanged>(ExecutionPolicy.Ordered) { onAccountSessionChanged(this, it) }
            }
        }
    }

    // A signed-in account keeps the given skin; otherwise the persisted skin is used.
    internal fun persistSkinId(account: AccountSessionSnapshot, skinId: String?): String? =
        if (account.isLoggedIn && account.accountId.isNotBlank()) skinId else persistedSkin.second

    // A signed-in account owns the skin only when one is set; otherwise the persisted owner is used.
    internal fun persistSkinOwner(account: AccountSessionSnapshot, skinId: String?): String? =
        if (account.isLoggedIn && account.accountId.isNotBlank()) {
            // For a signed-in account "a1", a skin "s" gives the owner "a1", and no skin gives a
            // null owner.
            if (skinId != null) account.accountId else null
        } else {
            // A signed-out or blank account falls back to the owner from the latest settings
            // emission, whatever skinId was passed.
            persistedSkin.first
        }

    // Runs the use case against the current list inside mutate. A Left result only emits an error
    // effect and keeps the state. A Right result holding an equal list emits nothing.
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
                        // When the returned list equals the current one, no persist or added-word
                        // effect is sent.
                        this
                    } else {
                        // Only an add that produced a word emits the added-word effect; removals
                        // skip it.
                        update.addedWord?.let { onEffect(DanmakuEffect.ShowBlockedWordAdded(it)) }
                        onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWords(update.blockedWords)))
                        // The confirmation version counts up from the previous one, so from null
                        // the first add gives version 1 and the next gives 2. An update with no
                        // added word keeps the previous confirmation unchanged.
                        copy(
                            blockedWords = update.blockedWords,
                            hasLocalBlockedWordsListAuthority = true,
                            blockedWordAddConfirmation = update.addedWord?.let { addedWord ->
                                DanmakuBlockedWordAddConfirmation(
                                    version = (blockedWordAddConfirmation?.version ?: 0L) + 1L,
                                    acceptedWord = addedWord,
                                )
                            } ?: blockedWordAddConfirmation,
                        )
                    }
                },
            )
        }
}

/**
 * Logger declared at file level under the state machine's tag.
 */
internal val segmentCapLog = logger("DanmakuStateMachine")

/** 载入重试退避默认序列。 */
internal val DefaultDanmakuLoadRetryBackoffMs: List<Long> = listOf(5_000L, 15_000L, 45_000L)

/** 仅当 skinId 属于当前已登录账号时才保留。 */
public fun ownedSkinId(session: AccountSessionSnapshot, ownerAccountId: String?, skinId: String?): String? =
  skinId?.takeIf {
    // With a logged-in session "a1", owner "a1" and skin "s", the result is "s". With owner "a2",
    // a logged-out or blank session, or a null skin, the result is null.
    session.isLoggedIn &&
      session.accountId.isNotBlank() &&
      ownerAccountId == session.accountId
  }
