/*
 * Talks to the hot-update service. Each public call turns a domain request into its serializable
 * DTO, posts it as JSON, and runs the response through failureOrNull before anything is decoded.
 * Both calls run inside call, which turns thrown timeout, DNS, TLS, connection and decoding
 * exceptions into DomainError values but lets coroutine cancellation propagate. The mapping
 * functions at the bottom convert between DTOs and models. Unknown or absent enum codes fall back
 * to fixed defaults (Patch, Fetch), so such a code still yields a model.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context
import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchCheckRequestDto
import com.yy.myuko.business.hotplug.model.PatchCheckResponse
import com.yy.myuko.business.hotplug.model.PatchReportRequest
import com.yy.myuko.business.hotplug.model.PatchReportRequestDto
import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.business.hotplug.model.UpdatePackageDto
import com.yy.myuko.business.hotplug.model.UpdatePackageType
import com.yy.myuko.business.hotplug.util.patchCheckRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * The hot-update service over the hotplug [HttpClient] (base URL and ARC1 signing come with it):
 * `patch/check` answers what to install, `patch/report` takes patch events.
 */
class HotplugClient(private val httpClient: HttpClient) {

    /**
     * A non-success status returns before the body is decoded, so an error body is never handed to
     * the DTO decoder.
     */
    suspend fun check(request: PatchCheckRequest): Either<DomainError, PatchCheckResponse> = call {
        val response = httpClient.post(CHECK_PATH) {
            contentType(ContentType.Application.Json)
            setBody(request.toDto())
        }
        response.failureOrNull() ?: response.body<PatchCheckResponseDto>().toModel().right()
    }

    /**
     * Only the status matters here: the body of a successful report is never read.
     */
    suspend fun report(request: PatchReportRequest): Either<DomainError, Unit> = call {
        val response = httpClient.post(REPORT_PATH) {
            contentType(ContentType.Application.Json)
            setBody(request.toDto())
        }
        response.failureOrNull() ?: Unit.right()
    }

    /**
     * The catch order matters. CancellationException is rethrown first, so cancelling the caller
     * is not reported as DomainError.Unknown. UnknownHostException and SSLException are both
     * IOException subclasses, so they must come before the IOException branch or they would map to
     * NoConnection. A Left returned by the block passes through unchanged.
     */
    private suspend fun <T> call(block: suspend () -> Either<DomainError, T>): Either<DomainError, T> = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpRequestTimeoutException) {
        DomainError.Network.Timeout(e).left()
    } catch (e: SerializationException) {
        DomainError.Serialization.left()
    } catch (e: UnknownHostException) {
        DomainError.Network.DNS(e).left()
    } catch (e: SSLException) {
        DomainError.Network.SSL(e).left()
    } catch (e: IOException) {
        DomainError.Network.NoConnection(e).left()
    } catch (e: Exception) {
        DomainError.Unknown(e).left()
    }

    /**
     * Returns null on any 2xx status, so the caller's elvis falls through to the success branch. A
     * 401 maps to Unauthorized without reading the body. Any other status, such as 503, becomes
     * Http(503, body text), with an empty string if reading the body fails.
     */
    private suspend fun HttpResponse.failureOrNull(): Either<DomainError, Nothing>? = when {
        status.isSuccess() -> null
        status.value == 401 -> DomainError.Network.Unauthorized.left()
        else -> DomainError.Network.Http(status.value, runCatching { bodyAsText() }.getOrDefault("")).left()
    }

    private companion object {
        const val CHECK_PATH = "patch/check"
        const val REPORT_PATH = "patch/report"
    }
}

/**
 * Every field has a default, so a response that omits fields still decodes. For example, a body of
 * only {"hasUpdate":false} yields an empty taskId, zero timeouts and null packages.
 */
@Serializable
internal data class PatchCheckResponseDto(
    val hasUpdate: Boolean = false,
    val fallbackDepth: Int = 0,
    val taskId: String = "",
    val updateDesc: String = "",
    val installTimeout: Long = 0L,
    val forceUpdate: Boolean = false,
    val forceDowngrade: Boolean = false,
    val patch: UpdatePackageDto? = null,
    val upgrade: UpdatePackageDto? = null,
    val quickApply: Boolean = false,
    val targetPatchVersion: String? = null,
    val mandatory: Boolean = false,
)

/**
 * downloadMode goes out as the enum ordinal, so reordering the DownloadMode entries changes what
 * the server receives. The reverse mapping in UpdatePackageDto.toModel relies on the same order.
 */
private fun PatchCheckRequest.toDto() = PatchCheckRequestDto(
    baseVersion = baseVersion,
    patchVersion = patchVersion,
    deviceId = deviceId,
    baseResourceKey = baseResourceKey,
    patchResourceKey = patchResourceKey,
    context = context,
    downloadMode = downloadMode.ordinal,
)

/**
 * eventType is sent as its value, and errorCode as the string form of its code, or null when there
 * is none.
 */
private fun PatchReportRequest.toDto() = PatchReportRequestDto(
    taskId = taskId,
    eventType = eventType.value,
    deviceId = deviceId,
    baseVersion = baseVersion,
    patchVersion = patchVersion,
    errorCode = errorCode?.code?.toString(),
    errorMsg = errorMsg,
    fallbackDepth = fallbackDepth,
    context = context,
    traceId = traceId,
    eventTime = eventTime,
)

/**
 * A field-for-field copy; only the nested packages need their own conversion, and a null package
 * stays null.
 */
internal fun PatchCheckResponseDto.toModel() = PatchCheckResponse(
    hasUpdate = hasUpdate,
    fallbackDepth = fallbackDepth,
    taskId = taskId,
    updateDesc = updateDesc,
    installTimeout = installTimeout,
    forceUpdate = forceUpdate,
    forceDowngrade = forceDowngrade,
    patch = patch?.toModel(),
    upgrade = upgrade?.toModel(),
    quickApply = quickApply,
    targetPatchVersion = targetPatchVersion,
    mandatory = mandatory,
)

/**
 * An updatePackageType that matches no entry's value becomes Patch. downloadMode is read as an
 * ordinal, so a null (mapped to -1) or an index past the last entry becomes Fetch.
 */
internal fun UpdatePackageDto.toModel() = UpdatePackage(
    updatePackageId = updatePackageId,
    updatePackageType = UpdatePackageType.entries.firstOrNull { it.value == updatePackageType } ?: UpdatePackageType.Patch,
    version = version,
    fileSize = fileSize,
    fileMd5 = fileMd5,
    downloadUrl = downloadUrl,
    resourceKey = resourceKey,
    downloadMode = DownloadMode.entries.getOrNull(downloadMode ?: -1) ?: DownloadMode.Fetch,
)

/** The check request built from the app's own install (see [patchCheckRequest]). */
internal val defaultCheckRequestBuilder: suspend (Context, String) -> PatchCheckRequest =
    { context, resourceKey -> context.patchCheckRequest(resourceKey) }
