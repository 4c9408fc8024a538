/*
 * Builds real Android view trees under Robolectric and checks what `scanCloseEntries` reports for
 * them. `adPage` builds one 120×120 TextView per configure block in a FrameLayout and lays out the
 * window. The scan then reads the decor view, and its state or probe result is compared. The cases
 * cover a clickable close text, the same text tagged with `AppCloseOverlayMarker`, a text with no
 * click listener and an invisible one.
 */
package com.yy.myuko.shared.presentation.ad

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloseEntryScanRobolectricTest {
    /**
     * Each lambda configures one TextView, so a page's content is set by the blocks passed in. The
     * activity is created, started and resumed by `setup()` before the views are attached.
     */
    private fun adPage(vararg children: TextView.() -> Unit): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        children.forEach { configure ->
            root.addView(TextView(activity).apply(configure), FrameLayout.LayoutParams(120, 120))
        }
        activity.setContentView(root)
        activity.window.decorView.apply {
            // Measuring and laying out the decor view at 1080×1920 px gives every child its
            // 120×120 bounds now. Without this pass the views would still report zero size when
            // the scan reads them.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        return activity
    }

    @Test
    fun aClickableCloseTextIsUsableAndOnlyTheAppOverlayIsSkipped() {
        val page = adPage({ text = "关闭"; setOnClickListener {} })
        // The whole window is scanned from the decor view, not just the root that was set as
        // content.
        val scan = scanCloseEntries(page.window.decorView)
        assertEquals(CloseEntryState.Usable, scan.entry)
        assertEquals(AdCloseProbeResult.Present, scan.toProbeResult())

        // The app's own close button carries the marker and is not taken for the ad's entry.
        val withOverlayOnly = adPage({ text = "关闭"; tag = AppCloseOverlayMarker; setOnClickListener {} })
        assertEquals(AdCloseProbeResult.Absent, scanCloseEntries(withOverlayOnly.window.decorView).toProbeResult())
    }

    @Test
    fun aCloseTextThatCannotBeTappedIsPendingAndAHiddenOneIsNone() {
        // No click listener is set, so the entry is found but cannot be tapped yet.
        val pending = adPage({ text = "跳过" })
        assertEquals(CloseEntryState.Pending, scanCloseEntries(pending.window.decorView).entry)

        // Clickable but INVISIBLE: the scan does not count it at all.
        val hidden = adPage({ text = "关闭"; setOnClickListener {}; visibility = View.INVISIBLE })
        assertEquals(CloseEntryState.None, scanCloseEntries(hidden.window.decorView).entry)
    }
}
