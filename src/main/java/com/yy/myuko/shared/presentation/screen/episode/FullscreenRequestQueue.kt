package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.State

/**
 * 构造全屏请求入口：经 [resolveWide] 把原始意图折成 wide 后提交给 [queue]；
 * 返回 null（已排队）时调用 [onQueued]，否则把结果交给 [dispatch]。
 */
fun createFullscreenRequester(
    queue: FullscreenRequestQueue,
    switching: State<Boolean>,
    resolveWide: (Boolean) -> Boolean,
    dispatch: (Boolean) -> Unit,
    onQueued: () -> Unit,
): (Boolean) -> Unit = { landscape ->
    val wide = resolveWide(landscape)
    when (val item = queue.submit(wide, switching.value)) {
        // A null result means the request was queued rather than handed back for dispatch.
        null -> onQueued()
        else -> dispatch(item)
    }
}
