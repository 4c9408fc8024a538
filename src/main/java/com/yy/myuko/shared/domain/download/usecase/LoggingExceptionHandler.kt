/*
 * Logs exceptions that escape background coroutines, with the exception's class name, through the
 * coordinator's logger. It registers under the CoroutineExceptionHandler key, so it can be added
 * to a coroutine context.
 */
package com.yy.myuko.shared.domain.download.usecase

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 兜底后台协程异常处理器。
 */
class LoggingExceptionHandler(
    private val coordinator: BatchDownloadCoordinator
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        coordinator.logger.e(exception) {
            "批量下载后台任务异常（已兜住）: ${exception::class.simpleName}"
        }
    }
}
