/*
 * Shows a toast inside a Compose Dialog whose Android window is reconfigured to act as an overlay
 * rather than a modal dialog. ToastPlatformWindow turns safe-drawing and IME insets into pixel
 * offsets, then passes gravity and offsets to ToastAndroidWindowEffect. That effect finds the
 * dialog's Window by walking up the view parents and rewrites its flags, size and position. When
 * the toast config intercepts outside clicks, the window fills the screen and consumes touches;
 * otherwise it wraps its content and lets touches reach the host. The host activity's light or
 * dark system bar icons are copied onto the dialog window.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsControllerCompat
import com.yy.myuko.core.ui.foundation.dialogs.PlatformDialogProperties
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import android.graphics.Color as AndroidColor

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ToastPlatformWindow(
    toast: Toast?,
    position: ToastPosition,
    visibleState: MutableTransitionState<Boolean>,
    style: ToastStyle,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val layoutDirection = LocalLayoutDirection.current
    val safeDrawing = MyukoWindowInsets.safeDrawing
    val windowShadowMargin = style.windowShadowMargin

    // The shadow margin is subtracted so the visible toast body, not the window edge with its
    // shadow, sits at the configured margin. Clamping to zero stops a large shadow from giving a
    // negative offset.
    val horizontalMarginPx = with(density) {
        (TOAST_SCREEN_HORIZONTAL_MARGIN - windowShadowMargin).coerceAtLeast(0.dp).roundToPx()
    }
    val topOffsetPx = with(density) {
        (style.padding - windowShadowMargin).coerceAtLeast(0.dp).roundToPx()
    }
    val bottomOffsetPx = with(density) {
        (style.bottomOffset - windowShadowMargin).coerceAtLeast(0.dp).roundToPx()
    }

    val left = safeDrawing.getLeft(density, layoutDirection)
    val right = safeDrawing.getRight(density, layoutDirection)
    val top = safeDrawing.getTop(density)
    // Takes the larger of the safe-drawing and keyboard insets, so a bottom toast stays above an
    // open keyboard.
    val bottom = maxOf(safeDrawing.getBottom(density), WindowInsets.ime.getBottom(density))

    // Takes the screen width in px, subtracts both side insets and two margins, then clamps and
    // converts back to dp. For example, a 400 px screen with no insets and 16 px margins gives 368
    // px.
    val maxWidth = with(density) {
        (configuration.screenWidthDp.dp.roundToPx() - left - right - horizontalMarginPx * 2)
            .coerceAtLeast(0)
            .toDp()
    }

    // Window offsets relative to the gravity anchor, compensating for asymmetric insets.
    val offsetX = (left - right) / 2
    // For Top and Bottom, Android measures y inward from the anchoring edge, so the inset plus the
    // style offset is added. For Center, with top 100 and bottom 40, y is 30, which moves the
    // window down to the middle of the safe area.
    val offsetY = when (position) {
        ToastPosition.Top -> top + topOffsetPx
        ToastPosition.Center -> (top - bottom) / 2
        ToastPosition.Bottom -> bottom + bottomOffsetPx
    }

    // Both flags are false when toast is null.
    val interceptOutsideClick = toast?.config?.interceptOutsideClick == true
    val interceptBackPress = toast?.config?.interceptBackPress == true

    // onDismissRequest does nothing, so the dialog goes away only when the caller stops composing
    // it.
    Dialog(
        onDismissRequest = {},
        properties = PlatformDialogProperties(
            false,
            false,
            false,
            interceptOutsideClick,
            scrimColor = Color.Transparent,
        ),
    ) {
        // Called inside the dialog content so that LocalView belongs to the dialog's own window.
        ToastAndroidWindowEffect(
            interceptOutsideClick = interceptOutsideClick,
            passThroughOutsideClick = !interceptOutsideClick,
            interceptBackPress = interceptBackPress,
            gravity = toAndroidGravity(position),
            x = offsetX,
            y = offsetY,
        )

        // In intercepting mode the window is MATCH_PARENT, so the box must fill it for the
        // click-consuming layer to cover everything.
        Box(
            modifier = if (interceptOutsideClick) {
                Modifier.fillMaxSize()
            } else {
                Modifier.widthIn(max = maxWidth)
            },
        ) {
            // currentState stays true until an exit transition finishes, so interception lasts
            // through the exit animation.
            if (visibleState.currentState) {
                if (interceptBackPress) {
                    // Swallow back presses while the toast is shown.
                    BackHandler(onBack = {})
                }
                if (interceptOutsideClick) {
                    // Full-screen layer that consumes clicks outside the toast.
                    Box(
                        Modifier
                            .clickable(
                                interactionSource = null,
                                indication = LocalFocusRingOnlyIndication.current,
                                enabled = true,
                                onClick = {},
                            )
                            .fillMaxSize(),
                    )
                }
            }

            if (interceptOutsideClick) {
                ToastFullscreenContainer(position, visibleState, style, content)
            } else {
                ToastAnimatedContent(visibleState, style, content)
            }
        }
    }
}

@Composable
private fun ToastAndroidWindowEffect(
    interceptOutsideClick: Boolean,
    passThroughOutsideClick: Boolean,
    interceptBackPress: Boolean,
    gravity: Int,
    x: Int,
    y: Int,
) {
    val view = LocalView.current
    // Keyed on every input, so one lambda reapplies the same configuration from all three call
    // sites below.
    val applyWindow = remember(view, interceptOutsideClick, passThroughOutsideClick, interceptBackPress, gravity, x, y) {
        {
            // If no DialogWindowProvider ancestor is found, nothing is applied.
            findDialogWindowProvider(view)?.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(AndroidColor.TRANSPARENT))
                keepHostSystemBarAppearance(window, view)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                if (interceptBackPress) {
                    // A not-focusable window gets no key events, so back presses reach the host
                    // unless interception is requested.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }
                // NOT_TOUCHABLE sends every touch to the windows behind. Clearing both flags lets
                // the full-screen window capture all touches.
                if (passThroughOutsideClick) {
                    window.addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    )
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
                // The params object is assigned back so the window applies the changed values.
                window.attributes = window.attributes.apply {
                    width = if (interceptOutsideClick) {
                        WindowManager.LayoutParams.MATCH_PARENT
                    } else {
                        WindowManager.LayoutParams.WRAP_CONTENT
                    }
                    height = if (interceptOutsideClick) {
                        WindowManager.LayoutParams.MATCH_PARENT
                    } else {
                        WindowManager.LayoutParams.WRAP_CONTENT
                    }
                    // In intercepting mode the window sits at the origin and fills the screen, and
                    // ToastFullscreenContainer handles positioning in Compose.
                    this.gravity = if (interceptOutsideClick) {
                        Gravity.TOP or Gravity.START
                    } else {
                        gravity
                    }
                    this.x = if (interceptOutsideClick) 0 else x
                    this.y = if (interceptOutsideClick) 0 else y
                    this.dimAmount = 0f
                }
            }
        }
    }

    // Applies the settings now and again on the view's next message-queue pass, so later window
    // changes are replaced. onDispose is empty because the window goes away with the dialog.
    DisposableEffect(view, interceptOutsideClick, passThroughOutsideClick, interceptBackPress, gravity, x, y) {
        applyWindow()
        view.post {
            applyWindow()
        }

        onDispose { }
    }

    // Reapplies after every successful recomposition.
    SideEffect {
        applyWindow()
    }
}

/**
 * Unwraps nested ContextWrappers until it finds an Activity, and returns null if it never does.
 */
