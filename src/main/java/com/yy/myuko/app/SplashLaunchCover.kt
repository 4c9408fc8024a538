package com.yy.myuko.app

import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import com.yy.myuko.R

/**
 * Lays a [LaunchCoverView] over the activity during a cold start, so the window shows the launch
 * image until the Compose content draws its first frame; then the cover is released and removed.
 */
object SplashLaunchCover {
    fun install(activity: ComponentActivity) {
        val cover = runCatching {
            LaunchCoverView(activity, R.drawable.launch_cover_bg, onHomeSummit = false)
        }.getOrNull() ?: return
        activity.addContentView(
            cover,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        val view = activity.window.decorView
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
                // The frame being drawn now shows the content; the cover goes after it.
                view.post {
                    cover.release()
                    (cover.parent as? ViewGroup)?.removeView(cover)
                }
                return true
            }
        })
    }
}
