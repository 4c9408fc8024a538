/*
 * States of a base-package download: idle, starting, in progress with its bytes and speed, and
 * then either succeeded with an APK path or failed with a message.
 */
package com.yy.myuko.business.hotplug.model

/** 基础包下载状态 */
// sealed 使用 data class 实现
sealed interface BaseUpgradeDownloadState {
    object Idle : BaseUpgradeDownloadState
    object Starting : BaseUpgradeDownloadState
    data class Downloading(
        private val fraction: Float,//下载进度 0f~1f
        private val downloaded: Long,//已下载字节数
        private val total: Long,//总字节数
        private val bytesPerSecond: Long//下载速度（字节/秒）
    ) : BaseUpgradeDownloadState
    data class Succeeded(private val apkPath: String) : BaseUpgradeDownloadState
    data class Failed(private val message: String) : BaseUpgradeDownloadState
}
