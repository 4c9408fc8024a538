package com.yy.myuko.shared.presentation.screen.episode

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewmodel.CreationExtras

import com.yy.myuko.core.system.window.PlatformWindow
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.category.model.toPositiveCategoryIdOrNull
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.component.exchange.ExchangeState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackAudioFocusController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuInputOpenCoordinator
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.PlaybackState

private fun dispatchEpisodeAction(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchEpisodeActionSlot1(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchEpisodeActionSlot10(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchWatchVipAd(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.WatchVipAdClicked)
}

private fun dispatchEpisodeActionSlot12(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchCommentActionSlot13(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

private fun dispatchReviewAction(model: ReviewViewModel, action: ReviewAction) {
    model.dispatchAction(action)
}

private fun onPortraitFullscreenExit(
    function: (Boolean) -> Unit,
    viewportWide: Boolean,
    state: State<out EpisodeState>,
) {
    // This is logged before the toggle, so the mode recorded is the one in effect at the click,
    // not the result.
    episodePerfLogger.i {
        "event=portrait_fs_click mode=${readEpisodeState(state).screenMode} " +
            "viewportWide=$viewportWide"
    }
    // Passing false leaves portrait fullscreen; the enter handler passes true.
    function(false)
}

private fun onPortraitFullscreenEnter(function: (Boolean) -> Unit) {
    function(true)
}

private fun dispatchPlayClicked(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.PlayClicked)
}

private fun dispatchOpenVipExchange(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.OpenVipExchange)
}

private fun onCategoryTagClick(
    state: State<out EpisodeState>,
    function: (() -> Unit) -> Unit,
    function1: (String, String) -> Unit,
    tagName: String,
) {
    // The click is dropped when there is no video detail, no category id, or the id does not pass
    // toPositiveCategoryIdOrNull; only a positive id reaches the callback. The notification is
    // handed to `function` to run rather than called here, so that runner decides when it fires.
    getVideoDetailData(readEpisodeState(state))?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        function {
            notifyCategoryTag(function1, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTag(function: (String, String) -> Unit, s: String, s1: String) {
    function(s, s1)
}

private fun dispatchCommentAction(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

private fun dispatchCommentActionSlot20(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

private fun dispatchEpisodeActionSlot22(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun onActivePlayerSelected(
    s: String,
    function: (Long, String) -> Unit,
    state: State<out EpisodeState>,
) {
    // A line index that does not parse as a Long, for example "" or "2a", drops the selection. A
    // missing active player code is passed as an empty string rather than null.
    s.toLongOrNull()?.let { lineIndex ->
        function(lineIndex, getActivePlayerCode(readEpisodeState(state)).orEmpty())
    }
}

private fun onCategoryTagClickSlot24(
    state: State<out EpisodeState>,
    function: (() -> Unit) -> Unit,
    function1: (String, String) -> Unit,
    tagName: String,
) {
    // Same rule as onCategoryTagClick: a missing or non-positive category id drops the click.
    getVideoDetailData(readEpisodeState(state))?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        function {
            notifyCategoryTagSlot24(function1, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTagSlot24(function: (String, String) -> Unit, s: String, s1: String) {
    function(s, s1)
}

private fun dispatchReviewActionSlot3(model: ReviewViewModel, action: ReviewAction) {
    model.dispatchAction(action)
}

private fun onPortraitFullscreenExitSlot4(
    function: (Boolean) -> Unit,
    viewportWide: Boolean,
    state: State<out EpisodeState>,
) {
    // This is logged before the toggle, so the mode recorded is the one in effect at the click.
    episodePerfLogger.i {
        "event=portrait_fs_click mode=${readEpisodeState(state).screenMode} " +
            "viewportWide=$viewportWide"
    }
    function(false)
}

private fun onPortraitFullscreenEnterSlot5(function: (Boolean) -> Unit) {
    function(true)
}

private fun dispatchPlayClickedSlot6(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.PlayClicked)
}

private fun dispatchWatchVipAdSlot7(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.WatchVipAdClicked)
}

private fun dispatchOpenVipExchangeSlot8(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.OpenVipExchange)
}

private fun onCategoryTagClickSlot9(
    state: State<out EpisodeState>,
    function: (() -> Unit) -> Unit,
    function1: (String, String) -> Unit,
    tagName: String,
) {
    // Same rule as onCategoryTagClick: a missing or non-positive category id drops the click.
    getVideoDetailData(readEpisodeState(state))?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        function {
            notifyCategoryTagSlot9(function1, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTagSlot9(function: (String, String) -> Unit, s: String, s1: String) {
    function(s, s1)
}

private fun returnToCastRemote(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.ReturnToCastRemote)
}

private fun dispatchCastRecoveryReconnect(model: EpisodeViewModel) {
    // Cast recovery events are mapped to episode actions by episodeActionForCastRecoveryEvent, not
    // dispatched directly.
    model.invoke(
        episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.Reconnect),
    )
}

private fun dispatchCastRecoveryDisconnect(model: EpisodeViewModel) {
    model.invoke(
        episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.Disconnect),
    )
}

private fun dispatchCastRecoveryReselectDevice(model: EpisodeViewModel) {
    model.invoke(
        episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.ReselectDevice),
    )
}

private fun dispatchCastRecoveryLeave(model: EpisodeViewModel) {
    model.invoke(episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.Leave))
}

private fun clearSheetState(state: MutableState<Boolean>, state1: MutableState<String?>) {
    // The flag and the string are reset together, so the sheet never stays closed while still
    // holding a stale value.
    state.setBooleanState(false)
    state1.setStringState(null)
}

private fun clearSheetStateSlot9(state: MutableState<Boolean>, state1: MutableState<String?>) {
    state.setBooleanState(false)
    state1.setStringState(null)
}

private fun readBooleanFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readCastSession(state: State<CastSessionSnapshot>): CastSessionSnapshot {
    return state.value
}

private fun readBooleanFlagSlot18(state: State<Boolean>): Boolean {
    return state.value
}

private fun readStringValue(state: State<String>): String {
    return state.value
}

private fun readStringValueSlot20(state: State<String>): String {
    return state.value
}

private fun readBooleanFlagSlot23(state: State<Boolean>): Boolean {
    return state.value
}

private fun readCommentState(state: State<CommentState>): CommentState {
    return state.value
}

private fun readExchangeState(state: State<ExchangeState>): ExchangeState {
    return state.value
}

private fun readReviewState(state: State<ReviewState>): ReviewState {
    return state.value
}

private fun noopLongString(l: Long, s: String) {
}

/**
 * The creation extras are ignored; the view model is built with no arguments.
 */
private fun createCommentViewModel(extras: CreationExtras): CommentViewModel {
    return CommentViewModel()
}

private fun createExchangeViewModel(extras: CreationExtras): ExchangeViewModel {
    return ExchangeViewModel()
}

private fun createReviewViewModel(extras: CreationExtras): ReviewViewModel {
    return ReviewViewModel()
}

private fun noopStringsFlag(s: String, s1: String, z: Boolean) {
}

private fun isFullScreenMode(model: EpisodeViewModel): Boolean {
    // Reads the state's current value at call time; callers get a snapshot, not a subscription.
    return model.state.value.screenMode.isFull
}

private fun playbackStateOfPlayer(state: State<out MediampPlayer>): PlaybackState {
    // This uses the stall-aware state rather than the player's raw playback state.
    return readPlayer(state).playbackStateWithStall()
}

private fun pausePlayer(state: State<out MediampPlayer>) {
    readPlayer(state).pause()
}

private fun onPlaybackPausedByUser(
    controller: DanmakuInputPlaybackController,
    controller1: PlaybackPauseController,
) {
    // Order matters here. The danmaku input controller learns that playback was paused from
    // outside before the persistent pause is applied.
    controller.onPlaybackPausedExternally()
    controller1.pausePersistently()
}

private fun showAudioFocusBusyToast(toaster: FullscreenCenteredToaster) {
    toaster.show("其他应用正在使用声音，暂时无法播放")
}

private fun createAudioFocusDisposable(
    controller: PlaybackAudioFocusController,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Audio focus is released only when the effect leaves composition or its keys change.
    return scope.onDispose {
        controller.release()
    }
}

private fun notifyCastingChanged(controller: PlaybackAudioFocusController, z: Boolean) {
    controller.onCastingChanged(z)
}

private fun readEpisodeKey(state: MutableState<EpisodeKey>): EpisodeKey {
    return state.value
}

private fun writeEpisodeKey(state: MutableState<EpisodeKey>, key: EpisodeKey) {
    state.value = key
}

private fun selectEpisode(
    key: EpisodeKey,
    controller: PlaybackAudioFocusController,
    state: MutableState<EpisodeKey>,
) {
    // The new key is stored before the audio focus controller hears of the change, so anything it
    // reads during onEpisodeChanged sees the new episode.
    writeEpisodeKey(state, key)
    controller.onEpisodeChanged()
}

private fun createFalseBooleanState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun noopFiveArgs(s: String?, s1: String?, integer: Int?, s2: String?, s3: String?) {
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MutableState<Boolean>.setBooleanState(value: Boolean) {
    this.value = value
}

private fun createNullStringState(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun readStringState(state: MutableState<String?>): String? {
    return state.value
}

private fun MutableState<String?>.setStringState(value: String?) {
    this.value = value
}

private fun createFalseBooleanStateSlot45(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readBooleanStateSlot46(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MutableState<Boolean>.setBooleanStateSlot47(value: Boolean) {
    this.value = value
}

private fun createEmptyStringState(): MutableState<String> {
    return mutableStateOf("")
}

private fun readStringStateSlot49(state: MutableState<String>): String {
    return state.value
}

private fun doNothing() {
}

private fun MutableState<String>.setStringStateSlot50(value: String) {
    this.value = value
}

private fun createFalseBooleanStateSlot52(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readBooleanStateSlot53(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanStateSlot54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestDanmakuInput(
    coordinator: DanmakuInputOpenCoordinator,
    model: EpisodeViewModel,
    openInput: () -> Unit,
) {
    // The opener is registered before the action is dispatched, so the token carried by
    // RequestOpenDanmakuInput is already known to the coordinator when the model handles it.
    val token = coordinator.register(openInput)
    model.invoke(EpisodeAction.RequestOpenDanmakuInput(token))
}

private fun launchOutsideEpisodeNavigation(
    scope: CoroutineScope,
    context: Context,
    window: PlatformWindow,
    navigate: () -> Unit,
) {
    // The navigation runs in a coroutine on `scope`, so this returns before navigation finishes.
    // Cancelling the scope can stop it part way.
    scope.launch {
        runOutsideEpisodeNavigation(
            context = context,
            window = window,
            navigate = navigate,
        )
    }
}

private fun invokeSessionCallback(
    function: (String, String, Boolean) -> Unit,
    sessionId: String,
    videoUrl: String,
    z: Boolean,
) {
    function(sessionId, videoUrl, z)
}

private fun notifySessionStarted(
    function: ((() -> Unit) -> Unit),
    function1: (String, String, Boolean) -> Unit,
    sessionId: String,
    videoUrl: String,
    z: Boolean,
) {
    // The session callback is deferred through `function`, which decides when it runs. The
    // arguments are captured as they are at this call.
    function {
        invokeSessionCallback(function1, sessionId, videoUrl, z)
    }
}
