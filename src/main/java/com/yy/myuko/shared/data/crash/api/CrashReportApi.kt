/*
 * Sends a crash report file to the server via the semantic invoker, wrapped with an optional
 * repeat count. It returns the server's report id, or a DomainError as Left.
 */
package com.yy.myuko.shared.data.crash.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.crash.model.CrashReportFileData
import kotlinx.serialization.Serializable

/**
 * Request body: the report plus how many times it repeated. Whether a null repeatCount appears in
 * the JSON depends on the encoding Json instance's settings.
 */
@Serializable
private data class CrashReportRequest(val report: CrashReportFileData, val repeatCount: Int? = null)

/** The server's receipt of a crash report. */
@Serializable
data class CrashReportApiData(val reportId: String = "")

/** Crash report API ("crash.report"); works signed out too. */
class CrashReportApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The body is encoded with the Json instance from getRdicParamsJson; a response without
     * reportId still decodes, because the field has a default.
     */
    suspend fun report(report: CrashReportFileData, repeatCount: Int? = null): Either<DomainError, CrashReportApiData> =
        semanticInvoker.invokeSemantic(
            "crash.report",
            getRdicParamsJson().encodeToString(CrashReportRequest.serializer(), CrashReportRequest(report, repeatCount)),
            CrashReportApiData.serializer(),
            authSessionManager,
            true,
        )
}
