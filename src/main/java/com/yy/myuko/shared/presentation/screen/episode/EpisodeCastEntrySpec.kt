/*
 * Turns a cast tap into one of four outcomes: a message with no state change, a recorded
 * login-pending request, a jump back to the cast remote, or a new pending cast request. It reads
 * the episode snapshot, the login state, the cast session snapshot and the active player. It
 * writes back only castRequestEpoch, pendingCastRequest and castRequest. The resume
 * position is taken from the view model once per call and cleared at once. Each new request gets
 * an epoch one above the stored castRequestEpoch.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.shared.data.config.CastSkipLoginDebug
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.guestBlockFallbackMessage
import kotlinx.coroutines.flow.first

/**
 * Cast 入口：设备不支持投屏时直接提示；未登录时弹出登录层，展示成功后记下待续的投屏请求；
 * 否则经恢复门放行后，按会话快照决定返回已连接的遥控器、建立新的投屏请求或提示阻塞原因。
 */
internal class EpisodeCastEntrySpec(private val viewModel: EpisodeViewModel) {
    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.Cast,
    ): ChangedState<EpisodeState> {
        // 取出并清空待续接的起始位置。
        val resumeStartPositionMillis = viewModel.castResumeStartPositionMillis
        // The value is cleared before any early return, so an unavailable or guest tap still uses
        // up the stored position.
        viewModel.castResumeStartPositionMillis = null
        if (!state.snapshot.isCastAvailable) {
            viewModel.poseEffect(EpisodeEffect.ShowMessage("当前设备暂不支持投屏", null, topic = EpisodeMessageTopic.Cast))
            return state.noChange()
        }
        // reportEntryClick runs only after the availability check passes, and it still runs for
        // guests.
        viewModel.castPlaybackSession.reportEntryClick(state.snapshot.videoId)
        // 未登录（且未开启跳过登录调试）：弹出登录层；屏幕活跃且有投屏身份时先生成待续请求。
        if (viewModel.observeLoginStateUseCase.current() !is LoginState.LoggedIn &&
            !CastSkipLoginDebug.isOn()
        ) {
            val identity = currentCastIdentityOrNull(state.snapshot)
            // There is no request when there is no cast identity or the screen is inactive; for
            // example, a stored epoch of 4 gives a request with epoch 5.
            val request = identity
                ?.takeIf { state.snapshot.isScreenActive }
                ?.let { EpisodeCastRequest(state.snapshot.castRequestEpoch + 1L, it) }
            // 第一个回调在去登录时等到登录成功再派发 InternalCastLoginSucceeded；第二个回调在存在待续请求时派发 InternalCastLoginDismissed。
            val loginShown = viewModel.loginOverlay.show(
                LoginEvent.CastRequired(
                    {
                        request?.let {
                            viewModel.launchInBackground {
                                viewModel.loginState.first { login -> login is LoginState.LoggedIn }
                                viewModel.dispatchAction(EpisodeAction.InternalCastLoginSucceeded(it))
                            }
                        }
                    },
                    {
                        request?.let {
                            viewModel.dispatchAction(EpisodeAction.InternalCastLoginDismissed(it))
                        }
                    },
                ),
            )
            viewModel.logger.i("castRequired guest: loginShown=$loginShown")
            guestBlockFallbackMessage(loginShown)?.let {
                viewModel.poseEffect(EpisodeEffect.ShowMessage(it, null, topic = EpisodeMessageTopic.Cast))
            }
            // State changes only when a request exists and the overlay was actually shown. The
            // stored request is the same object the dismiss callback dispatches, and any pending
            // request is dropped.
            if (request != null && loginShown) {
                return state.mutate {
                    copy(
                        castRequestEpoch = request.epoch,
                        pendingCastRequest = request,
                        castRequest = null,
                    )
                }
            }
            return state.noChange()
        }
        // These are vars because the proceed lambda below assigns them; a resume position already
        // taken from the view model takes priority over the player's current position.
        var castResume: Long? = resumeStartPositionMillis
        var isFullCache = false
        run {
            val snapshotNow = viewModel.castPlaybackSession.snapshot.value.state
            // 恢复门放行时执行：补全续接起点并记录当前播放是否为整集缓存。
            val proceed: suspend () -> Unit = {
                val playing = state.snapshot.playback as? PlaybackState.Playing
                if (castResume == null && playing != null) {
                    castResume = viewModel._activePlayerSession.value.player.getCurrentPositionMillis()
                }
                isFullCache = playing?.isFullCache == true
            }
            // 恢复门未放行则不继续投屏。
            val allowed = runCastEntryRecoveryGate(
                snapshotNow,
                proceed,
            ) { viewModel.poseEffect(EpisodeEffect.ShowMessage(it, null, topic = EpisodeMessageTopic.Cast)) }
            // run is inline, so this return leaves invoke itself, not just the block.
            if (!allowed) return state.noChange()
        }
        val castIdentity = currentCastIdentityOrNull(state.snapshot)
        val castSnapshot = viewModel.castPlaybackSession.snapshot.value
        val castingPlayback = castSnapshot.state as? CastSessionState.Connected
        val connectedPlayback = castingPlayback?.playback
        // 屏幕活跃且已连接的投屏正在播放本视频时，入口可返回遥控器。
        val connectedReturnTarget = state.snapshot.isScreenActive &&
            castEntryReturnsToRemote(
                viewModel.castPlaybackSession.isConnected,
                castingVideoIdOf(castSnapshot.queue, connectedPlayback),
                state.snapshot.videoId,
            )
        // This is true only when local playback is Playing, the active player is bound to it, and
        // the stall-aware player state counts as phone-side playing. The explicit cast below
        // relies on the left-hand is check.
        val localOccupied = state.snapshot.playback is PlaybackState.Playing &&
            run {
                val player = viewModel._activePlayerSession.value.player
                viewModel.isPlayerBoundToPlayback(
                    player,
                    state.snapshot.playback as PlaybackState.Playing,
                ) && isPhoneLocallyPlayingForCast(player.playbackStateWithStall())
            }
        // This defaults to true when playback is not Playing or has no selection.
        val localOwnsCastTv = (state.snapshot.playback as? PlaybackState.Playing)?.selection?.let {
            isTvEpisodeOrUnknown(
                castOccupancyOf(castSnapshot, state.snapshot.videoId),
                it.episodeName,
                it.episodeNum,
            )
        } ?: true
        val castEntryRoute = castEntryRouteOf(connectedReturnTarget, localOccupied, localOwnsCastTv)
        // Only the ReturnToRemote route is handled here; every other route falls through to the
        // request or message paths.
        if (castEntryRoute == CastEntryRoute.ReturnToRemote) {
            viewModel.navigateBackToCastRemote()
            return state.mutate {
                copy(
                    pendingCastRequest = null,
                    castRequest = null,
                )
            }
        }

        // 屏幕活跃且有投屏身份：以新的 epoch 建立投屏请求。
        if (castIdentity != null && state.snapshot.isScreenActive) {
            // The epoch is read from the state inside mutate rather than from the snapshot, and
            // pendingCastRequest is cleared so only the request to run remains. For example,
            // castRequestEpoch 7 gives a pending request with epoch 8 that carries castResume and
            // isFullCache.
            return state.mutate {
                val epoch = castRequestEpoch + 1L
                copy(
                    castRequestEpoch = epoch,
                    pendingCastRequest = null,
                    castRequest = EpisodeCastRequest(
                        epoch,
                        castIdentity,
                        castResume,
                        isFullCache,
                    ),
                )
            }
        }

        // 其余情况提示阻塞原因，无具体原因时用默认文案。
        run {
            val hint = castEntryBlockedHintOrNull(state.snapshot)
            val message = hint ?: "请先开始在线播放再投屏"
            viewModel.poseEffect(
                EpisodeEffect.ShowMessage(message, null, topic = EpisodeMessageTopic.Cast),
            )
        }
        return state.noChange()
    }
}
