/*
 * Puts known fullscreen ad activities inside the display's safe area by padding their content view
 * with the system bar and display cutout insets. `install` matches the activity's class name,
 * marks its content view in a weak map so each view is set up once, and records the view's
 * starting padding. It then attaches an insets listener that sets padding to that starting padding
 * plus the safe insets from `adSafeInsets`. For Windmill stub activities with no background,
 * `SafeAreaStripsDrawable` paints the added padding black.
 */
package com.yy.myuko.feature.advertising

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap

/**
 * Keeps fullscreen ad activities inside the display's safe area.
 *
 * The system bar and display cutout insets are applied as real padding on the
 * content root of known fullscreen ad activities.
 */
internal object FullscreenAdSafeArea {
    /**
     * Exact class-name matches; Windmill stub activities are matched separately by prefix in
     * `isFullscreenAdActivity`.
     */
    private val activityClassNames = setOf(
        "com.bytedance.sdk.openadsdk.core.component.reward.activity.TTRewardVideoActivity",
        "com.bytedance.sdk.openadsdk.core.component.reward.activity.TTRewardVideoLandscapeActivity",
        "com.bytedance.sdk.openadsdk.core.component.reward.activity.TTFullScreenVideoActivity",
        "com.bytedance.sdk.openadsdk.core.component.reward.activity.TTFullScreenVideoLandscapeActivity",
        "com.qq.e.ads.PortraitADActivity",
        "com.qq.e.ads.LandscapeADActivity",
        "com.qq.e.ads.RewardvideoPortraitADActivity",
        "com.qq.e.ads.RewardvideoLandscapeADActivity",
        "com.kwad.sdk.api.proxy.app.KsRewardVideoActivity",
        "com.kwad.sdk.api.proxy.app.KSRewardLandScapeVideoActivity",
        "com.kwad.sdk.api.proxy.app.KsFullScreenVideoActivity",
        "com.kwad.sdk.api.proxy.app.KsFullScreenLandScapeVideoActivity",
        "com.sigmob.sdk.base.common.AdActivity",
        "com.sigmob.sdk.base.common.PortraitAdActivity",
        "com.sigmob.sdk.base.common.LandscapeAdActivity",
        "com.baidu.mobads.sdk.api.MobRewardVideoActivity",
        "com.beizi.ad.v2.activity.BeiZiNewRewardVideoActivity",
        "com.beizi.ad.v2.activity.BeiZiNewInterstitialActivity",
        "com.beizi.fusion.asnp.adn.ad.widget.activity.ASNPRewardVideoActivity",
        "com.beizi.fusion.asnp.adn.ad.widget.activity.ASNPAdActivity",
        "com.meishu.sdk.activity.SdkInterstitialActivity",
        "com.meishu.sdk.activity.MeishuRewardVideoPlayerActivity",
        "com.meishu.sdk.activity.MeishuRewardH5Activity",
    )

    /**
     * Used as a set of content views already set up; weak keys let views of destroyed activities
     * be collected.
     */
    private val installedContents = WeakHashMap<View, Unit>()

    fun install(activity: Activity) {
        val className = activity.javaClass.name
        if (!isFullscreenAdActivity(className)) return

        val content = activity.findViewById<View>(android.R.id.content) ?: return
        // The listener is already attached, so only a new insets pass is requested and the
        // starting padding is not recorded again, since by now it would include safe-area padding.
        if (installedContents.containsKey(content)) {
            ViewCompat.requestApplyInsets(content)
            return
        }
        installedContents[content] = Unit

        // The listener always adds insets to these values, so repeated dispatches do not stack:
        // with a starting top of 0 and a status bar of 80, the top padding stays 80 rather than
        // growing to 160.
        val baseLeft = content.paddingLeft
        val baseTop = content.paddingTop
        val baseRight = content.paddingRight
        val baseBottom = content.paddingBottom

        // Windmill stub activities without their own background get opaque
        // strips drawn over the area outside the safe-area padding.
        if (activity.javaClass.name.startsWith("com.windmill.sdk.host.stub.StubActivity") &&
            content.background == null
        ) {
            // The drawable reads the view's padding each time it draws, so it follows later inset
            // updates without being replaced.
            content.background = SafeAreaStripsDrawable(content)
        }

        // A view holds one such listener, so this replaces any listener already set on the content
        // view.
        content.setOnApplyWindowInsetsListener { view, insets ->
            applyInsets(baseLeft, baseTop, baseRight, baseBottom, view, insets)
        }
        ViewCompat.requestApplyInsets(content)
    }