private tailrec fun findActivity(context: Context): Activity? {
    return when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }
}

/**
 * Returns null once the parent chain reaches a parent that is not a View.
 */
private fun findDialogWindowProvider(view: View?): DialogWindowProvider? {
    var currentView = view
    while (currentView != null) {
        if (currentView is DialogWindowProvider) return currentView
        currentView = currentView.parent as? View
    }
    return null
}

/**
 * Makes the dialog window draw transparent system bars edge to edge, so the bars behind it look
 * unchanged. On Q and later, contrast enforcement is turned off so no scrim is drawn.
 */
private fun keepHostSystemBarAppearance(window: Window, view: View) {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(
        @Suppress("DEPRECATION") WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            @Suppress("DEPRECATION") WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
    )
    window.statusBarColor = AndroidColor.TRANSPARENT
    window.navigationBarColor = AndroidColor.TRANSPARENT

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }

    val hostActivity = findActivity(view.context)
    // Without a host activity the bar icon appearance is not copied.
    val hostWindow = hostActivity?.window ?: return
    val hostInsets = WindowInsetsControllerCompat(hostWindow, hostWindow.decorView)
    val toastInsets = WindowInsetsControllerCompat(window, window.decorView)
    toastInsets.isAppearanceLightStatusBars = hostInsets.isAppearanceLightStatusBars
    toastInsets.isAppearanceLightNavigationBars = hostInsets.isAppearanceLightNavigationBars
}

/**
 * Top and Bottom are centered horizontally. offsetX then corrects for unequal side insets.
 */
private fun toAndroidGravity(position: ToastPosition): Int {
    return when (position) {
        ToastPosition.Top -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ToastPosition.Center -> Gravity.CENTER
        ToastPosition.Bottom -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }
}
