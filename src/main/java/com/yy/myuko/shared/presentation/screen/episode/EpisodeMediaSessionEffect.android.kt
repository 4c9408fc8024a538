/*
 * Connects an episode player screen to an Android MediaSession and its media notification while
 * the screen is active. The session comes from a lease on the file-level slot, and the screen's
 * lifecycle drives it: start turns the session on, stop turns it off and returns the lease, and a
 * later start re-acquires a lease. Session callbacks and notification broadcasts go back to the
 * player through the latest callbacks held by rememberUpdatedState. Effects keyed on the player's
 * inputs push metadata, notification contents and a PlaybackState; the PlaybackState is also
 * refreshed every five seconds while the session is active. The pure helpers below build those
 * playback states and can be tested on their own.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.core.system.localContext
import kotlinx.coroutines.delay

/**
 * Shared at file level, so every instance of the effect draws its session from this one slot; the
 * lambda is how the slot disposes of a MediaSession it releases.
 */
private val episodeMediaSessionSlot = SingleLiveSessionSlot<MediaSession> { it.release() }

@Composable
public fun EpisodeMediaSessionEffect(
    active: Boolean,
    title: String?,
    episodeName: String?,
    playing: Boolean,
    onToggleByUser: () -> Unit,
    hasNextEpisode: Boolean,
    onNextEpisodeByUser: () -> Unit,
    hasPreviousEpisode: Boolean,
    onPreviousEpisodeByUser: () -> Unit,
    currentPositionMs: () -> Long,
    durationMs: Long,
    playbackSpeed: Float,
    onSeekByUser: (Long) -> Unit,
    buffering: Boolean,
) {
    // When active turns false, the effects below leave composition and their onDispose blocks run,
    // which turns the session off and releases the lease.
    if (!active) return
    val context = localContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each value is wrapped so the session callback, the lifecycle observer and the receiver are
    // created once per session but still read the newest arguments.
    val onToggleState = rememberUpdatedState(onToggleByUser)
    val onNextState = rememberUpdatedState(onNextEpisodeByUser)
    val onPreviousState = rememberUpdatedState(onPreviousEpisodeByUser)
    val playingState = rememberUpdatedState(playing)
    val hasNextState = rememberUpdatedState(hasNextEpisode)
    val hasPreviousState = rememberUpdatedState(hasPreviousEpisode)
    val positionState = rememberUpdatedState(currentPositionMs)
    val durationState = rememberUpdatedState(durationMs)
    val seekState = rememberUpdatedState(onSeekByUser)
    val bufferingState = rememberUpdatedState(buffering)
    val speedState = rememberUpdatedState(playbackSpeed)
    // Bumped when the screen starts again after its lease was released, so a fresh session is acquired.
    var leaseRetry by remember(context) { mutableStateOf(0) }
    val lease =
        remember(context, leaseRetry) {
            episodeMediaSessionSlot.acquire { MediaSession(context, "myuko_episode") }
        }
    val session = lease.session
    val leaseState = rememberUpdatedState(lease)
    val notifier = remember(context) { EpisodeMediaNotifier(context.applicationContext) }
    // Keyed on session, so a newly acquired session starts out inactive and with a resume count of
    // zero.
    var sessionActive by remember(session) { mutableStateOf(false) }
    val sessionActiveState = rememberUpdatedState(sessionActive)
    var resumeCount by remember(session) { mutableStateOf(0) }

    DisposableEffect(session) {
        // Returns the lease when the session changes or the effect leaves composition; ON_STOP may
        // already have released the same lease.
        onDispose { episodeMediaSessionSlot.release(lease) }
    }

    DisposableEffect(session, lifecycleOwner) {
        session.setCallback(
            object : MediaSession.Callback() {
                // Play and pause only toggle when the player's state differs, so a repeated play
                // or pause command from a controller is ignored.
                override fun onPlay() {
                    if (!playingState.value) onToggleState.value()
                }

                override fun onPause() {
                    if (playingState.value) onToggleState.value()
                }

                override fun onSkipToNext() {
                    if (hasNextState.value) onNextState.value()
                }

                override fun onSkipToPrevious() {
                    if (hasPreviousState.value) onPreviousState.value()
                }

                override fun onSeekTo(pos: Long) {
                    val duration = durationState.value
                    // Seeks are dropped while the duration is unknown; otherwise the target is
                    // clamped, so pos 90000 with duration 60000 seeks to 60000.
                    if (duration <= 0L) return
                    val target = pos.coerceIn(0L, duration)
                    seekState.value(target)
                    // The new position is pushed at once so controllers show the seek before the
                    // next five-second refresh.
                    if (lease.isLive) {
                        pushEpisodePlaybackState(
                            session = session,
                            playing = mediaSessionReportsPlaying(sessionActive, playingState.value),
                            buffering = bufferingState.value,
                            hasNext = hasNextState.value,
                            hasPrevious = hasPreviousState.value,
                            positionMs = target,
                            durationMs = duration,
                            speed = speedState.value,
                        )
                    }
                }
            },
        )
        // A lifecycle that is already started replays ON_START and ON_RESUME to a newly added
        // observer, so the session is turned on right after this effect runs.
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        if (lease.isLive) {
                            session.isActive = true
                            sessionActive = true
                        } else {
                            // The lease was released by an earlier ON_STOP, so incrementing
                            // leaseRetry recomposes, acquires a fresh lease and re-keys every
                            // effect on the new session.
                            leaseRetry += 1
                        }
                    }
                    // Bumping the counter re-runs the notification effect, which shows the
                    // notification again after a resume.
                    Lifecycle.Event.ON_RESUME -> resumeCount += 1
                    Lifecycle.Event.ON_STOP -> {
                        if (lease.isLive) lease.session.isActive = false
                        sessionActive = false
                        episodeMediaSessionSlot.release(lease)
                    }
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (lease.isLive) {
                lease.session.isActive = false
                // The callback is cleared only while the lease is live; once released, the session
                // is treated as no longer owned by this screen.
                lease.session.setCallback(null)
            }
            sessionActive = false
        }
    }

    DisposableEffect(notifier) {
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    receiverContext: Context?,
                    intent: Intent?,
                ) {
                    // Broadcasts are ignored unless this screen's session is on and its latest
                    // lease is still live.
                    if (!sessionActiveState.value || !leaseState.value.isLive) return
                    when (intent?.action) {
                        // Unlike onPlay and onPause, the notification's toggle action flips
                        // playback without checking the current state.
                        notifier.toggleAction -> onToggleState.value()
                        notifier.nextAction -> if (hasNextState.value) onNextState.value()
                        notifier.previousAction -> if (hasPreviousState.value) onPreviousState.value()
                    }
                }
            }
        ContextCompat.registerReceiver(
            context.applicationContext,
            receiver,
            IntentFilter().apply {
                addAction(notifier.toggleAction)
                addAction(notifier.nextAction)
                addAction(notifier.previousAction)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose {
            // The notification is cancelled before unregistering, so no action stays visible once
            // nothing will receive it.
            notifier.cancel()
            context.applicationContext.unregisterReceiver(receiver)
        }
    }

    DisposableEffect(
        session,
        notifier,
        sessionActive,
        title,
        episodeName,
        playing,
        hasNextEpisode,
        hasPreviousEpisode,
        resumeCount,
    ) {
        // Shows the notification for the live, active session and cancels it otherwise; each
        // listed key re-runs this choice.
        if (sessionActive && lease.isLive) {
            notifier.show(
                token = session.sessionToken,
                sessionId = lease.id,
                title = title,
                subtitle = episodeName,
                playing = playing,
                hasNextEpisode = hasNextEpisode,
                hasPreviousEpisode = hasPreviousEpisode,
            )
        } else {
            notifier.cancel()
        }
        onDispose { }
    }

    LaunchedEffect(
        session,
        notifier,
        sessionActive,
        playing,
        buffering,
        hasNextEpisode,
        hasPreviousEpisode,
        durationMs,
        playbackSpeed,
        title,
        episodeName,
    ) {
        // Position is read through positionState on each pass, not as a key, so progress is polled
        // every five seconds rather than pushed on each change.
        while (lease.isLive) {
            pushEpisodePlaybackState(
                session = session,
                playing = mediaSessionReportsPlaying(sessionActive, playing),
                buffering = buffering,
                hasNext = hasNextEpisode,
                hasPrevious = hasPreviousEpisode,
                positionMs = positionState.value(),
                durationMs = durationMs,
                speed = playbackSpeed,
            )
            if (sessionActive && notifier.permissionChangedSinceShow()) {
                notifier.show(
                    token = session.sessionToken,
                    sessionId = lease.id,
                    title = title,
                    subtitle = episodeName,
                    playing = playing,
                    hasNextEpisode = hasNextEpisode,
                    hasPreviousEpisode = hasPreviousEpisode,
                )
            }
            // When the session is off, one state is pushed and the loop ends; a change in
            // sessionActive restarts it.
            if (!sessionActive) break
            delay(5_000L)
        }
    }

    DisposableEffect(session, title, episodeName, durationMs) {
        if (lease.isLive) {
            session.setMetadata(
                MediaMetadata
                    .Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title.orEmpty())
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, episodeName.orEmpty())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, episodeName.orEmpty())
                    .apply {
                        // The duration key is left out while the duration is unknown, not set to
                        // zero or a negative value.
                        if (durationMs > 0) {
                            putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                        }
                    }.build(),
            )
        }
        onDispose { }
    }
}

