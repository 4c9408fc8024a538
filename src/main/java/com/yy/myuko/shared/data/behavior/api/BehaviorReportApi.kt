/*
 * Sends a batch of behaviour events as one "behavior.report" semantic call. The events are wrapped
 * in a request object and encoded with the Json from getRdicParamsJson. The reply is decoded into
 * a single success flag.
 */
package com.yy.myuko.shared.data.behavior.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.behavior.model.BehaviorEventDto
import kotlinx.serialization.Serializable

/**
 * The wire body is an object holding one events array, so the list is never sent as a bare JSON
 * array.
 */
@Serializable
private data class BehaviorReportRequest(val events: List<BehaviorEventDto>)

/** The report op's answer. */
@Serializable
data class BehaviorReportApiData(val success: Boolean = false)

/** Behaviour report API ("behavior.report"): sends a batch of events; works signed out too. */
class BehaviorReportApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val session: RdicSessionAuthority? = null,
) {
    /**
     * Passes the session and a literal true to invokeSemantic. The result is a DomainError or the
     * decoded answer, and success falls back to false when the reply omits it.
     */
    suspend fun report(events: List<BehaviorEventDto>): Either<DomainError, BehaviorReportApiData> =
        semanticInvoker.invokeSemantic(
            "behavior.report",
            getRdicParamsJson().encodeToString(BehaviorReportRequest.serializer(), BehaviorReportRequest(events)),
            BehaviorReportApiData.serializer(),
            session,
            true,
        )
}
