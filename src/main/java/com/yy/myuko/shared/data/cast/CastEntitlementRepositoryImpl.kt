/*
 * Turns the entitlement API's responses into domain objects and every API error into
 * CastError.EntitlementUnknown, so callers never see the underlying network or auth error. Each
 * mapper copies its fields one by one under the same names. The heartbeat path first turns the
 * domain heartbeat into a request, where a video id that does not parse as a Long is sent as null.
 */
package com.yy.myuko.shared.data.cast

import arrow.core.Either
import com.yy.myuko.shared.data.cast.api.CastEntitlementApi
import com.yy.myuko.shared.data.cast.model.CastEntitlementApiData
import com.yy.myuko.shared.data.cast.model.CastHeartbeatApiData
import com.yy.myuko.shared.data.cast.model.CastHeartbeatRequest
import com.yy.myuko.shared.domain.cast.CastEntitlement
import com.yy.myuko.shared.domain.cast.CastEntitlementRepository
import com.yy.myuko.shared.domain.cast.CastHeartbeat
import com.yy.myuko.shared.domain.cast.CastHeartbeatResult
import com.yy.myuko.shared.domain.cast.error.CastError

/** 投屏权益仓库：请求失败一律视为权益未知。 */
class CastEntitlementRepositoryImpl(
    private val api: CastEntitlementApi,
) : CastEntitlementRepository {
    /**
     * fold discards the DomainError: a timeout, an HTTP error and a logged-out session all read as
     * EntitlementUnknown.
     */
    override suspend fun entitlement(): Either<CastError, CastEntitlement> =
        api.getEntitlement().fold({ Either.Left(CastError.EntitlementUnknown) }, { Either.Right(it.toDomain()) })

    /**
     * The same collapse applies to heartbeats; the request is built before the call is made.
     */
    override suspend fun heartbeat(heartbeat: CastHeartbeat): Either<CastError, CastHeartbeatResult> =
        api.heartbeat(heartbeat.toRequest()).fold({ Either.Left(CastError.EntitlementUnknown) }, { Either.Right(it.toDomain()) })
}

/**
 * Fields the server left out arrive with CastEntitlementApiData's defaults (false, 0 or empty, and
 * null for remainSeconds and resetAtMs), and those defaults are passed on unchanged.
 */
private fun CastEntitlementApiData.toDomain() = CastEntitlement(
    canCast = canCast,
    unlimited = unlimited,
    dailyLimit = dailyLimit,
    usedToday = usedToday,
    remainToday = remainToday,
    isVip = isVip,
    vipLevelName = vipLevelName,
    action = action,
    watchAdAvailable = watchAdAvailable,
    adTaskCode = adTaskCode,
    adRewardMinutes = adRewardMinutes,
    adDailyLimit = adDailyLimit,
    remainSeconds = remainSeconds,
    serverTsMs = serverTsMs,
    resetAtMs = resetAtMs,
)

private fun CastHeartbeatApiData.toDomain() = CastHeartbeatResult(
    accepted = accepted,
    reason = reason,
    creditedSeconds = creditedSeconds,
    sessionRealPlaySeconds = sessionRealPlaySeconds,
    todayRealPlaySeconds = todayRealPlaySeconds,
    nextHeartbeatSeconds = nextHeartbeatSeconds,
    serverTsMs = serverTsMs,
)

// The request carries the video id as a number; a non-numeric id is left out.
private fun CastHeartbeat.toRequest() = CastHeartbeatRequest(
    sessionId = sessionId,
    clientTsMs = clientTsMs,
    tvState = tvState,
    videoId = videoId?.toLongOrNull(),
    episodeIndex = episodeIndex,
    episodeName = episodeName,
    positionSec = positionSec,
    tvUdn = tvUdn,
    tvModel = tvModel,
    tvProtocol = tvProtocol,
    phoneDevice = phoneDevice,
    meterMethod = meterMethod,
    clientRealPlaySeconds = clientRealPlaySeconds,
)
