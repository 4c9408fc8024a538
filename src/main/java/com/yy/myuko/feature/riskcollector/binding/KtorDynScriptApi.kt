/*
 * Fetches a dynamic-script head and single script blobs, either through the RDIC tunnel when an
 * invoker is supplied or by direct HTTP GETs under basePath. It then maps the wire DTOs into the
 * DynScriptApi model types. head and blob send the same request fields on both paths. A Left from
 * the tunnel or a null envelope data field becomes an all-default DTO. The head reply carries its
 * payload as a JSON string, which is decoded a second time and converted by toModel. Blob replies
 * are copied field by field.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.api.response.ApiResponse
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.feature.riskcollector.dynscript.DynBlobResponse
import com.yy.myuko.feature.riskcollector.dynscript.DynEntry
import com.yy.myuko.feature.riskcollector.dynscript.DynHead
import com.yy.myuko.feature.riskcollector.dynscript.DynHeadResponse
import com.yy.myuko.feature.riskcollector.dynscript.DynPubKeys
import com.yy.myuko.feature.riskcollector.dynscript.DynScriptApi
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 动态脚本 API（/head + /blob）。
 * rdicInvoker 非空时走 RDIC 隧道提交，否则走直连 HTTP。
 */
class KtorDynScriptApi(
    private val client: HttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val basePath: String = "/api/v1/app/client/dynscript",
    private val rdicInvoker: RdicInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null
) : DynScriptApi {

    companion object

    // ── DTO（直连时包在 ApiResponse 信封的 data 中）───

    @Serializable
    internal data class EntryDto(
        @SerialName("script_id") val scriptId: String = "",
        @SerialName("content_version") val contentVersion: Long = 0,
        val sha256: String = "",
        @SerialName("not_after") val notAfter: Long = 0,
        val enabled: Boolean = false
    )

    // Shape of the JSON text held in HeadRespDto.head. Every field has a default, and the injected
    // Json ignores unknown keys, so partial payloads still decode.
    @Serializable
    internal data class HeadInnerDto(
        val kind: String = "",
        @SerialName("app_id") val appId: Long = 0,
        @SerialName("global_version") val globalVersion: Long = 0,
        @SerialName("issued_at") val issuedAt: Long = 0,
        val entries: List<EntryDto> = emptyList()
    )

    // A default instance has success false and globalVersion 0, so a failed fetch always ends with
    // a null head model.
    @Serializable
    internal data class HeadRespDto(
        val success: Boolean = false,
        val kind: String = "",
        @SerialName("global_version") val globalVersion: Long = 0,
        val head: String = "",
        val sig: String = "",
        val algo: String = ""
    )

    // A default instance has both success and found set to false, which is what callers see after
    // any tunnel failure or empty envelope.
    @Serializable
    internal data class BlobRespDto(
        val success: Boolean = false,
        val found: Boolean = false,
        val kind: String = "",
        @SerialName("script_id") val scriptId: String = "",
        @SerialName("content_version") val contentVersion: Long = 0,
        val content: String = "",
        @SerialName("content_sha256") val contentSha256: String = "",
        val sig: String = "",
        val algo: String = "",
        @SerialName("not_after") val notAfter: Long = 0
    )

    override suspend fun head(kind: String): DynHeadResponse {
        /**
         * The transport is chosen once per call by whether rdicInvoker was injected.
         * authSessionManager is only used on the tunnel path.
         */
        val resp: HeadRespDto = if (rdicInvoker != null) {
            val reqBody = buildJsonObject {
                put("kind", kind)
                // The scope field is added only for the kind "risk". For example, "risk" produces
                // {"kind":"risk","scope":"global"}, while any other kind sends just the kind.
                if (kind == "risk") put("scope", "global")
            }
            // The Left branch is discarded, so callers cannot tell a tunnel error from a server
            // reply that had every field at its default.
            rdicInvoker.invokeSemantic(
                "dynscript.head",
                reqBody.toString(),
                HeadRespDto.serializer(),
                authSessionManager,
                true
            ).fold(ifLeft = { HeadRespDto() }, ifRight = { it })
        } else {
            val apiResp = client.get("$basePath/head") {
                parameter("kind", kind)
                if (kind == "risk") parameter("scope", "global")
            }.body<ApiResponse<HeadRespDto>>()
            // A missing data field in the ApiResponse envelope falls back to the default DTO
            // instead of failing.
            apiResp.data ?: HeadRespDto()
        }

        // 解析内层 head JSON
        var model: DynHead? = null
        /**
         * Decoding is skipped when globalVersion is 0 or head is blank, so model stays null in
         * those cases.
         */
        if (resp.globalVersion != 0L && resp.head.isNotBlank()) {
            try {
                val inner = json.decodeFromString(HeadInnerDto.serializer(), resp.head)
                model = inner.toModel()
            } catch (e: Throwable) {
                model = null
            }
        }

        /**
         * sig and algo are copied through unchanged; nothing in this method checks them against
         * head.
         */
        return DynHeadResponse(
            success = resp.success,
            kind = resp.kind,
            globalVersion = resp.globalVersion,
            head = model,
            sig = resp.sig,
            algo = resp.algo
        )
    }

    override suspend fun blob(kind: String, scriptId: String, version: Long): DynBlobResponse {
        val resp: BlobRespDto = if (rdicInvoker != null) {
            val reqBody = buildJsonObject {
                put("kind", kind)
                put("script_id", scriptId)
                put("version", version)
                // version is sent as a JSON number in the tunnel body but as a query string on the
                // direct path.
                if (kind == "risk") put("scope", "global")
            }
            rdicInvoker.invokeSemantic(
                "dynscript.blob",
                reqBody.toString(),
                BlobRespDto.serializer(),
                authSessionManager,
                true
            ).fold(ifLeft = { BlobRespDto() }, ifRight = { it })
        } else {
            val apiResp = client.get("$basePath/blob") {
                parameter("kind", kind)
                parameter("script_id", scriptId)
                parameter("version", version)
                if (kind == "risk") parameter("scope", "global")
            }.body<ApiResponse<BlobRespDto>>()
            // As with head, a null data field yields a default reply with found false.
            apiResp.data ?: BlobRespDto()
        }

        return DynBlobResponse(
            success = resp.success,
            found = resp.found,
            kind = resp.kind,
            scriptId = resp.scriptId,
            contentVersion = resp.contentVersion,
            content = resp.content,
            contentSha256 = resp.contentSha256,
            sig = resp.sig,
            algo = resp.algo,
            notAfter = resp.notAfter
        )
    }

    // Both transports are ignored; callers always receive null.
    override suspend fun pubkeys(kind: String): DynPubKeys? = null

    // Copies the decoded head into the model, converting each EntryDto to a DynEntry one-to-one
    // and keeping the list order.
    private fun HeadInnerDto.toModel(): DynHead = DynHead(
        kind = kind,
        appId = appId,
        globalVersion = globalVersion,
        issuedAt = issuedAt,
        entries = entries.map {
            DynEntry(
                scriptId = it.scriptId,
                contentVersion = it.contentVersion,
                sha256 = it.sha256,
                notAfter = it.notAfter,
                enabled = it.enabled
            )
        }
    )
}
