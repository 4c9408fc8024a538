/*
 * Under Robolectric, writes a small file under the app's files directory and passes its path to
 * BaseApkInstaller. It then inspects the next activity the app started, whose data must be a
 * content URI from the hotplug FileProvider rather than a file path.
 */
package com.yy.myuko.business.hotplug

import com.yy.myuko.business.hotplug.util.BaseApkInstaller
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The downloaded base package goes to the system installer through the manifest's FileProvider. */
@RunWith(RobolectricTestRunner::class)
class BaseApkInstallRobolectricTest {
    @Test
    fun theInstallerGetsThePackageThroughTheManifestsProvider() {
        val context = RuntimeEnvironment.getApplication()
        val apk = File(context.filesDir, "hotplug/base_1.0.18.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // install suspends, so runBlocking waits for the intent to be sent before the shadow is
        // read.
        runBlocking { BaseApkInstaller().install(context, apk.path) }
        val started = shadowOf(context).nextStartedActivity
        assertEquals("content://com.yy.myuko.hotplug.fileprovider/hotplug/base_1.0.18.apk", started.dataString)
    }
}
