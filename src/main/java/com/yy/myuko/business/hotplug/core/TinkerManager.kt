/*
 * Sets up Tinker once per process in preinitialize. That call stores the ApplicationLike, installs
 * the startup crash reporter, hands Tinker the redacting logger, enables synthesis retry with a
 * cap of five, installs Tinker with this package's reporters and listener, and schedules a
 * one-time retry check on the main thread. initialize is a separate call that only records that it
 * happened. The stored ApplicationLike is shared by applicationLike and setUpgradeRetryEnable, so
 * both depend on preinitialize having run first.
 */
package com.yy.myuko.business.hotplug.core

import android.os.Build
import android.os.Looper
import android.os.Process

import com.tencent.tinker.entry.ApplicationLike
import com.tencent.tinker.lib.library.TinkerLoadLibrary
import com.tencent.tinker.lib.patch.UpgradePatch
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper
import com.tencent.tinker.lib.tinker.TinkerInstaller
import com.tencent.tinker.lib.util.UpgradePatchRetry
import com.tencent.tinker.loader.TinkerRuntimeException
import com.yy.myuko.business.hotplug.store.createStartupCrashMarker
import com.yy.myuko.core.platform.logger

/**
 * Tinker 初始化入口。
 *
 * 拆分为 preinitialize / initialize 两阶段：
 * - preinitialize：启动崩溃上报 + logger 接管 + 开启 upgradeRetry + 安装 Tinker
 * - initialize：仅做防重复初始化标记，不做额外安装
 */
object TinkerManager {

    private val logger = logger("TinkerManager")

    /** Application like（preinitialize 后可用）。 */
    private var _applicationLike: ApplicationLike? = null
    /**
     * Throws NullPointerException if read before preinitialize has assigned the backing field.
     */
    val applicationLike: ApplicationLike
        get() = _applicationLike!!

    private var isInitialize = false
    private var isPreInitialize = false

    private fun installPatchedNativeLibraryPath(like: ApplicationLike) {
        // Returns early when no library-to-md5 map is returned for the loaded patch.
        val loadLibraryMd5 = TinkerApplicationHelper.getLoadLibraryAndMd5(like) ?: return
        // Takes the preferred ABI for this process's bitness. For example, a 64-bit process whose
        // first 64-bit ABI is arm64-v8a then looks for patch keys starting with lib/arm64-v8a/.
        val abi = (if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS)
            .firstOrNull()
            ?: throw TinkerRuntimeException("无法确定当前进程 ABI")
        val hasNativeForAbi = loadLibraryMd5.keys.any { it.startsWith("lib/$abi/") }
        if (!hasNativeForAbi) return

        // A failed injection throws, and the exception propagates out of installTinker and
        // preinitialize before isPreInitialize is set.
        if (!TinkerLoadLibrary.installNavitveLibraryABI(like.application, abi)) {
            throw TinkerRuntimeException("补丁 native 目录注入失败，abi=$abi")
        }
        logger.d { "补丁 native 目录注入成功，abi=$abi" }
    }

    /**
     * 安装 Tinker：注册 reporter/listener/结果 service 与 UpgradePatch，并注入补丁 native 目录。
     * 由 [preinitialize] 调用。
     */
    private fun installTinker(like: ApplicationLike) {
        val loadReporter = TinkerLoadReporter(like.application)
        val patchReporter = TinkerPatchReporter(like.application)
        val patchListener = TinkerPatchListener(like.application)
        val upgradePatchProcessor = UpgradePatch()
        val patchResultServiceClazz = TinkerResultService::class.java

        TinkerInstaller.install(
            like,
            loadReporter,
            patchReporter,
            patchListener,
            patchResultServiceClazz,
            upgradePatchProcessor,
        )
        installPatchedNativeLibraryPath(like)
    }

    /**
     * 在主线程空闲时检查一次：若上次补丁合成未完成，则重新合成。
     */
    private fun scheduleUpgradeRetry(like: ApplicationLike) {
        val application = like.application
        Looper.getMainLooper().queue.addIdleHandler {
            Result.runCatching { UpgradePatchRetry.getInstance(application).onPatchRetryLoad() }
                .onSuccess { loaded ->
                    if (loaded) logger.w { "上次补丁合成没完成，冷启重新合成" }
                }
                .onFailure { e -> logger.w(e) { "冷启补丁重合成检查失败" } }
            // Returning false removes the idle handler, so the check runs only once, at the first
            // idle moment after it is added.
            false
        }
    }

    /**
     * 业务侧初始化完成后调用。
     * 当前安装逻辑已在 [preinitialize] 完成，这里只防重复初始化。
     */
    fun initialize(appLike: ApplicationLike) {
        if (isInitialize) {
            logger.e { "Tinker 已经初始化，请勿重复初始化" }
            return
        }
        isInitialize = true
    }

    /**
     * 预初始化，按顺序接线 —
     * 启动崩溃上报 -> 接管 logger -> 开启 upgradeRetry -> 安装 Tinker -> 调度重试。
     */
    fun preinitialize(appLike: ApplicationLike) {
        if (isPreInitialize) {
            logger.e { "Tinker 已经预初始化，请勿重复预初始化" }
            return
        }
        // This is assigned before setUpgradeRetryEnable below, which reads applicationLike and
        // would otherwise throw.
        _applicationLike = appLike

        val application = appLike.application
        val startupCrashMarker = createStartupCrashMarker(application)
        HotplugStartupCrashReporter(appLike = appLike, marker = startupCrashMarker).install()

        TinkerInstaller.setLogIml(TinkerLogcat)
        setUpgradeRetryEnable(true)
        // 补丁合成最多重试 5 次。
        UpgradePatchRetry.getInstance(appLike.application).setMaxRetryCount(5)

        installTinker(appLike)
        scheduleUpgradeRetry(appLike)

        // The flag is set last, so a throw from any earlier step leaves it false and a later call
        // repeats the whole sequence.
        isPreInitialize = true
    }

    /**
     * 开关补丁合成重试。
     */
    fun setUpgradeRetryEnable(enable: Boolean) {
        UpgradePatchRetry.getInstance(applicationLike.application).apply {
            setRetryEnable(enable)
        }
    }
}
