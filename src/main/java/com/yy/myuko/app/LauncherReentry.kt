package com.yy.myuko.app

import android.content.Intent

/**
 * A launcher tap that starts a second MainActivity on top of a running task (some launchers
 * re-deliver MAIN/LAUNCHER that way) should finish at once and reveal the task as it was.
 */
object LauncherReentry {
    fun shouldFinish(isTaskRoot: Boolean, restoring: Boolean, intent: Intent?): Boolean =
        !isTaskRoot && !restoring && intent != null &&
            intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
}
