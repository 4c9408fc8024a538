// Stand-in for the Android entry of androidx.compose.ui.text.font (createFontFamilyResolver(Context); compose ui-text on Android only).
@file:JvmName("AndroidFontFamilyResolver_androidKt")

package androidx.compose.ui.text.font

import android.content.Context

fun createFontFamilyResolver(context: Context): FontFamily.Resolver = createFontFamilyResolver()
