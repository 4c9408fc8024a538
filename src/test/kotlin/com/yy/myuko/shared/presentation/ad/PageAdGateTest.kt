/*
 * Checks that `runPlayerInterstitialGate` remembers a failed load in `PageAdGateFailureMemory`. It
 * skips further requests until the memory window has passed on a test clock. The request lambda
 * counts calls and always fails with a timeout.
 */
package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import com.yy.myuko.shared.domain.ad.AdError
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PageAdGateTest {
    @Test
    fun loadFailureIsRememberedAndSkipsRequestsUntilTheMemoryRunsOut() = runBlocking {
        val clock = TestTimeSource()
        // The memory and the gate share one `TestTimeSource`, so advancing it moves both.
        val memory = PageAdGateFailureMemory(clock)
        // No release timeout; a failure is remembered for 60 000 ms.
        val options = PageAdGateOptions(releaseAfterMs = null, failureMemoryMs = 60_000L)
        var requests = 0
        // Each call gets a new, empty shared flow, so no event from an earlier call carries over.
        suspend fun gate() = runPlayerInterstitialGate(options, memory, MutableSharedFlow(), clock) {
            requests++
            Either.Left(AdError.Timeout)
        }

        assertEquals(Either.Left(AdError.Timeout), gate().result)
        // Within the memory window no request is made: a null result with no wait marks the skip.
        val skipped = gate()
        assertNull(skipped.result)
        assertEquals(0L, skipped.waitMs)
        assertEquals(1, requests)

        // 60 s equals `failureMemoryMs`, so the remembered failure no longer applies and the next
        // call makes a request again.
        clock += 60.seconds
        gate()
        assertEquals(2, requests)
    }
}
