/*
 * Makes the preloaded episode identified by name and number the active playback session and
 * returns that session's playback generation. If the pool still holds a player for the tag,
 * preloadedPlayerReuse picks one of three actions: resume it, seek to the start and resume, or
 * stop it and rebind a playable. If the pool no longer holds a player, a new one is acquired and
 * bound to the Resolved playable from preloadCache; with no such entry, a bare player is made
 * active. Either attach path can first start a bind-host mount epoch, awaits it with a bounded
 * wait, and ends it in a finally block. After each await or bind, superseded() checks whether a
 * newer switch has won; if so, the session is left untouched and the current generation is
 * returned. On success, other pooled players are paused, settings are applied, the orchestrator is
 * told the active playable and the preload window is kept around the tag.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.data.PlaybackEngineInfo
import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import com.yy.myuko.shared.presentation.screen.episode.preload.PreloadEntry

/**
 * Attaches the pooled (or re-acquired) player of [episodeName]/[episodeNum] as the active player
 * and returns the resulting playback generation.
 */
internal suspend fun EpisodeViewModel.handleResumePreloaded(episodeName: String, episodeNum: Int): Long {
    // activeBefore is the baseline that superseded() and the stale and willOverwrite logging
    // compare against, so it must be read before any suspension point.
    val tag = EpisodeViewModel.episodeTag(episodeName, episodeNum)
    val activeBefore = _activePlayerSession.value.episodeTag
    EpisodeViewModel.SwitchRaceLogger.d { "handleResumePreloaded ENTER tag=$tag activeBefore=$activeBefore" }
    // A null result means the pool evicted the player, which selects the re-acquire branch below.
    val cachedPlayer = playerPool[tag]
    val mode = state.value.screenMode
    if (mode != ScreenMode.NarrowFull) {
        EpisodeViewModel.PreloadSwitchLogger.i {
            "PreloadSwitch cross-form hit $tag mode=$mode pooled=${cachedPlayer != null} loaded=${playerPool.getLoadedPlayable(tag) != null}"
        }
    }

    // True when a newer switch has overtaken this one.
    fun superseded(): Boolean = isEpisodeSwitchSuperseded(
        switchingToTag.value, tag, _activePlayerSession.value.episodeTag, activeBefore
    )

    if (cachedPlayer == null) {
        // player 가 evict 된 경우: preload cache 의 playable 을 새로 acquire 한 player 에 bind 한다.
        // Resolved 가 아니면 null.
        val cachedPlayable = synchronized(cacheLock) {
            (preloadCache[tag] as? PreloadEntry.Resolved)
                ?.source
                ?.currentPlayable
        }
        // Only a Resolved preload entry with a non-null currentPlayable gets here; pending or
        // missing entries drop to the bare-player fallback.
        if (cachedPlayable != null) {
            logger.d { "handleResumePreloaded: player evicted for $tag, re-acquiring and playing from cache" }
            val p = playerPool.acquire(tag)
            // Pre-mount the bind host on the re-acquired player before binding.
            val bindHosted = shouldPreMountBindHost(
                activeBefore, tag, mode == ScreenMode.NarrowFull, isCrossFormAddressOnlyPreload(state.value)
            )
            // A mountEpoch of 0L means no mount was started, so the await, the stale-mount check
            // and the finally's end all key off it being non-zero.
            val mountEpoch = if (bindHosted) bindHostMount.begin(p) else 0L
            val newGeneration: Long? = try {
                run attach@{
                    if (mountEpoch != 0L) {
                        // The wait is capped at 120; after it returns, binding proceeds whether or
                        // not the mount finished, unless the switch was superseded meanwhile.
                        bindHostMount.awaitMounted(mountEpoch, 120L)
                        // Bail before binding if a newer switch won meanwhile.
                        if (superseded()) return@attach null
                    }
                    EpisodeViewModel.SwitchRaceLogger.d {
                        "handleResumePreloaded BEFORE bindPlayable(evicted) tag=$tag activeBefore=$activeBefore activeNow=${_activePlayerSession.value.episodeTag}"
                    }
                    // The bind result is passed to settlePlayerAfterBind, which decides how the
                    // player settles after binding.
                    val bound = bindActivePlayable(tag, p, cachedPlayable)
                    val activeNow = _activePlayerSession.value.episodeTag
                    val stale = activeNow != activeBefore
                    EpisodeViewModel.SwitchRaceLogger.d {
                        "handleResumePreloaded AFTER bindPlayable(evicted) tag=$tag activeBefore=$activeBefore activeNow=$activeNow stale=$stale"
                    }
                    // Recording the playable as loaded lets the pooled-player branch find it on a
                    // later call and lets the orchestrator update at the end pick it up.
                    playerPool.setLoadedPlayable(tag, cachedPlayable)
                    settlePlayerAfterBind(tag, p, "handleResumePreloaded", bound)
                    // The player is paused only if the newer session hasn't adopted it, so a
                    // winning switch that already owns p keeps playing.
                    if (superseded()) {
                        if (_activePlayerSession.value.player !== p) {
                            p.pause()
                        }
                        null
                    } else {
                        // If the pool no longer maps the tag to p, the mount is ended early and
                        // logged as stale before the session is overwritten.
                        if (mountEpoch != 0L && playerPool.peek(tag) !== p) {
                            EpisodeViewModel.playbackLogger.w { "event=f1_mount_stale tag=$tag site=evicted" }
                            bindHostMount.end(mountEpoch)
                        }
                        val activeNowBeforeOverwrite = _activePlayerSession.value.episodeTag
                        val willOverwrite = activeNowBeforeOverwrite != activeBefore
                        EpisodeViewModel.SwitchRaceLogger.d {
                            "handleResumePreloaded BEFORE overwrite(evicted) tag=$tag activeBefore=$activeBefore activeNow=$activeNowBeforeOverwrite willOverwrite=$willOverwrite"
                        }
                        // recordPendingBindError is keyed by the new generation, so any error it
                        // records belongs to this session and not an earlier one.
                        val generation = setActivePlayerSession(tag, p)
                        recordPendingBindError(tag, p, generation)
                        generation
                    }
                }
            } finally {
                // The mount epoch is ended whether attach returned a generation, returned null or
                // threw.
                bindHostMount.end(mountEpoch)
            }
            // null only comes from a superseded switch; returning the current generation skips
            // pauseAllExcept and the orchestrator update so the winning session's state is left
            // alone.
            if (newGeneration == null) {
                EpisodeViewModel.playbackLogger.w {
                    "event=f1_switch_superseded tag=$tag site=evicted switching=${switchingToTag.value} activeBefore=$activeBefore activeNow=${_activePlayerSession.value.episodeTag}"
                }
                return _activePlayerSession.value.playbackGeneration
            }
        } else {
            logger.w { "handleResumePreloaded: no player and no cache for $tag" }
            // The acquired player has nothing bound, and getLoadedPlayable below will likely find
            // nothing, so the orchestrator is left unchanged for this tag.
            val fallback = playerPool.acquire(tag)
            setActivePlayerSession(tag, fallback)
        }
    } else {
        val player = cachedPlayer
        val playbackState = player.playbackState.value
        val positionMs = player.currentPositionMillis.value
        // An unknown duration becomes 0L, which preloadedPlayerReuse receives as-is.
        val durationMs = player.mediaProperties.value?.durationMillis ?: 0L
        // engineStopped is true only when the PlaybackEngineInfo feature exists and reports a
        // stopped engine; a missing feature counts as running.
        val engineStopped = player.features[PlaybackEngineInfo]?.isEngineStopped == true
        val reuse = preloadedPlayerReuse(playbackState, engineStopped, positionMs, durationMs)
        val replayFromStart = reuse == PreloadedPlayerReuse.ReplayFromStart
        val rebind = reuse == PreloadedPlayerReuse.Rebind
        // Pre-mount the bind host when the pooled player isn't already active; the mount is
        // awaited below unless the player is going to be rebound.
        val needsBindHostMount = _activePlayerSession.value.player !== player &&
            shouldPreMountBindHost(
                activeBefore, tag, mode == ScreenMode.NarrowFull, isCrossFormAddressOnlyPreload(state.value)
            )
        // No mount is started when the pooled player is already the active one, since its surface
        // is already attached.
        val mountEpoch = if (needsBindHostMount) bindHostMount.begin(player) else 0L
        val newGeneration: Long? = try {
            run attach@{
                // On the rebind path the mount is started but not awaited here; the bind itself
                // runs right after stopping.
                if (mountEpoch != 0L && !rebind) {
                    bindHostMount.awaitMounted(mountEpoch, 120L)
                    // A newer switch may have superseded this one while awaiting the mount;
                    // bail before play/seek so two players don't race the same surface.
                    if (superseded()) return@attach null
                }
                if (rebind) {
                    // Stop, then rebind via bindActivePlayable. clearLoadedPlayable resets the pool cache;
                    // the playable comes from preloadCache first, falling back to the pooled one.
                    logger.w {
                        "handleResumePreloaded: rebind $tag state=$playbackState engineStopped=$engineStopped position=$positionMs duration=$durationMs"
                    }
                    // The loaded playable is read before it is cleared so it can still serve as
                    // the fallback when preloadCache has no Resolved entry.
                    val loadedPlayable = playerPool.getLoadedPlayable(tag)
                    playerPool.clearLoadedPlayable(tag)
                    stopPooledPlayerForRebind(player)
                    // preloadCache is read under cacheLock, the same lock the evicted branch uses.
                    val resolveduedPlayable = synchronized(cacheLock) {
                        (preloadCache[tag] as? PreloadEntry.Resolved)
                            ?.source
                            ?.currentPlayable
                    }
                    val replay = resolveduedPlayable ?: loadedPlayable
                    // With nothing to rebind, the stopped player still becomes the active session
                    // below.
                    if (replay == null) {
                        logger.w { "handleResumePreloaded: no playable to rebind $tag" }
                    } else {
                        EpisodeViewModel.SwitchRaceLogger.d {
                            "handleResumePreloaded BEFORE bindPlayable(ERROR) tag=$tag activeBefore=$activeBefore activeNow=${_activePlayerSession.value.episodeTag}"
                        }
                        val bound = bindActivePlayable(tag, player, replay)
                        val activeNow = _activePlayerSession.value.episodeTag
                        val stale = activeNow != activeBefore
                        EpisodeViewModel.SwitchRaceLogger.d {
                            "handleResumePreloaded AFTER bindPlayable(ERROR) tag=$tag activeBefore=$activeBefore activeNow=$activeNow stale=$stale"
                        }
                        playerPool.setLoadedPlayable(tag, replay)
                        settlePlayerAfterBind(tag, player, "handleResumePreloaded", bound)
                    }
                } else {
                    if (replayFromStart) {
                        logger.d {
                            "handleResumePreloaded: player at tail gap for $tag, rewatch from start state=$playbackState position=$positionMs duration=$durationMs"
                        }
                        // A player sitting in the tail gap is sent back to position 0 before the
                        // resume below.
                        player.seekTo(0L)
                    } else {
                        logger.d { "handleResumePreloaded: resuming player for $tag" }
                    }
                    // When holdPlayerIfHidden returns true, the player is held and not resumed.
                    if (!holdPlayerIfHidden(tag, player, "handleResumePreloaded", "before resume")) {
                        resumeLoadedPlayer(player)
                    }
                }
                // Only the rebind path checks for a newer switch after its work here; a superseded
                // rebind pauses the player unless the newer session already owns it.
                if (rebind && superseded()) {
                    if (_activePlayerSession.value.player !== player) {
                        player.pause()
                    }
                    return@attach null
                }
                val activeNow = _activePlayerSession.value.episodeTag
                val willOverwrite = activeNow != activeBefore
                EpisodeViewModel.SwitchRaceLogger.d {
                    "handleResumePreloaded BEFORE overwrite tag=$tag activeBefore=$activeBefore activeNow=$activeNow willOverwrite=$willOverwrite"
                }
                // For example, a tail-gap replay gives true, a rebind from PLAYING gives true, a
                // rebind from ERROR gives false and a plain resume gives false;
                // setActivePlayerSession receives this flag.
                val playbackReset = replayFromStart ||
                    (rebind && playbackState != org.openani.mediamp.PlaybackState.ERROR)
                if (mountEpoch != 0L && playerPool.peek(tag) !== player) {
                    EpisodeViewModel.playbackLogger.w { "event=f1_mount_stale tag=$tag site=hit" }
                    bindHostMount.end(mountEpoch)
                }
                // The returned generation identifies the new session and is also the key for any
                // pending bind error.
                val generation = setActivePlayerSession(tag, player, playbackReset)
                recordPendingBindError(tag, player, generation)
                generation
            }
        } finally {
            bindHostMount.end(mountEpoch)
        }
        if (newGeneration == null) {
            EpisodeViewModel.playbackLogger.w {
                "event=f1_switch_superseded tag=$tag site=hit rebound=$rebind switching=${switchingToTag.value} activeBefore=$activeBefore activeNow=${_activePlayerSession.value.episodeTag}"
            }
            return _activePlayerSession.value.playbackGeneration
        }
    }
    // Runs only after a successful attach, so only the newly active tag's player keeps playing.
    playerPool.pauseAllExcept(tag)
    // Settings are applied to the active session's player after the overwrite, so they reach the
    // player that was just attached.
    applyPlayerSettingsFromState(_activePlayerSession.value.player)
    val loadedPlayable = playerPool.getLoadedPlayable(tag)
    if (loadedPlayable != null) {
        // The orchestrator is updated only when a loaded playable is known for the tag.
        orchestrator.setActive(EpisodeTag(tag), loadedPlayable)
    }
    retainPreloadWindow(tag)
    EpisodeViewModel.SwitchFixLogger.d {
        "handleResumePreloaded COMPLETE tag=$tag finalActive=${_activePlayerSession.value.episodeTag}"
    }
    EpisodeViewModel.SwitchRaceLogger.d {
        "handleResumePreloaded EXIT tag=$tag finalActive=${_activePlayerSession.value.episodeTag}"
    }
    // The generation returned is read from the session as it stands now, after the overwrite made
    // by this call.
    return _activePlayerSession.value.playbackGeneration
}
