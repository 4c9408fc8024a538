package com.yy.myuko.shared.domain.welfare.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** The welfare page's parts as last stored for one account, each with the time it was saved. */
data class WelfarePageSnapshot(
    val taskCenter: WelfareCachedPart<TaskCenterInfo>? = null,
    val rewardPreview: WelfareCachedPart<SignInCalendar>? = null,
    val vipCenterInfo: WelfareCachedPart<VipCenterInfo>? = null,
    val vipPlans: WelfareCachedPart<VipPlansResult>? = null,
    val watchProgress: WelfareCachedPart<WatchDurationProgress>? = null,
)

/** What a memory peek at the prefetched snapshot found. */
sealed interface WelfarePageSnapshotPeek {
    data class Hit(val snapshot: WelfarePageSnapshot) : WelfarePageSnapshotPeek

    /** The prefetch ran and found nothing stored. */
    data object Empty : WelfarePageSnapshotPeek

    /** No prefetch has finished yet. */
    data object NotReady : WelfarePageSnapshotPeek
}

/** Business dates follow UTC+8 whatever the device zone. */
fun welfareBusinessDateOfEpochMs(epochMs: Long): LocalDate =
    Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.of("Asia/Shanghai")).date
