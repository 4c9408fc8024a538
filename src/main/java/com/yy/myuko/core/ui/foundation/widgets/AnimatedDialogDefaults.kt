package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut

object AnimatedDialogDefaults {
    /** Fades in while growing from 90%, over 200 ms. */
    val enter: EnterTransition = fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.9f)

    /** Fades out while shrinking to 90%, over 150 ms. */
    val exit: ExitTransition = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.9f)
}
