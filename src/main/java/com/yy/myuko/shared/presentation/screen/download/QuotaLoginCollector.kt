/*
 * Mirrors the login flow into the isLoggedIn state flag and starts post-login loading on each
 * change from logged out to logged in.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * 登录态流收集器：值变化时同步 isLoggedIn 标志位；
 * 从「未登录」切换到「已登录」时在后台作用域启动登录后的加载。
 */
internal class QuotaLoginCollector(
    private val viewModel: DownloadSelectViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The old flag must be read before updateState, otherwise the check would compare the new
        // value with itself. Repeated true values launch nothing, while true, false, true launches
        // again.
        val wasLoggedIn = viewModel.state.value.isLoggedIn
        viewModel.updateState { copy(isLoggedIn = value) }

        if (value && !wasLoggedIn) {
            with(viewModel) {
                backgroundScope.launch { onLoggedIn() }
            }
        }
    }
}
