/*
 * Tests two launch-time checks of the app. The first is the Gate that keeps or drops a saved-state
 * Bundle by the stamp under SavedStateCodeStamp.KEY. A Bundle stamped by a Gate's onSave comes
 * back unchanged from a second Gate's filter. A Bundle stamped with any other value makes filter
 * return null and sets dropped. The second check is LauncherReentry.shouldFinish, which is true
 * for only one mix of task root, restoring and intent.
 */
package com.yy.myuko.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateGateRobolectricTest {
    /**
     * The activity is built but never created: it only serves as the argument that filter takes.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun stateSavedByThisCodeIsKeptAndStateFromOtherCodeIsDropped() {
        // A Gate that first filters a null Bundle (a fresh start) and then saves, so the Bundle
        // carries the stamp this code writes.
        val saved = Bundle().also { SavedStateCodeStamp.Gate().apply { filter(activity, null) }.onSave(it) }
        val same = SavedStateCodeStamp.Gate()
        assertSame(saved, same.filter(activity, saved))
        assertFalse(same.dropped)

        val old = Bundle().apply { putString(SavedStateCodeStamp.KEY, "1/patch-0.9") }
        val other = SavedStateCodeStamp.Gate()
        assertNull(other.filter(activity, old))
        assertTrue(other.dropped)
    }

    /**
     * Each assertFalse changes one condition from the single true case: the task root, a restore,
     * or a VIEW intent instead of a launcher one.
     */
    @Test
    fun onlyAFreshLauncherIntentOnTopOfATaskFinishes() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        assertTrue(LauncherReentry.shouldFinish(isTaskRoot = false, restoring = false, intent = launcher))
        assertFalse(LauncherReentry.shouldFinish(isTaskRoot = true, restoring = false, intent = launcher))
        assertFalse(LauncherReentry.shouldFinish(isTaskRoot = false, restoring = true, intent = launcher))
        assertFalse(LauncherReentry.shouldFinish(isTaskRoot = false, restoring = false, intent = Intent(Intent.ACTION_VIEW)))
    }
}
