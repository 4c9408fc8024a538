/*
 * Sends capability task results to the server, first mapping each one to a serializable ResultDto.
 * When an RdicInvoker is given, the request is encoded to JSON and sent as the "capability.report"
 * semantic call with the optional session authority. Otherwise it is POSTed as JSON to path
 * through the HttpClient.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.api.response.ApiResponse
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.feature.riskcollector.capability.CapabilityResultReporter
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 将 [CapabilityTaskResult] 列表上报给服务端。
 *
 * - 若注入了 [RdicInvoker]：经 RDIC 逻辑寻址上报。
 * - 未注入：直接 POST [path]。
 */
class KtorCapabilityResultReporter(
    private val client: HttpClient,
    private val path: String = "/api/v1/app/client/capability/report",
    private val rdicInvoker: RdicInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null,
) : CapabilityResultReporter {

    companion object

    /**
     * Wire form of one result: status travels as its enum constant name, and error and sig
     * serialize as null when absent.
     */
    @Serializable
    data class ResultDto(
        @SerialName("task_id") val taskId: String,
        @SerialName("plugin_id") val pluginId: String,
        val status: String,
        @SerialName("started_at_ms") val startedAtMs: Long,
        @SerialName("finished_at_ms") val finishedAtMs: Long,
        val fields: Map<String, String>,
        val error: String? = null,
        val sig: String? = null,
    )

    @Serializable
    data class ReportReqDto(val results: List<ResultDto>)

    /**
     * success falls back to false when the response omits the field.
     */
    @Serializable
    data class ReportRespDto(val success: Boolean = false)

    /**
     * Copies each field one to one, apart from status, which becomes status.name.
     */
    private fun CapabilityTaskResult.toDto() = ResultDto(
        taskId = taskId,
        pluginId = pluginId,
        status = status.name,
        startedAtMs = startedAtMs,
        finishedAtMs = finishedAtMs,
        fields = fields,
        error = error,
        sig = sig,
    )

    override suspend fun report(list: List<CapabilityTaskResult>) {
        /**
         * An empty list returns before any network call, so nothing is sent.
         */
        if (list.isEmpty()) return
        val body = ReportReqDto(results = list.map { it.toDto() })
        /**
         * The RDIC route takes precedence: when rdicInvoker is set, client and path are never
         * used.
         */
        if (rdicInvoker != null) {
            // invokeSemantic receives its parameters as a JSON string, so the body is encoded
            // here.
            val paramsJson = rdicParamsJson.encodeToString(ReportReqDto.serializer(), body)
            rdicInvoker.invokeSemantic<ReportRespDto>(
                "capability.report",
                paramsJson,
                ReportRespDto.serializer(),
                authSessionManager,
                true,
            ).onLeft { error -> throw IllegalStateException("capability.report failed: $error") }
            // Returning here keeps the direct POST from running as well.
            return
        }
        val resp: HttpResponse = client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        /**
         * The response is decoded as ApiResponse<ReportRespDto>, but report returns Unit, so the
         * decoded value is not passed back.
         */
        resp.body<ApiResponse<ReportRespDto>>()
    }
}
