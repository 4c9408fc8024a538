/*
 * Defines the home popup slot contract with two implementations. None never offers a popup and
 * records nothing. DefaultCustomPopupSlot first gates on the cloud switch. It then leaves
 * candidate selection to WebPopupSlotSource and all yield, frequency and broken bookkeeping to
 * PopupRulesRepository. pick may reach the network through the source's rule refresh, while
 * hasCachedBeforeNotice only looks at cached bodies.
 */
package com.yy.myuko.shared.data.popup

/** 首页的自定义弹窗位：挑出本次要出的弹窗，并记下公告的让位。 */
interface CustomPopupSlot {
    /** 挑一个本次要出的弹窗；没有为 null。 */
    suspend fun pick(): PopupCandidate?

    /** 缓存里是否已有排在公告前的可出弹窗（不联网）。 */
    fun hasCachedBeforeNotice(): Boolean

    /** 这批公告是否曾让位给自定义弹窗。 */
    fun noticeYieldedBefore(noticeIds: List<String>): Boolean

    /** 记下让位给弹窗的公告。 */
    fun recordNoticeYield(noticeIds: List<String>)

    /** 撤回让位记录。 */
    fun restoreNoticeYield(noticeIds: List<String>)

    /** 弹窗已上屏：计入频次。 */
    fun markShown(candidate: PopupCandidate)

    /** 弹窗正文损坏：此版本不再出。 */
    fun markBroken(candidate: PopupCandidate)

    /** 没有装配弹窗位时：从不出弹窗。 */
    object None : CustomPopupSlot {
        override suspend fun pick(): PopupCandidate? = null
        override fun hasCachedBeforeNotice(): Boolean = false
        override fun noticeYieldedBefore(noticeIds: List<String>): Boolean = false
        override fun recordNoticeYield(noticeIds: List<String>) = Unit
        override fun restoreNoticeYield(noticeIds: List<String>) = Unit
        override fun markShown(candidate: PopupCandidate) = Unit
        override fun markBroken(candidate: PopupCandidate) = Unit
    }
}

/** 默认弹窗位：开关关闭时不出；否则取 Web 来源里优先级最高的候选。 */
class DefaultCustomPopupSlot(
    private val cloudSwitch: CustomPopupSwitch,
    private val repository: PopupRulesRepository,
    private val telemetry: CustomPopupTelemetry,
    private val webPopupSource: WebPopupSlotSource,
) : CustomPopupSlot {
    override suspend fun pick(): PopupCandidate? {
        val state = cloudSwitch.state()
        // Both enabled and h5Enabled must be true. If either is false, the method returns before
        // the source is touched, so no refresh happens.
        if (!state.enabled || !state.h5Enabled) return null
        // maxByOrNull keeps the first of equal maxima. For example, priorities [5, 9, 9] pick the
        // first 9. An empty list gives null.
        return webPopupSource.candidates().maxByOrNull { it.priority }
    }

    override fun hasCachedBeforeNotice(): Boolean {
        val state = cloudSwitch.state()
        if (!state.enabled || !state.h5Enabled) return false
        // Any cached candidate flagged beforeNotice counts here, even one that pick would not
        // choose.
        return webPopupSource.cachedCandidates().any { it.beforeNotice }
    }

    override fun noticeYieldedBefore(noticeIds: List<String>): Boolean = repository.noticeYieldedBefore(noticeIds)

    override fun recordNoticeYield(noticeIds: List<String>) = repository.recordNoticeYield(noticeIds)

    override fun restoreNoticeYield(noticeIds: List<String>) = repository.restoreNoticeYield(noticeIds)

    /**
     * Only popupId is passed, so frequency counts are shared across all content versions of a
     * popup.
     */
    override fun markShown(candidate: PopupCandidate) = repository.recordShown(candidate.popupId)

    /**
     * The version is stored because eligible blocks only an exact version match. A newer content
     * version can therefore show again. A Reject event with reason "broken" and stage "load" is
     * reported as well.
     */
    override fun markBroken(candidate: PopupCandidate) {
        repository.markBroken(candidate.popupId, candidate.version)
        telemetry.report(
            CustomPopupEvent.Reject(candidate.popupId, candidate.kind.name, candidate.trigger, candidate.version, "broken", "load"),
        )
    }
}
