package com.yy.myuko.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import com.yy.myuko.component.multiplatformsettings.SettingsPrewarm
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt

/**
 * Launch cover painted during cold start.
 *
 * [onDraw] fits the image remembered by [SplashThemeMemory] into the view:
 * the landscape placement from [launchCoverLandscapeImageRect] is tried
 * first, then the portrait placement from [launchCoverPortraitImageRect],
 * with the margins filled in the cover's edge color. If there is no image
 * or no placement, the portrait background resource is drawn across the
 * whole view instead. After [release] nothing is drawn any more.
 */
internal class LaunchCoverView(
  context: Context,
  @DrawableRes private val backgroundRes: Int,
  onHomeSummit: Boolean,
) : View(context) {
  private var released = false

  /**
   * Resolved for the configuration at construction and refreshed on configuration and size
   * changes.
   */
  private var portraitBackground: Drawable? = context.getDrawable(backgroundRes)

  /**
   * A missing or invalid cover resource yields null, which selects the portrait background.
   */
  private val image: Drawable? =
    runCatching { context.getDrawable(SplashThemeMemory.coverImage()) }.getOrNull()

  // Fills the area around the fitted image.
  private val edgePaint = Paint().apply {
    color = context.getColor(SplashThemeMemory.coverEdgeColorFor(onHomeSummit))
  }

  // Inset kept free for the first-run guide actions in landscape.
  private val guideActionsPx = (128 * resources.displayMetrics.density).roundToInt()

  // Whether the first-run guide is still pending; read once, on first use.
  private val guidePending: Boolean by lazy(LazyThreadSafetyMode.NONE) {
    readGuidePending(context)
  }

  init {
    // Default `View` draw sequence skips `onDraw` entirely without a
    // background; this view IS the background.
    setWillNotDraw(false)
  }

  // Reloads the portrait background resource for the current configuration.
  private fun reloadBackground() {
    // After release, reloading would bring back the dropped background.
    if (released) return
    portraitBackground = context.getDrawable(backgroundRes)
    invalidate()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    reloadBackground()
  }

  override fun onDraw(canvas: Canvas) {
    if (released) return
    val image = image
    // Landscape placement first, then portrait; without an image or a
    // placement → the portrait window background.
    val imageRect = if (image != null) {
      val guideInsetPx =
        if (this.width > this.height && guidePending) guideActionsPx else 0
      launchCoverLandscapeImageRect(
        containerWidth = this.width,
        containerHeight = this.height,
        imageIntrinsicWidth = image.intrinsicWidth,
        imageIntrinsicHeight = image.intrinsicHeight,
        trailingInset = guideInsetPx,
      ) ?: launchCoverPortraitImageRect(
        containerWidth = this.width,
        containerHeight = this.height,
        imageIntrinsicWidth = image.intrinsicWidth,
        imageIntrinsicHeight = image.intrinsicHeight,
      )
    } else {
      null
    }
    if (image != null && imageRect != null) {
      // The full-view fill under the image gives the margins the edge color.
      canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), edgePaint)
      image.setBounds(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom)
      image.draw(canvas)
    } else {
      portraitBackground?.apply {
        // Stretched over the whole view, whatever its aspect ratio.
        setBounds(0, 0, this@LaunchCoverView.width, this@LaunchCoverView.height)
        draw(canvas)
      }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    reloadBackground()
  }

  fun release() {
    released = true
    // Dropping the drawable and redrawing leaves the view blank from then on.
    portraitBackground = null
    invalidate()
  }

  private companion object {
    /**
     * Reads the `isFirstLaunch` flag straight from the `appSettings` store;
     * any failure counts as a pending guide.
     */
    fun readGuidePending(context: Context): Boolean =
      runCatching {
        // A missing key also counts as pending.
        SettingsPrewarm.openDirect(context, "appSettings").getBoolean("isFirstLaunch", true)
      }.getOrDefault(true)
  }
}
