/*
 * Supplies the two probes the environment detector uses: a reflective VirtualCore process check
 * over several class loaders and a scan of virtual container paths, plus their shared logger.
 */
package com.yy.myuko.feature.honeypot.host.internal

import android.content.Context
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

internal val honeypotEnvironmentLogger: Logger by lazy { logger("EnvDetector") }

/**
 * True if toHostPackageNameFromVirtualPath yields non-null for any of the context's virtual
 * container paths.
 */
internal fun hasVirtualContainerPath(context: Context): Boolean =
    virtualContainerPaths(context).any { path -> path.toHostPackageNameFromVirtualPath() != null }

/**
 * 通过反射读取 VirtualCore 的虚拟应用进程类型判定当前是否运行于虚拟应用进程。
 *
 * 每个 [ClassLoader] 独立 `runCatching`：单个 ClassLoader 失败不影响下一个的尝试。
 * 所有 ClassLoader 均返回 `null` 或失败 → 返回 `null`，由上层 [AndroidHoneypotEnvironmentDetector]
 * 降级到 vcontainer path 证据。逐 ClassLoader 失败只汇总成一条调试日志，不向控制台输出堆栈。
 */
internal fun resolveVirtualAppProcess(context: Context): Boolean? =
    resolveVirtualAppProcess(virtualCoreClassLoaders(context))

/**
 * The first loader that yields a Boolean decides, returning at once.
 */
internal fun resolveVirtualAppProcess(classLoaders: List<ClassLoader>): Boolean? {
    var blockedLoaderCount = 0
    // Overwritten on every failure, so the log names the last failing loader.
    var firstBlockedReason: String? = null

    classLoaders.forEach { loader ->
        runCatching {
            // initialize = false loads the class without running its static initializers at
            // lookup.
            val virtualCoreClass = Class.forName(
                "com.lody.virtual.client.core.VirtualCore",
                false,
                loader,
            )
            val virtualCore = virtualCoreClass.getMethod("get").invoke(null)
            // A non-Boolean result becomes null, which is not counted as a failure; the next
            // loader is tried.
            virtualCoreClass.getMethod("isVAppProcess").invoke(virtualCore) as? Boolean
        }.onFailure { cause ->
            blockedLoaderCount += 1
            firstBlockedReason = cause::class.java.simpleName
        }.getOrNull()?.let { return it }
    }

    if (blockedLoaderCount > 0) {
        honeypotEnvironmentLogger.d { "VirtualCore 进程类型读取失败 x${blockedLoaderCount}(${firstBlockedReason})，尝试虚拟路径" }
    }
    // Also reached for an empty list, with nothing logged.
    return null
}
