/*
 * Asks the rescue endpoint for a patch using the same fields as a normal check, then filters,
 * downloads and applies it, all on the IO dispatcher. Each step that cannot go on raises a
 * HotplugError. Request, HTTP or decoding failures and an unusable answer give
 * NoDistributablePackage, and a failed download gives DownloadFailed. An answer is used only when
 * it is for the request's patch resource key and its md5 is not marked reverted in
 * RevertedPatchGuard. Synthesis is started through the applyPatch callback, and the result is
 * returned without waiting for it.
 */
package com.yy.myuko.business.hotplug.core.usecase

import android.content.Context
import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.hotplug.core.awaitTerminal
import com.yy.myuko.business.hotplug.core.downloadToPath
import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchCheckRequestDto
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.business.hotplug.model.UpdatePackageType
import com.yy.myuko.business.hotplug.store.RevertedPatchGuard
import com.yy.myuko.business.hotplug.util.getPatchPath
import com.yy.myuko.core.io.absolutePath
import com.yy.myuko.core.platform.logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 救援热更：正常热更失败后，向救援接口（`patch/rescue`）按同一请求要一个救援补丁，
 * 下载到补丁缓存（`patch_<id>.apk`）后直接触发合成。曾被启动自检回退的补丁不再下发。
 */
class RescueHotplugUseCase(
    private val context: Context,
    private val httpClient: HttpClient,
    private val applyPatch: (String) -> Unit,
    private val guard: RevertedPatchGuard,
) {
    private val logger = logger("Hotplug.Rescue")

    suspend operator fun invoke(request: PatchCheckRequest): Either<HotplugError, PatchUpdateResult> =
        withContext(Dispatchers.IO) {
            either {
                // Any exception from the request or from decoding becomes NoDistributablePackage.
                // Arrow's raise works by throwing a CancellationException subclass, so the rethrow
                // below also lets the status raise escape to either with its HTTP message, instead
                // of being caught and rewrapped.
                val response = try {
                    val http = httpClient.post(RESCUE_PATH) {
                        contentType(ContentType.Application.Json)
                        // Built the same way as HotplugClient's check request, including
                        // downloadMode sent as its ordinal.
                        setBody(
                            PatchCheckRequestDto(
                                baseVersion = request.baseVersion,
                                patchVersion = request.patchVersion,
                                deviceId = request.deviceId,
                                baseResourceKey = request.baseResourceKey,
                                patchResourceKey = request.patchResourceKey,
                                context = request.context,
                                downloadMode = request.downloadMode.ordinal,
                            ),
                        )
                    }
                    // A non-2xx status, such as 500, raises with "HTTP 500" in the message; the
                    // body is not read.
                    if (!http.status.isSuccess()) raise(HotplugError.NoDistributablePackage("救援检测失败：HTTP ${http.status.value}"))
                    http.body<RescueCheckResponseDto>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    raise(HotplugError.NoDistributablePackage("救援检测失败：${e.message}"))
                }
                // hasUpdate false, a null patch, or a patch for a different resource key all end
                // in the same "no rescue patch" error.
                val dto = response.patch?.takeIf { response.hasUpdate && it.resourceKey == request.patchResourceKey }
                    ?: raise(HotplugError.NoDistributablePackage("无救援补丁"))
                // The guard is keyed by file md5, so a package that launch self-check once
                // reverted is refused even if it arrives under a new id.
                if (guard.isReverted(dto.fileMd5)) {
                    raise(HotplugError.NoDistributablePackage("救援补丁曾被启动自检回退：${dto.updatePackageId}"))
                }
                // The rescue answer gives no version or size, so version is empty and fileSize is
                // 0. The type is always Patch, and downloadMode falls back to Fetch the same way
                // as in the regular mapping.
                val patch = UpdatePackage(
                    updatePackageId = dto.updatePackageId,
                    updatePackageType = UpdatePackageType.Patch,
                    version = "",
                    fileSize = 0L,
                    fileMd5 = dto.fileMd5,
                    downloadUrl = dto.downloadUrl,
                    resourceKey = dto.resourceKey,
                    downloadMode = DownloadMode.entries.getOrNull(dto.downloadMode ?: -1) ?: DownloadMode.Fetch,
                )
                val path = getPatchPath(context, patch).absolutePath
                // Unlike the base package download, no file size is passed here.
                val event = downloadToPath(patch.downloadUrl, path, patch.fileMd5, patch.downloadMode).awaitTerminal()
                if (event is DownloadEvent.Failure) raise(HotplugError.DownloadFailed("救援补丁下载失败：${event.message}"))
                logger.d { "救援补丁已下载，触发合成：updatePackageId=${patch.updatePackageId}" }
                // applyPatch receives only the package id and returns nothing. The result below
                // therefore reports the patch as applied as soon as synthesis is triggered, with
                // installTimeout 0.
                applyPatch(patch.updatePackageId)
                // A missing taskId, fallbackDepth or updateDesc in the response becomes an empty
                // string or zero.
                PatchUpdateResult.PatchApplied(
                    taskId = response.taskId.orEmpty(),
                    fallbackDepth = response.fallbackDepth ?: 0,
                    updateDesc = response.updateDesc.orEmpty(),
                    installTimeout = 0L,
                    patchPackage = patch,
                    patchFilePath = path,
                )
            }
        }

    private companion object {
        const val RESCUE_PATH = "patch/rescue"
    }
}
