/*
 * Wraps two semantic operations that share the invoker and session manager and return DomainError
 * unmapped; CastEntitlementRepositoryImpl decides what a failure means.
 */
package com.yy.myuko.shared.data.cast.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cast.model.CastEntitlementApiData
import com.yy.myuko.shared.data.cast.model.CastHeartbeatApiData
import com.yy.myuko.shared.data.cast.model.CastHeartbeatRequest

/** 投屏权益 API：cast.entitlement（当前权益快照）与 cast.heartbeat（投屏心跳，服务端据此计时）。需登录。 */
class CastEntitlementApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val sessionManager: AuthSessionManager? = null,
) {
    /**
     * The entitlement call takes no arguments, so its params are the literal empty JSON object.
     */
    suspend fun getEntitlement(): Either<DomainError, CastEntitlementApiData> =
        semanticInvoker.invokeSemantic("cast.entitlement", "{}", CastEntitlementApiData.serializer(), sessionManager)

    /**
     * The heartbeat request is encoded with rdicParamsJson; its video id is already a Long or null
     * by the time it gets here.
     */
    suspend fun heartbeat(request: CastHeartbeatRequest): Either<DomainError, CastHeartbeatApiData> =
        semanticInvoker.invokeSemantic(
            "cast.heartbeat",
            rdicParamsJson.encodeToString(CastHeartbeatRequest.serializer(), request),
            CastHeartbeatApiData.serializer(),
            sessionManager,
        )
}
