/*
 * Runs the injected foreground sync only when the repository provider returns one; a failed sync
 * result is rethrown through getOrThrow.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitRepository

/**
 * 回到前台时同步权益：由 [sync] 调用仓库的 onForeground（目录缺失或失败则整体刷新，否则刷新「我的」）。
 * 仓库未注册时不做；同步失败向调用方抛出。
 */
class BenefitProcessSync(
    private val sync: suspend () -> Result<Unit?>,
    private val repository: () -> BenefitRepository?,
) {
    suspend fun onForeground() {
        if (repository() == null) return
        sync().getOrThrow()
    }
}
