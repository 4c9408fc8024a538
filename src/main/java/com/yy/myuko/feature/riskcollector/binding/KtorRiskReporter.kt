package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.api.response.ApiResponse
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.feature.riskcollector.RiskAction
import com.yy.myuko.feature.riskcollector.RiskChallenge
import com.yy.myuko.feature.riskcollector.RiskReport
import com.yy.myuko.feature.riskcollector.RiskReporter
import com.yy.myuko.feature.riskcollector.RiskServerResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 上报一轮风控采集（[RiskReport]）并取回服务端判定。注入了 [rdicInvoker] 时经 "risk.report" 语义调用，
 * 否则直接 POST [path]。上报失败抛出，由引擎记为 upload 失败；未知的判定按 ALLOW 计。
 */
class KtorRiskReporter(
    private val client: HttpClient,
    private val path: String = "/api/v1/app/client/risk/report",
    private val rdicInvoker: RdicInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null,
) : RiskReporter {

    @Serializable
    data class ReportReqDto(
        @SerialName("script_id") val scriptId: String,
        @SerialName("script_version") val scriptVersion: Long,
        val platform: String,
        @SerialName("sdk_version") val sdkVersion: String,
        @SerialName("challenge_nonce") val challengeNonce: String,
        @SerialName("collected_at_ms") val collectedAtMillis: Long,
        @SerialName("script_signals") val scriptSignals: Map<String, String>,
        @SerialName("secure_signals") val secureSignals: Map<String, String>,
        @SerialName("collect_errors") val collectErrors: List<String>,
    )

    @Serializable
    data class ChallengeDto(
        val id: String = "",
        val nonce: String = "",
        @SerialName("script_id") val scriptId: String? = null,
        val params: Map<String, String> = emptyMap(),
    )

    @Serializable
    data class ReportRespDto(
        @SerialName("risk_version") val riskVersion: Long = 0,
        val action: String = "",
        val challenge: ChallengeDto? = null,
    )

    override suspend fun upload(report: RiskReport): RiskServerResponse {
        val body = ReportReqDto(
            scriptId = report.scriptId,
            scriptVersion = report.scriptVersion,
            platform = report.platform,
            sdkVersion = report.sdkVersion,
            challengeNonce = report.challengeNonce,
            collectedAtMillis = report.collectedAtMillis,
            scriptSignals = report.scriptSignals,
            secureSignals = report.secureSignals,
            collectErrors = report.collectErrors,
        )
        val resp = if (rdicInvoker != null) {
            val paramsJson = rdicParamsJson.encodeToString(ReportReqDto.serializer(), body)
            rdicInvoker.invokeSemantic("risk.report", paramsJson, ReportRespDto.serializer(), authSessionManager, true)
                .fold({ error -> throw IllegalStateException("risk.report failed: $error") }, { it })
        } else {
            client.post(path) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.body<ApiResponse<ReportRespDto>>().data ?: ReportRespDto()
        }
        return RiskServerResponse(
            riskVersion = resp.riskVersion,
            action = RiskAction.entries.firstOrNull { it.name.equals(resp.action, ignoreCase = true) } ?: RiskAction.ALLOW,
            challenge = resp.challenge?.let { RiskChallenge(it.id, it.nonce, it.scriptId, it.params) },
        )
    }
}
