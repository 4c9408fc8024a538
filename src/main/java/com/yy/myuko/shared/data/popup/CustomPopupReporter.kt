/*
 * Turns one popup candidate's lifecycle into telemetry events, stamping each with the candidate's
 * id, kind name, trigger and version. The creation time is captured at construction, so show
 * reports its latency from when the reporter was built. show also stores shownAt, which close and
 * abort use to compute the visible duration. Calling either of them before show gives a null
 * duration. Calling show again resets the stamp.
 */
package com.yy.myuko.shared.data.popup

import com.yy.myuko.core.platform.currentTimeMillis

/**
 * 一个弹窗的埋点：按 [candidate] 填公共字段，耗时从创建算起，显示时长从 [show] 算起。
 */
class CustomPopupReporter(
    private val candidate: PopupCandidate,
    private val telemetry: CustomPopupTelemetry,
    private val now: () -> Long = ::currentTimeMillis,
) {
    private val createdAt = now()

    /**
     * A value of -1 means the popup has not been shown yet. The field is volatile so a stamp
     * written on one thread is seen by the others.
     */
    @Volatile
    private var shownAt: Long = -1L

    private val version: Int? get() = candidate.version

    /**
     * For example, shown at 1000 and now 4000 gives 3000. The result is null while shownAt is
     * still -1.
     */
    private fun durationMs(): Long? = shownAt.takeIf { it >= 0 }?.let { now() - it }

    fun show() {
        shownAt = now()
        telemetry.report(CustomPopupEvent.Show(candidate.popupId, candidate.kind.name, candidate.trigger, version, shownAt - createdAt))
    }

    fun click(buttonId: String, actionType: String) {
        telemetry.report(CustomPopupEvent.Click(candidate.popupId, candidate.kind.name, candidate.trigger, version, buttonId, actionType))
    }

    fun close(reason: String, touched: Boolean) {
        telemetry.report(CustomPopupEvent.Close(candidate.popupId, candidate.kind.name, candidate.trigger, version, reason, touched, durationMs()))
    }

    fun reject(reason: String, stage: String) {
        telemetry.report(CustomPopupEvent.Reject(candidate.popupId, candidate.kind.name, candidate.trigger, version, reason, stage))
    }

    /**
     * The stage string is converted through CustomPopupEvent.stageOf. costMs is passed through as
     * given.
     */
    fun abort(reason: String, stage: String, costMs: Long?) {
        telemetry.report(
            CustomPopupEvent.Abort(
                candidate.popupId, candidate.kind.name, candidate.trigger, version, reason,
                CustomPopupEvent.stageOf(stage), costMs, durationMs(),
            ),
        )
    }

    fun track(event: String, costMs: Long? = null) {
        telemetry.report(CustomPopupEvent.Track(candidate.popupId, candidate.kind.name, candidate.trigger, version, event, costMs))
    }

    /** 弹窗里的图片加载失败。 */
    fun imageFail() = track("image_fail")
}
