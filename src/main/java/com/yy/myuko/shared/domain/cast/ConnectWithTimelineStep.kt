/*
 * Runs one connect attempt for a prepared request tagged with an epoch, marking stages on the
 * shared timeline as it goes. After each suspending step it checks the epoch against the session,
 * so a newer request wins and this one returns RequestSuperseded without publishing. All
 * session-state writes share session.sessionPublicationLock with a final epoch check, so the
 * Connected result is published as one unit with respect to other holders of that lock. Up to two
 * cast_connect_result events are reported: attempt before the push, then failure or success.
 */
package com.yy.myuko.shared.domain.cast

import arrow.core.Either
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.shared.domain.cast.error.CastError

/**
 * 投送本体。拿当前请求 → 门禁 → push（重试）→ 恢复倍速 → 替换播放监控 → 读真音量 →
 * 仍是当前请求则一次性提交 Connected 并上报结果与诊断；门禁要求权益时登记待处理的权益请求；
 * 被挤占一律返回 [CastError.RequestSuperseded]。
 */
internal class ConnectWithTimelineStep(
    private val timeline: CastConnectTimeline,
    private val session: CastPlaybackSession,
    private val sessionId: String,
    private val device: DeviceInfo,
) {
    suspend operator fun invoke(epoch: Long): Either<CastError, Unit> {
        timeline.mark(CastConnectTimeline.Stage.Locked)
        // With no prepared request for this session id, the step returns MediaUnavailable before
        // Gated is marked or any event is reported.
        val request = session.preparedRequest(sessionId) ?: return Either.Left(CastError.MediaUnavailable)
        session.gateContentPush(device, epoch).onLeft { error ->
            if (error is CastError.EntitlementRequired) {
                // The entitlement request is stored only under the lock and only while this epoch
                // is current, so a superseded attempt cannot overwrite a newer attempt's pending
                // request.
                synchronized(session.sessionPublicationLock) {
                    if (session.isCurrentRequestEpoch(epoch)) {
                        session.pendingEntitlementRequest = PendingCastEntitlementRequest.Connection(
                            device = device,
                            flowId = sessionId,
                            owner = request.owner,
                        )
                    }
                }
            }
            // Every gate error, including EntitlementRequired, ends the step here, before the
            // attempt event is sent.
            return Either.Left(error)
        }
        timeline.mark(CastConnectTimeline.Stage.Gated)
        val remembered = session.isRemembered(device)
        // 读不到诊断开关时按开启处理
        val uploadDiagEnabled = session.diagSwitch?.let { diagSwitch ->
            session.runCatching { diagSwitch.enabled() }.getOrDefault(true)
        } ?: true
        session.actionIds.setDiagEnabled(uploadDiagEnabled)
        session.actionIds.startAction()
        // The attempt event carries only remembered and result, and it is sent whether or not
        // diagnostics are enabled.
        session.events.report("cast_connect_result", buildMap {
            put("remembered", remembered.toString())
            put("result", "attempt")
        })
        return session.castPreparedWithRetry(
            device = device,
            request = request,
            epoch = epoch,
            retryMediaUnavailable = true,
            timeline = timeline,
        ).fold(
            { error ->
                if (!session.isCurrentRequestEpoch(epoch)) return@fold Either.Left(CastError.RequestSuperseded)
                // A superseded failure has already returned above without reporting. Failure
                // fields are built only when diagnostics are enabled, and the media falls back
                // from timeline.media to the request's media when the timeline has none.
                val fields = if (uploadDiagEnabled) {
                    CastConnectDiag.failureAttributes(
                        error = error,
                        timeline = timeline,
                        lastFailure = CastUpnpFailureRecorder.lastFailure(device),
                        device = device,
                        resolvedMedia = timeline.media ?: request.media,
                        settingQuality = request.queue?.quality?.code,
                    )
                } else emptyMap()
                session.events.report("cast_connect_result", buildMap {
                    put("remembered", remembered.toString())
                    put("result", "failure")
                    putAll(fields)
                })
                Either.Left(error)
            },
            { pushed ->
                if (!session.isCurrentRequestEpoch(epoch)) return@fold Either.Left(CastError.RequestSuperseded)
                val item = pushed.queue
                // When the pushed result has no queue item, the speed passed in defaults to 1f.
                // The returned speed replaces the item's own speed in playback.
                val restoredSpeed = session.restorePlaybackSpeed(device, item?.playbackSpeed ?: 1f)
                timeline.mark(CastConnectTimeline.Stage.Speed)
                // The epoch is checked again after the speed restore, so a request superseded
                // meanwhile stops before it replaces playback monitoring.
                if (!session.isCurrentRequestEpoch(epoch)) return@fold Either.Left(CastError.RequestSuperseded)
                // playback is null when the push carried no queue item, and Connected is then
                // published with null playback.
                val playback = item?.toRemotePlayback(pushed.media.startPositionMillis)?.copy(
                    playbackSpeed = restoredSpeed,
                )
                // 先换掉播放监控拿到代次，提交 Connected 时再用该代次启动监控
                val monitorEpoch = session.replacePlaybackMonitoring()
                // The volume is read outside the lock and is applied to playback only inside it,
                // on the line that builds updatedPlayback.
                val initialVolume = session.readDeviceVolume(device)
                timeline.mark(CastConnectTimeline.Stage.Volume)
                castDebugLogger.d {
                    "投屏连接初始音量: device=${device.friendlyName}, deviceId=${device.id}, " +
                        "initialVolume=$initialVolume, playbackVolumeBefore=${playback?.volume}"
                }
                // committed is false if the epoch went stale between the volume read and taking
                // the lock. In that case nothing below is written.
                val committed = synchronized(session.sessionPublicationLock) {
                    if (!session.isCurrentRequestEpoch(epoch)) return@synchronized false
                    val updatedPlayback = playback?.copy(volume = initialVolume)
                    session.pendingEntitlementRequest = null
                    session.memory.remember(device)
                    session.lastConnectedDevice = device
                    session.lastRemotePlayback = updatedPlayback
                    session.consecutiveSwitchFailures = 0
                    session.pendingSwitchTarget = null
                    // The session start time is set only when it is still null, so a later connect
                    // in the same session keeps the first value.
                    session.sessionStartedAtMillis = session.sessionStartedAtMillis ?: session.nowMillis()
                    if (item != null) session.recordPlayedEpisode(item)
                    session.rememberPhoneOrigin(request, item)
                    session.activeCastContent = ActiveCastContent(
                        media = pushed.media,
                        recast = pushed.compatRecast,
                        progressEpisode = item?.let(::contentEpisode),
                    )
                    // notice is FirstSuccessGuide only when memory consumes the guide. Otherwise
                    // any earlier notice is cleared to null.
                    session._snapshot.value = session._snapshot.value.copy(
                        state = CastSessionState.Connected(device, updatedPlayback),
                        currentVideo = item,
                        capabilities = castCapabilities(device),
                        lastError = null,
                        startedOver = session.startedOverFor(epoch),
                        notice = if (session.memory.consumeFirstSuccessGuide()) CastSessionNotice.FirstSuccessGuide else null,
                    )
                    session.contentCommandDevice = null
                    // Success fields exist only when diagnostics are enabled and gain an "fb"
                    // entry from castFallbackTag.
                    val successFields = if (uploadDiagEnabled) {
                        CastConnectDiag.successAttributes(
                            timeline = timeline,
                            device = device,
                            resolvedMedia = pushed.media,
                            settingQuality = item?.quality?.code,
                        ) + ("fb" to castFallbackTag(pushed.media, pushed.compatRecast))
                    } else emptyMap()
                    // 播放期看门狗：只取身份字段；诊断开关关时不布
                    session.playWatch = if (uploadDiagEnabled) CastPlayWatch(
                        startedAtMonoMillis = session.elapsedRealtimeMillis(),
                        identity = successFields.filterKeys { key -> key == "dev" || key == "via" || key == "q" || key == "fb" },
                    ) else null
                    // The success event is reported while the lock is still held, after the
                    // snapshot is published.
                    session.events.report("cast_connect_result", buildMap {
                        put("remembered", remembered.toString())
                        put("result", "success")
                        putAll(successFields)
                    })
                    timeline.mark(CastConnectTimeline.Stage.Connected)
                    // Reporting, the entitlement ticker and monitoring all start only after a
                    // successful commit. Monitoring uses the epoch returned by
                    // replacePlaybackMonitoring before the volume read.
                    session.startHeartbeatReporting()
                    session.startEntitlementTicker()
                    session.startMonitoring(monitorEpoch)
                    true
                }
                if (!committed) return@fold Either.Left(CastError.RequestSuperseded)
                Either.Right(Unit)
            },
        )
    }
}
