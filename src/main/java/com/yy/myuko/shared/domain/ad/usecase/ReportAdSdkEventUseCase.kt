/*
 * Reports one ad SDK event through the repository. An encoded extra is attached only when the
 * event carries an error diagnostic.
 */
package com.yy.myuko.shared.domain.ad.usecase

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdEventExtraEncoder
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdSdkEvent
import com.yy.myuko.shared.domain.ad.AdSdkEventContext

/**
 * 上报一次广告 SDK 事件；错误事件的诊断经 [AdEventExtraEncoder] 编码为 extra。
 * 上报失败只记日志，不影响广告流程。
 */
class ReportAdSdkEventUseCase(
    private val repository: AdRepository,
    private val encoder: AdEventExtraEncoder,
) {
    private val log = logger("ReportAdSdkEvent")

    suspend operator fun invoke(context: AdSdkEventContext, event: AdSdkEvent) {
        // Events without an errorDiagnostic pass a null extra, and the encoder is never called for
        // them.
        val extra = event.errorDiagnostic?.let(encoder::encode)
        // Only the Left side is handled. invoke returns Unit either way, so callers cannot see
        // whether the report reached the server.
        repository.reportEvent(context, event, extra).onLeft { error ->
            log.w { "ad sdk event report failed, slot=${context.slotCode} type=${event.type} error=$error" }
        }
    }
}