/**
 * Builds a PlaybackState from the clamped progress report and the available actions and sets it on
 * the session; the elapsedRealtime stamp lets controllers extrapolate the position from the
 * reported speed.
 */
private fun pushEpisodePlaybackState(
    session: MediaSession,
    playing: Boolean,
    buffering: Boolean,
    hasNext: Boolean,
    hasPrevious: Boolean,
    positionMs: Long,
    durationMs: Long,
    speed: Float,
) {
    val report =
        episodeProgressReport(
            playing = playing,
            positionMs = positionMs,
            durationMs = durationMs,
            speed = speed,
            buffering = buffering,
        )
    session.setPlaybackState(
        PlaybackState
            .Builder()
            .setActions(
                episodeMediaSessionActions(
                    hasNext = hasNext,
                    hasPrevious = hasPrevious,
                    seekable = report.seekable,
                ),
            ).setState(
                episodePlaybackStateCode(playing, buffering),
                report.positionMs,
                report.speed,
                SystemClock.elapsedRealtime(),
            ).build(),
    )
}

/**
 * Play/pause is always counted and next and previous only when present, so the indices run from 0
 * to one less than that count; for example, hasNext with no previous gives [0, 1].
 */
public fun episodeCompactActionIndices(
    hasNext: Boolean,
    hasPrevious: Boolean,
): IntArray {
    val count = (if (hasNext) 1 else 0) + 1 + (if (hasPrevious) 1 else 0)
    return IntArray(count) { it }
}

