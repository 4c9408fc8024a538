/*
 * Pins three pure batch-download rules, each called directly with fixed inputs: the retry backoff
 * schedule, when retrying an episode needs the user to confirm a charge, and when a download
 * record keeps a quality label.
 */
package com.yy.myuko.shared.domain.download

import com.yy.myuko.shared.domain.download.model.BatchDownloadTaskStatus
import com.yy.myuko.shared.domain.download.usecase.BatchRetryChargeDecision
import com.yy.myuko.shared.domain.download.usecase.batchRetryChargeDecision
import com.yy.myuko.shared.domain.download.usecase.downloadRecordLabel
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BatchDownloadRulesTest {
    @Test
    fun retryWaitsDoubleFromOneSecondUpToTheCap() {
        // Attempts 0 and 1 both wait 1 000 ms, and each later attempt doubles: 2 → 2 000 and 3 → 4
        // 000. Attempt 9 is held at the 30 000 ms cap passed in.
        assertEquals(
            listOf(1_000L, 1_000L, 2_000L, 4_000L, 30_000L),
            listOf(0, 1, 2, 3, 9).map { ExponentialBatchDownloadRetryPolicy.backoffMillis(it, 30_000L) },
        )
    }

    @Test
    fun retryingAnEpisodeAsksForConfirmationUnlessItIsFreeAndNotExpired() {
        // An expired, already charged episode needs confirmation. When the episode is not expired,
        // status matters only if it was not charged: FAILED retries free, while WAITING needs
        // confirmation.
        assertEquals(BatchRetryChargeDecision.EXPIRED_NEED_CONFIRM, batchRetryChargeDecision(BatchDownloadTaskStatus.FAILED, alreadyCharged = true, expired = true))
        assertEquals(BatchRetryChargeDecision.RETRY_WITHOUT_CHARGE, batchRetryChargeDecision(BatchDownloadTaskStatus.WAITING, alreadyCharged = true, expired = false))
        assertEquals(BatchRetryChargeDecision.RETRY_WITHOUT_CHARGE, batchRetryChargeDecision(BatchDownloadTaskStatus.FAILED, alreadyCharged = false, expired = false))
        assertEquals(BatchRetryChargeDecision.NEED_CONFIRM, batchRetryChargeDecision(BatchDownloadTaskStatus.WAITING, alreadyCharged = false, expired = false))
    }

    @Test
    fun aRecordKeepsOnlyARealQualityLabel() {
        // Only a VideoQuality built with a second, label argument yields a label; the one-argument
        // form gives null.
        assertEquals("超清", downloadRecordLabel(VideoQuality("1080p", "超清")))
        assertNull(downloadRecordLabel(VideoQuality("1080p")))
    }
}
