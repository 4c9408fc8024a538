/*
 * Reads the cast entitlement and sends heartbeats; both calls report failure as a CastError Left.
 */
package com.yy.myuko.shared.domain.cast

import arrow.core.Either
import com.yy.myuko.shared.domain.cast.error.CastError

/** 投屏权益：查询当前权益快照，并上报投屏心跳（服务端据此计时扣减）。实现在 data 层。 */
interface CastEntitlementRepository {
    suspend fun entitlement(): Either<CastError, CastEntitlement>

    suspend fun heartbeat(heartbeat: CastHeartbeat): Either<CastError, CastHeartbeatResult>
}
