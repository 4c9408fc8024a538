// Stand-in for the Android entry of androidx.compose.ui.unit (Density(Context); compose ui-unit on Android only).
@file:JvmName("AndroidDensity_androidKt")

package androidx.compose.ui.unit

import android.content.Context

fun Density(context: Context): Density =
    Density(context.resources.displayMetrics.density, context.resources.configuration.fontScale)