    private fun applyInsets(
        baseLeft: Int,
        baseTop: Int,
        baseRight: Int,
        baseBottom: Int,
        view: View,
        insets: WindowInsets,
    ): WindowInsets {
        val compatInsets = WindowInsetsCompat.toWindowInsetsCompat(insets)
        val safeInsets = adSafeInsets(compatInsets, view)
        view.setPadding(
            baseLeft + safeInsets.left,
            baseTop + safeInsets.top,
            baseRight + safeInsets.right,
            baseBottom + safeInsets.bottom,
        )
        // Forces a redraw so a strips background repaints at the new padding.
        view.invalidate()
        // The safe insets are consumed from what is passed on, so child views do not pad for the
        // same area again.
        return requireNotNull(
            compatInsets
                .inset(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom)
                .toWindowInsets(),
        )
    }

    private fun adSafeInsets(compat: WindowInsetsCompat, view: View): Insets {
        val safeTypes = WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout()
        // From API 30, insets are read ignoring visibility, so the ad keeps clear of bars even
        // while they are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return compat.getInsetsIgnoringVisibility(safeTypes)
        }

        // Below API 30, prefer the root insets of the view and fall back to the
        // dispatched insets.
        val candidate = ViewCompat.getRootWindowInsets(view) ?: compat

        // Combine the stable insets with the safe-type insets ignoring visibility.
        val stableInsets = Insets.of(
            candidate.stableInsetLeft,
            candidate.stableInsetTop,
            candidate.stableInsetRight,
            candidate.stableInsetBottom,
        )
        // Takes the larger value per side of the stable insets and the visibility-ignoring
        // safe-type insets.
        val ordinaryInsets = Insets.max(candidate.getInsetsIgnoringVisibility(safeTypes), stableInsets)

        // Subtract what the root reports beyond the dispatched system-window
        // insets, never going below zero.
        val leftover = Insets.subtract(candidate.systemWindowInsets, compat.systemWindowInsets)
        // Example: the root reports a system-window top of 100 while the dispatched insets report
        // 80, giving a leftover of 20, and an ordinary top of 100 becomes 80. If the dispatched
        // value is larger, the leftover is clamped to 0.
        val leftoverInsets = Insets.max(leftover, Insets.NONE)

        return Insets.max(Insets.subtract(ordinaryInsets, leftoverInsets), Insets.NONE)
    }

    /**
     * Windmill stubs are matched by prefix because their class names vary after the shared prefix.
     */
    private fun isFullscreenAdActivity(className: String): Boolean =
        className in activityClassNames ||
            className.startsWith("com.windmill.sdk.host.stub.StubActivity")

    /**
     * Paints the padding bands around the view's inner area black and leaves the inner area
     * unpainted.
     */
    class SafeAreaStripsDrawable(
        private val view: View,
    ) : Drawable() {
        private val paint = Paint().apply {
            color = Color.BLACK
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            // The inner rectangle is the bounds shrunk by the view's current padding on each side.
            val innerLeft = (bounds.left + view.paddingLeft).toFloat()
            val innerTop = (bounds.top + view.paddingTop).toFloat()
            val innerRight = (bounds.right - view.paddingRight).toFloat()
            val innerBottom = (bounds.bottom - view.paddingBottom).toFloat()

            // The top and bottom bands span the full width, while the side bands run only between
            // them, so the corners are painted once.
            canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), innerTop, paint)
            canvas.drawRect(bounds.left.toFloat(), innerBottom, bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
            canvas.drawRect(bounds.left.toFloat(), innerTop, innerLeft, innerBottom, paint)
            canvas.drawRect(innerRight, innerTop, bounds.right.toFloat(), innerBottom, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        // Reported as translucent because the centre of the bounds is left transparent.
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
