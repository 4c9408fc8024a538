/*
 * Writes a small export file under the app cache directory and shares it. It then takes the last
 * started activity's intent from the Robolectric shadow and reads the stream URI inside the
 * wrapped intent. The check is that the URI uses the provider authority and the diag-export path
 * rather than the file's own path.
 */
package com.yy.myuko.shared.data.diag

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A sealed diagnostics export goes to the share sheet through the manifest's FileProvider, not as a file URI. */
@RunWith(RobolectricTestRunner::class)
class DiagExportShareRobolectricTest {
    @Test
    fun theExportIsSharedAsAContentUri() {
        val context = RuntimeEnvironment.getApplication()
        // The expected URI below keeps the diag-export folder and the file name, so the file is
        // placed at that path under cacheDir.
        val file = File(context.cacheDir, "diag-export/diag.zqd").apply { parentFile!!.mkdirs(); writeText("sealed") }
        // The length is taken from the file itself after writing.
        assertTrue(shareDiagExportFile(context, DiagExportFile(file.path, file.length())))
        // The started intent wraps the send intent under EXTRA_INTENT, the way a chooser intent
        // does.
        val send = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(
            "content://com.yy.myuko.hotplug.fileprovider/diag-export/diag.zqd",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString(),
        )
    }
}
