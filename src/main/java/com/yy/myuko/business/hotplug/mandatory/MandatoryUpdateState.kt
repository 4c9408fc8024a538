package com.yy.myuko.business.hotplug.mandatory

/**
 * 强制更新视图状态。
 *
 * 阻塞主界面的状态实现 [Blocked]。
 */
sealed interface MandatoryUpdateState {
    /** 空闲,无更新流程。 */
    data object Idle : MandatoryUpdateState

    /** 版本判定中。 */
    data object Checking : MandatoryUpdateState

    /** 阻塞主界面的状态。 */
    sealed interface Blocked : MandatoryUpdateState

    /** 放行,附放行原因。 */
    data class Passed(val reason: PassReason) : MandatoryUpdateState

    /** 校验中。 */
    data object Verifying : Blocked

    /** 下载中,带总字节数与进度。 */
    data class Downloading(val totalBytes: Long, val progress: Float) : Blocked

    /** 安装中。 */
    data object Installing : Blocked

    /** 重启就绪。 */
    data object ReadyToRestart : Blocked

    /** 失败,带失败阶段、尝试次数与是否自动重试。 */
    data class Failed(
        val stage: FailStage,
        val attempt: Int,
        val autoRetrying: Boolean,
    ) : Blocked

    /**
     * 无网络 / 请求失败(不确定最新)。
     */
    data class Offline(
        val targetPatchVersion: String,
        val rechecking: Boolean = false,
        val attempt: Int = 0,
        val autoRetrying: Boolean = false,
    ) : Blocked
}
