/*
 * Adapts UniversalButton to the component's event model, turning every press into
 * SplashButtonEvent.Clicked passed to the caller's handler.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.runtime.Composable
import com.yy.myuko.shared.presentation.widget.UniversalButton

@Composable
fun SplashButton(
    text: String,
    onClick: (SplashButtonEvent) -> Unit
) {
    UniversalButton(
        text = text,
        onClick = {
            onClick(
                SplashButtonEvent.Clicked
            )
        }
    )
}
