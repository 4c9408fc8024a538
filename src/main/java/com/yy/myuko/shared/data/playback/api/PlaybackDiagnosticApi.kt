/*
 * Sends one playback diagnostic report to the "playback.diagnostic" semantic call. The request is
 * encoded with the JSON settings from getRdicParamsJson, and the reply is decoded as
 * PlaybackDiagnosticResponseData.
 */
package com.yy.myuko.shared.data.playback.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.playback.model.PlaybackDiagnosticRequest
import com.yy.myuko.shared.data.playback.model.PlaybackDiagnosticResponseData

/** 播放诊断上报 API（"playback.diagnostic"）；未登录也可上报。 */
class PlaybackDiagnosticApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val session: RdicSessionAuthority? = null,
) {
    /**
     * A Left result is what PlaybackDiagnosticRepositoryImpl treats as a failed report and queues
     * for resending.
     */
    suspend fun report(request: PlaybackDiagnosticRequest): Either<DomainError, PlaybackDiagnosticResponseData> =
        semanticInvoker.invokeSemantic(
            "playback.diagnostic",
            getRdicParamsJson().encodeToString(PlaybackDiagnosticRequest.serializer(), request),
            PlaybackDiagnosticResponseData.serializer(),
            session,
            true,
        )
}