// Every session id owns four consecutive request codes starting at 1000.
public fun episodeMediaActionRequestCode(
    sessionId: Int,
    slot: Int,
): Int {
    require(slot in 0 until 4) { "slot $slot out of range" }
    // For example, sessionId 2 and slot 3 give 2 * 4 + 1000 + 3 = 1011.
    return sessionId * 4 + 1000 + slot
}

/**
 * Clamps the position into the duration and reports speed zero unless the player is playing and
 * not buffering.
 */
public fun episodeProgressReport(
    playing: Boolean,
    positionMs: Long,
    durationMs: Long,
    speed: Float,
    buffering: Boolean,
): EpisodeProgressReport {
    if (durationMs <= 0L) {
        // With an unknown duration, position and duration are both reported as -1, and speed is
        // 1.0 when playing and 0.0 otherwise, regardless of buffering.
        return EpisodeProgressReport(-1L, if (playing) 1.0f else 0.0f, -1L)
    }
    val reportedSpeed =
        if (playing && !buffering) {
            // A non-positive speed falls back to 1.0; for example, playing, not buffering and
            // speed 0 report 1.0.
            speed.takeIf { it > 0.0f } ?: 1.0f
        } else {
            0.0f
        }
    return EpisodeProgressReport(positionMs.coerceIn(0L, durationMs), reportedSpeed, durationMs)
}

public fun episodeMediaSessionActions(
    hasNext: Boolean,
    hasPrevious: Boolean,
    seekable: Boolean,
): Long {
    // Play, pause and play/pause are always offered; skip-next, skip-previous and seek are added
    // only when their flags are set.
    var actions =
        if (hasNext) {
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT
        } else {
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
        }
    if (hasPrevious) {
        actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS
    }
    if (seekable) {
        return PlaybackState.ACTION_SEEK_TO or actions
    }
    return actions
}

public fun episodePlaybackStateCode(
    playing: Boolean,
    buffering: Boolean,
): Int {
    // Buffering is reported only while playing; a paused player that is buffering is reported as
    // paused.
    if (playing && buffering) {
        return PlaybackState.STATE_BUFFERING
    }
    if (playing) {
        return PlaybackState.STATE_PLAYING
    }
    return PlaybackState.STATE_PAUSED
}
