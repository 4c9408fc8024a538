package com.yy.myuko.api.secure.bootstrap

/** Bootstrap 拉取流程的报告状态。 */
sealed interface BootstrapState {
    /** 首次加载或重新触发期间。 */
    data object Loading : BootstrapState

    /** 已拿到配置。 */
    data class Ready(val config: BootstrapConfig) : BootstrapState

    /** [attempt] 记录失败的那次尝试，[cause] 是失败原因。 */
    data class Failed(val attempt: Long, val cause: Throwable) : BootstrapState
}
