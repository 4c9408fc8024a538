/*
 * Palette colors are extension getters on the MyukoColorScheme companion, so each read builds its
 * Color afresh instead of storing it. Each translucent variant copies its base and replaces only
 * the alpha, so changing a base color also changes every variant derived from it. The two
 * readable-brand helpers adjust the brand color for contrast. On a dark page, a brand with
 * luminance below 0.2 is lerped 40% toward white. On a light page, one above 0.6 is lerped 30%
 * toward black. Between those limits, both helpers return the brand unchanged.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/*
 * Palette constants, read as MyukoColorScheme.name. A suffix _aNN gives the alpha in hundredths:
 * white_a6 is white at 0.06.
 */
val MyukoColorScheme.Companion.brand: Color get() = Color(0xFFFF4F7B)
/**
 * error_a86 reads this getter, so a new value here carries into the translucent variant as well.
 */
val MyukoColorScheme.Companion.error: Color get() = Color(0xFFF53F3F)
/**
 * copy keeps error's red, green and blue and sets only the alpha.
 */
val MyukoColorScheme.Companion.error_a86: Color get() = error.copy(alpha = 0.86f)
val MyukoColorScheme.Companion.success: Color get() = Color(0xFF00B42A)
val MyukoColorScheme.Companion.success_a86: Color get() = success.copy(alpha = 0.86f)
val MyukoColorScheme.Companion.warning: Color get() = Color(0xFFFF7D00)
val MyukoColorScheme.Companion.warning_a86: Color get() = warning.copy(alpha = 0.86f)
/**
 * collect has one translucent variant, like error, success and warning.
 */
val MyukoColorScheme.Companion.collect: Color get() = Color(0xFFFFB400)
val MyukoColorScheme.Companion.collect_a86: Color get() = collect.copy(alpha = 0.86f)
/**
 * Base of the black ladder below; black and white ladders differ: black has a4 but no a8, white
 * has a8 but no a4.
 */
val MyukoColorScheme.Companion.black: Color get() = Color(0xFF000000)
val MyukoColorScheme.Companion.black_a4: Color get() = black.copy(alpha = 0.04f)
val MyukoColorScheme.Companion.black_a6: Color get() = black.copy(alpha = 0.06f)
val MyukoColorScheme.Companion.black_a16: Color get() = black.copy(alpha = 0.16f)
val MyukoColorScheme.Companion.black_a26: Color get() = black.copy(alpha = 0.26f)
val MyukoColorScheme.Companion.black_a46: Color get() = black.copy(alpha = 0.46f)
val MyukoColorScheme.Companion.black_a56: Color get() = black.copy(alpha = 0.56f)
val MyukoColorScheme.Companion.black_a66: Color get() = black.copy(alpha = 0.66f)
val MyukoColorScheme.Companion.black_a86: Color get() = black.copy(alpha = 0.86f)
/**
 * Base of the white ladder; its steps mirror black's from a16 upward.
 */
val MyukoColorScheme.Companion.white: Color get() = Color(0xFFFFFFFF)
val MyukoColorScheme.Companion.white_a6: Color get() = white.copy(alpha = 0.06f)
val MyukoColorScheme.Companion.white_a8: Color get() = white.copy(alpha = 0.08f)
val MyukoColorScheme.Companion.white_a16: Color get() = white.copy(alpha = 0.16f)
val MyukoColorScheme.Companion.white_a26: Color get() = white.copy(alpha = 0.26f)
val MyukoColorScheme.Companion.white_a46: Color get() = white.copy(alpha = 0.46f)
val MyukoColorScheme.Companion.white_a56: Color get() = white.copy(alpha = 0.56f)
val MyukoColorScheme.Companion.white_a66: Color get() = white.copy(alpha = 0.66f)

/** The brand as text on a dark page: too dark a brand is lifted toward white. */
internal fun readableBrandOnDark(brand: Color): Color =
    if (brand.luminance() < 0.2f) lerp(brand, Color.White, 0.4f) else brand

/** The brand as text on a light page: too light a brand is pulled toward black. */
internal fun readableBrandOnLight(brand: Color): Color =
    if (brand.luminance() > 0.6f) lerp(brand, Color.Black, 0.3f) else brand
