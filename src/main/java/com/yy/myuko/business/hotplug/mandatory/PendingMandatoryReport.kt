/*
 * Keeps a patch report in a serializable form so it can be stored and later resent. of() captures
 * a PatchReportRequest, and toRequest() rebuilds one from the stored fields.
 */
package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.business.hotplug.model.PatchReportRequest
import kotlinx.serialization.Serializable

@Serializable
data class PendingMandatoryReport(
    private val taskId: String,
    private val deviceId: String,
    private val baseVersion: String,
    private val patchVersion: String? = null,
    /** ErrorCode 的原始 code 值 */
    private val errorCode: Int? = null,
    private val errorMsg: String? = null,
    private val context: Map<String, String> = emptyMap(),
    val traceId: String? = null,
    private val eventTime: Long? = null
) {
    /**
     * The event type is not stored, so every rebuilt request is DownloadFail. The stored int is
     * matched against ErrorCode entries by code; a value with no matching entry becomes null.
     */
    fun toRequest(): PatchReportRequest = PatchReportRequest(
        taskId = taskId,
        eventType = PatchReportEventType.DownloadFail,
        deviceId = deviceId,
        baseVersion = baseVersion,
        patchVersion = patchVersion,
        errorCode = errorCode?.let { c -> ErrorCode.entries.firstOrNull { it.code == c } },
        errorMsg = errorMsg,
        context = context,
        traceId = traceId,
        eventTime = eventTime
    )

    companion object {
        // A null context is saved as an empty map, so a rebuilt request carries an empty context
        // rather than null.
        fun of(r: PatchReportRequest): PendingMandatoryReport = PendingMandatoryReport(
            taskId = r.taskId,
            deviceId = r.deviceId,
            baseVersion = r.baseVersion,
            patchVersion = r.patchVersion,
            errorCode = r.errorCode?.code,
            errorMsg = r.errorMsg,
            context = r.context ?: emptyMap(),
            traceId = r.traceId,
            eventTime = r.eventTime
        )
    }
}
