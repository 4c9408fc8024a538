package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchCheckResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** What the cold-start check told the mandatory-update gate. */
sealed interface MandatoryCheckOutcome {
    /** The check failed: whether a mandatory patch is due is unknown. */
    data object Failed : MandatoryCheckOutcome

    /** The check answered; [notice] says whether a patch is mandatory. */
    data class Checked(val notice: MandatoryUpdateNotice) : MandatoryCheckOutcome
}

/**
 * 强更通知总线（进程单例）：热更主流程发布本次检查的强更裁决，强更控制器等待它；
 * 同时记着强更正在拉取（钉住）与主流程已装上的补丁包，供缓存清理保留。
 */
class MandatoryNoticeBus {
    private val outcome = MutableStateFlow<MandatoryCheckOutcome?>(null)
    private val pinned = MutableStateFlow<Set<String>>(emptySet())
    private val applied = MutableStateFlow<Set<String>>(emptySet())

    fun publish(result: MandatoryCheckOutcome) {
        outcome.value = result
    }

    /** Publishes the mandatory notice of [response] for [request]'s patch resource key. */
    fun publishResponse(response: PatchCheckResponse, request: PatchCheckRequest) {
        publish(
            MandatoryCheckOutcome.Checked(
                response.toMandatoryNotice(
                    request.patchResourceKey,
                    request.toMandatoryReportBase(taskId = response.taskId),
                ),
            ),
        )
    }

    /** Publishes [MandatoryCheckOutcome.Failed] unless this run already published an outcome. */
    fun publishFailedIfAbsent() {
        outcome.compareAndSet(null, MandatoryCheckOutcome.Failed)
    }

    /** Waits for this run's outcome. */
    suspend fun awaitOutcome(): MandatoryCheckOutcome = outcome.filterNotNull().first()

    /** Keeps package [updatePackageId] out of the stale-cache clean-up. */
    fun pin(updatePackageId: String) {
        pinned.update { it + updatePackageId }
    }

    /** The normal hot-update flow installed package [updatePackageId] in this process. */
    fun markApplied(updatePackageId: String) {
        applied.update { it + updatePackageId }
    }

    fun isApplied(updatePackageId: String): Boolean = updatePackageId in applied.value

    /** Package ids the stale-cache clean-up must keep. */
    fun keepPatchIds(): Set<String> = pinned.value + applied.value
}
