/*
 * Sends capability task results through KtorCapabilityResultReporter with an RdicInvoker whose
 * isOnline check always answers false. The test expects report to throw rather than return
 * normally.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.component.ktor.addressing.rdic.PendingTable
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.component.ktor.addressing.rdic.RequestBus
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskResult
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskStatus
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class KtorCapabilityResultReporterTest {
    /** A report that the tunnel answers with an error fails, so the results are not taken as delivered. */
    @Test
    fun aReportTheTunnelRefusesFails() = runBlocking {
        val offline = RdicInvoker(RequestBus(), PendingTable(), 1_000L, isOnline = { false })
        val reporter = KtorCapabilityResultReporter(HttpClient(CIO), rdicInvoker = offline)
        val result = CapabilityTaskResult("t1", "dns", CapabilityTaskStatus.SUCCESS, 1L, 2L)
        // runCatching turns any thrown exception into isFailure, so a failure of any type passes.
        assertTrue(runCatching { reporter.report(listOf(result)) }.isFailure)
    }
}
