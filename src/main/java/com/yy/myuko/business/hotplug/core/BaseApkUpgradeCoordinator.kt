/*
 * Drives the manual whole-package upgrade in three steps called in order. checkBaseUpgrade yields
 * UpdateAvailable, which carries the original request. downloadBaseUpgrade turns that into a
 * downloaded APK path while holding the run mutex. installBaseUpgrade hands the path to the system
 * installer. Each step returns Either, converting upstream, policy, download and install failures
 * into UpdateCheckError or BaseApkInstallError values.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context
import arrow.core.Either
import arrow.core.left
import arrow.core.raise.either
import arrow.core.right
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.business.hotplug.core.usecase.BaseApkUpdateUseCase
import com.yy.myuko.business.hotplug.error.BaseApkInstallError
import com.yy.myuko.business.hotplug.error.UpdateCheckError
import com.yy.myuko.business.hotplug.model.BaseApkDownloaded
import com.yy.myuko.business.hotplug.model.BaseUpdateResult
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.business.hotplug.util.BaseApkInstaller
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.business.hotplug.util.isHotplugRuntimeSupported
import com.yy.myuko.component.hotplug.HotplugProperties
import com.yy.myuko.core.platform.logger
import java.io.FileNotFoundException
import kotlin.coroutines.cancellation.CancellationException

/**
 * 设置页的手动检查更新：检查有无更新的整包（[HotplugDecisionPolicy.decideManualBase]），
 * 用户确认后下载，再交给系统安装器。下载与热更主流程共用 [HotplugRunMutex]。
 */
class BaseApkUpgradeCoordinator internal constructor(
    private val context: Context,
    private val client: HotplugClient,
    private val decisionPolicy: HotplugDecisionPolicy,
    private val baseApkUpdateUseCase: BaseApkUpdateUseCase,
    private val baseApkInstaller: BaseApkInstaller,
    private val runMutex: HotplugRunMutex,
    private val hotplugProperties: HotplugProperties,
    private val isSupported: Boolean = isHotplugRuntimeSupported(),
    private val buildCheckRequest: suspend (Context, String) -> com.yy.myuko.business.hotplug.model.PatchCheckRequest =
        defaultCheckRequestBuilder,
) {
    private val logger = logger("Hotplug.BaseUpgrade")

    suspend fun checkBaseUpgrade(): Either<UpdateCheckError, BaseUpdateResult> = either {
        // An unsupported runtime stops here, before any request is built or sent.
        if (!isSupported) raise(UpdateCheckError.Unsupported)
        val request = buildCheckRequest(context, hotplugProperties.resourceKey)
        // Client errors pass through toGenericError, which also notifies the UserFacingErrors
        // listener.
        val response = client.check(request).mapLeft { UpdateCheckError.Upstream(it.toGenericError()) }.bind()
        // Only a BaseApkUpdate action reports an update; any other action the policy returns
        // counts as up to date.
        when (val action = decisionPolicy.decideManualBase(request, response).mapLeft { UpdateCheckError.Unknown(it.message) }.bind()) {
            is PatchAction.BaseApkUpdate -> BaseUpdateResult.UpdateAvailable(action.taskId, action.updateDesc, action.upgradePackage, request)
            else -> BaseUpdateResult.UpToDate
        }
    }

    /**
     * The mutex is held for the whole download, so it never overlaps a hotplug run that shares the
     * same mutex instance.
     */
    suspend fun downloadBaseUpgrade(pending: BaseUpdateResult.UpdateAvailable): Either<UpdateCheckError, BaseApkDownloaded> =
        runMutex.withLock {
            either {
                // The action is rebuilt from the pending result so the use case receives the same
                // task, description and package that the check returned.
                val action = PatchAction.BaseApkUpdate(pending.taskId, pending.updateDesc, pending.upgradePackage)
                // A successful result other than BaseApkReady is raised as Unknown, with the
                // result's class name in the message.
                when (val result = baseApkUpdateUseCase(pending.request, action).mapLeft { UpdateCheckError.DownloadFailed(it.message) }.bind()) {
                    is PatchUpdateResult.BaseApkReady ->
                        BaseApkDownloaded(result.taskId, result.updateDesc, result.upgradePackage, result.apkPath)
                    else -> raise(UpdateCheckError.Unknown("整包下载结果异常：${result::class.simpleName}"))
                }
            }
        }

    suspend fun installBaseUpgrade(downloaded: BaseApkDownloaded): Either<BaseApkInstallError, Unit> = try {
        // Without the user's permission to install packages from this app, nothing is installed
        // and PermissionDenied is returned.
        if (!context.packageManager.canRequestPackageInstalls()) {
            BaseApkInstallError.PermissionDenied.left()
        } else {
            baseApkInstaller.install(context, downloaded.apkPath).right()
        }
    } catch (e: CancellationException) {
        // Cancellation propagates unchanged rather than becoming an install error.
        throw e
    } catch (e: FileNotFoundException) {
        // Caught before the general Exception branch, so a missing APK file is reported as
        // ApkMissing instead of InstallFailed.
        BaseApkInstallError.ApkMissing.left()
    } catch (e: Exception) {
        logger.w(e) { "整包安装失败：taskId=${downloaded.taskId}" }
        // A null exception message falls back to a fixed install-failed text.
        BaseApkInstallError.InstallFailed(e.message ?: "安装失败").left()
    }
}
