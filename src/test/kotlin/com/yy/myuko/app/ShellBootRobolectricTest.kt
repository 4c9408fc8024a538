package com.yy.myuko.app

import android.content.Intent
import android.net.Uri
import com.yy.myuko.business.hotplug.mandatory.MandatoryCheckOutcome
import com.yy.myuko.business.hotplug.mandatory.MandatoryNoticeBus
import com.yy.myuko.shared.domain.pcscan.PcScanExternalLink
import com.yy.myuko.shared.domain.push.PushClickLink
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell's boot and launch: the cold-start update check, and links handed to the manifest's activity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class ShellBootRobolectricTest {
    @After
    fun stopGraph() = org.koin.core.context.stopKoin()

    @Test
    fun `the boot runs the update check and the backend's no-update answer reaches the mandatory gate`() {
        val bus = KoinPlatform.getKoin().get<MandatoryNoticeBus>()
        val outcome = runBlocking { withTimeout(30_000) { bus.awaitOutcome() } }
        // A failed check would be Failed; the stand-in's seed names no update, so no target is mandatory.
        assertNull((outcome as MandatoryCheckOutcome.Checked).notice.targetPatchVersion)
    }

    @Test
    fun `VIEW links reach the scan hand-off or the push link routing`() {
        val scan = "polyvision://pc-unlock?scene=login&scanCode=c1"
        Robolectric.buildActivity(MainActivityTinker::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(scan))).create()
        assertEquals(scan, PcScanExternalLink.pending.value)
        val controller = Robolectric.buildActivity(MainActivityTinker::class.java).create()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("myuko://video/101")))
        assertEquals("myuko://video/101", PushClickLink.pending.value)
        // The links are this test's: taken, so that no later test's app opens them.
        PcScanExternalLink.take()
        PushClickLink.take("myuko://video/101")
    }

    companion object {
        @org.junit.BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
