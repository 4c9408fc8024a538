package com.yy.myuko.shared.presentation.screen.episode

/** The request the recovery is about; null for [PlaybackLoginRecovery.None]. */
private val PlaybackLoginRecovery.request: PlaybackLoginRequest?
    get() = when (this) {
        is PlaybackLoginRecovery.None -> null
        is PlaybackLoginRecovery.Ready -> request
        is PlaybackLoginRecovery.Waiting -> request
        is PlaybackLoginRecovery.Retrying -> request
    }

/** A new playback intent drops any login recovery; the generation is kept so later requests stay newer. */
fun PlaybackLoginRecovery.cancelForNewIntent(): PlaybackLoginRecovery = PlaybackLoginRecovery.None(generation)

/** Playback needs a login: wait for it with a new request for [retry], retried automatically once logged in. */
fun PlaybackLoginRecovery.waitForLogin(retry: PlaybackLoginRetry): PlaybackLoginRecovery =
    PlaybackLoginRecovery.Waiting(
        request = PlaybackLoginRequest(generation = generation + 1, retry = retry),
        automaticRetryAvailable = true,
    )

/** The user logged in while waiting: the request is ready to be retried. */
fun PlaybackLoginRecovery.prepareAutomaticRetry(): PlaybackLoginRecovery =
    if (this is PlaybackLoginRecovery.Waiting) PlaybackLoginRecovery.Ready(request) else this

/** The retry of [request] was sent to playback; a recovery about another request is left as it is. */
fun PlaybackLoginRecovery.markRetryDispatched(request: PlaybackLoginRequest): PlaybackLoginRecovery =
    if (this.request == request && this !is PlaybackLoginRecovery.None) PlaybackLoginRecovery.Retrying(request) else this

/** Playback finished the retry of [request]: the recovery ends unless it has moved to a newer request. */
fun PlaybackLoginRecovery.finish(request: PlaybackLoginRequest): PlaybackLoginRecovery =
    if (this.request == request) PlaybackLoginRecovery.None(generation) else this
