/*
 * Registers a Tinker operation listener that runs in the main process and only while the stored
 * Tinker result code is 0. It tries to clean the patch and rewrites that code only when cleaning
 * is confirmed. It then publishes a load-exception event and timestamps a startup-crash marker.
 * Each step sits in runCatching, so a failure is logged and the later steps still run.
 */
package com.yy.myuko.business.hotplug.core

import android.util.Log
import com.tencent.tinker.entry.ApplicationLike
import com.tencent.tinker.lib.tinker.TinkerInstaller
import com.tencent.tinker.loader.shareutil.ShareIntentUtil
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals
import com.yy.myuko.business.hotplug.event.HotplugOperationEvent
import com.yy.myuko.business.hotplug.store.StartupCrashMarker
import com.yy.myuko.core.platform.LogRedact

class HotplugStartupCrashReporter(
    private val appLike: ApplicationLike,
    private val marker: StartupCrashMarker
) {
    fun install() {
        val application = appLike.application
        TinkerInstaller.setOperationListener(application) {
            // The result intent is read each time the listener fires; without it nothing is done.
            val intent = appLike.tinkerResultIntent ?: return@setOperationListener
            if (ShareIntentUtil.getIntentReturnCode(intent) != 0) return@setOperationListener
            if (!ShareTinkerInternals.isInMainProcess(application)) return@setOperationListener
            // 只有确认补丁已清除后才改写 Tinker 的加载结果
            val cleaned = runCatching {
                cleanPatchAndVerify(application) { targetContext -> ShareTinkerInternals.cleanPatch(targetContext) }
            }.getOrElse {
                Log.e(TAG, LogRedact.line("首次启动崩溃时清除补丁失败", it))
                false
            }
            if (cleaned) {
                runCatching { ShareIntentUtil.setIntentReturnCode(intent, -25) }.onFailure {
                    Log.e(TAG, LogRedact.line("更新 Tinker 崩溃结果失败", it))
                }
            } else {
                Log.e(TAG, "首次启动崩溃时未确认补丁已清除，保留 Tinker 兜底处理")
            }
            // The event and the marker are written whether or not cleaning succeeded.
            runCatching { HotplugEventManager.emitOperationEvent(HotplugOperationEvent.LoadException) }.onFailure {
                Log.e(TAG, LogRedact.line("发布启动崩溃事件失败", it))
            }
            runCatching { marker.write(System.currentTimeMillis()) }.onFailure {
                Log.e(TAG, LogRedact.line("写入启动崩溃标记失败", it))
            }
        }
    }

    private companion object {
        const val TAG = "Hotplug.StartupCrash"
    }
}
