/*
 * Collects, in the background, the inputs that decide whether the scan entry is shown, and hands
 * them to ScanEntrySwitch. doRunning starts one coroutine that reads the camera permission
 * declaration, the cached client config and a QR login version. It then publishes them together
 * with an optional debug override. A version that arrives later is published a second time through
 * publishLate. doStopping cancels that coroutine's scope.
 */
package com.yy.myuko.application.scan

import android.content.Context
import android.content.pm.PackageManager

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.auth.local.QrLoginVersionStore
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.presentation.screen.main.me.ScanEntrySwitch
import com.yy.myuko.shared.presentation.screen.main.me.ScanQrVersionLoader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 扫一扫入口开关的生命周期编排。running 阶段在自建作用域里后台收集
 * 三个信号交给 ScanEntrySwitch.publish：
 *  1. ClientConfig（缓存，取不到为 null）
 *  2. Manifest CAMERA 权限声明
 *  3. QR 登录版本（经 ScanQrVersionLoader，晚到的版本再经 publishLate 覆盖）
 * 不阻塞 running；doStopping 时取消作用域。
 */
class ScanEntryExtender : KoinLifecycleExtender {
    /**
     * Set by doRunning and cleared by doStopping, so it is null whenever the extender is not
     * running.
     */
    private var scope: CoroutineScope? = null

    // Manifest 是否声明了 CAMERA 权限
    internal fun cameraDeclared(context: Context): Boolean {
        val requestedPermissions = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
        // requestedPermissions is null when the manifest requests no permissions, and that case
        // counts as not declared.
        return requestedPermissions != null && requestedPermissions.contains("android.permission.CAMERA")
    }

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // With a SupervisorJob, a failing child coroutine does not cancel the scope or its other
        // children.
        val scope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO).also {
            this.scope = it
        }
        scope.launch {
            val hasCamera = runCatching {
                cameraDeclared(koin.get<Context>().applicationContext)
            }.getOrDefault(false)
            val config = try {
                koin.getOrNull<ClientConfigApi>()?.resolveCachedOrNull()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the cancel in doStopping can still end the
                // coroutine, because the Throwable branch below would otherwise swallow it.
                throw e
            } catch (e: Throwable) {
                null
            }
            // Each lambda looks up its Koin dependency only when it is called, so a missing store
            // or API gives null instead of an exception.
            val loader = ScanQrVersionLoader(
                { koin.getOrNull<QrLoginVersionStore>()?.read() },
                { koin.getOrNull<QrLoginVersionStore>()?.save(it) },
                { koin.getOrNull<ClientConfigApi>()?.getClientQrLoginVersion() },
                QR_RETRY_DELAYS_MS,
                { koin.getOrNull<ClientConfigApi>()?.refresh() },
            )
            val version = loader.load(scope, 3000L)
            // If the debug override lookup fails, it is treated as no override.
            val fb = runCatching { ScanEntrySwitch.debugOverride() }.getOrNull()
            ScanEntrySwitch.publish(config, hasCamera, version, fb)
            scanLog.i { ScanEntrySwitch.logLine(config, hasCamera, version, fb) }
            // 后台探测晚到的版本：仅在 publishLate 确认变化时再记日志。
            loader.awaitLate()?.let { v ->
                if (ScanEntrySwitch.publishLate(config, hasCamera, v, fb)) {
                    scanLog.i {
                        // The " late=1" suffix tells this second publication apart from the first
                        // one in the log.
                        ScanEntrySwitch.logLine(config, hasCamera, v, fb) + " late=1"
                    }
                }
            }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // If doRunning has not run, scope is still null here, so this does nothing.
        scope?.cancel()
        scope = null
    }
}

/** 扫一扫入口日志。 */
internal val scanLog = logger("ScanEntry")

/** QR 登录版本取不到时的重试间隔：1s、3s、10s。 */
internal val QR_RETRY_DELAYS_MS: List<Long> = listOf(1_000L, 3_000L, 10_000L)
