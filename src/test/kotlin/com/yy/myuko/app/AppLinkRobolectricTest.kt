package com.yy.myuko.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A myuko:// link opened from a browser or another app (no component named) reaches the app's activity. */
@RunWith(RobolectricTestRunner::class)
class AppLinkRobolectricTest {
    @Test
    fun aVideoLinkResolvesToTheMainActivity() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("myuko://video/301")).addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)
        assertEquals(MainActivityTinker::class.java.name, resolved?.activityInfo?.name)
    }
}
