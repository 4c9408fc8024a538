/*
 * Logs a storage-footer flow failure as a warning; the collector is unused, so nothing is emitted
 * in place of the error.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.downloadTraceLogger
import kotlinx.coroutines.flow.FlowCollector

// 存储页脚流失败时被 catch 接住，留条 WARN 别静默吞。
internal class StorageFooterErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<String>, e: Throwable) {
        downloadTraceLogger.w { "storage footer failed error=$e" }
    }
}
