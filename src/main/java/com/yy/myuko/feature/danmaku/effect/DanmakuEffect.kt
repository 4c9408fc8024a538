package com.yy.myuko.feature.danmaku.effect

/** The animated effect a danmaku skin carries; NONE draws plain text. */
enum class DanmakuEffect {
    NONE, GLOW, NEON, RAINBOW, WAVE, TRAIL, POP, GEM, BOUNCE, BLOOM, TYPEWRITER, SHAKE, PULSE, FLIP3D, NEON_WAVE, GLOW_TRAIL, RAINBOW_WAVE;

    companion object {
        /** The effect named [name], in any case; a blank name is NONE and an unknown one null. */
        fun parse(name: String?): DanmakuEffect? {
            val key = name?.trim().orEmpty()
            if (key.isEmpty()) return NONE
            return entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
        }

        /** Like [parse], with NONE for a name it does not know. */
        fun parseLenient(name: String?): DanmakuEffect = parse(name) ?: NONE
    }
}

/** How much effect rendering runs: richest first, then fewer effects, then plain text, then none. */
enum class DanmakuEffectLevel { FULL, REDUCED, PLAIN, OFF }

/** The device class effects are budgeted for: the level it starts at and how many danmaku it carries. */
enum class DanmakuEffectTier(val defaultLevel: DanmakuEffectLevel, val maxOnScreen: Int) {
    LOW(DanmakuEffectLevel.REDUCED, 40),
    MID(DanmakuEffectLevel.FULL, 80),
    HIGH(DanmakuEffectLevel.FULL, 150),
}

/** Which effects share which drawing steps, and the room they need around the text. */
object DanmakuEffectMath {
    /** Effects that keep animating while on screen, rather than playing once on entry. */
    fun isSustained(effect: DanmakuEffect): Boolean =
        effect in setOf(DanmakuEffect.RAINBOW, DanmakuEffect.WAVE, DanmakuEffect.PULSE, DanmakuEffect.SHAKE)

    /** Effects that play an entry and then loop. */
    fun loopsAfterEntry(effect: DanmakuEffect): Boolean =
        effect in setOf(DanmakuEffect.TYPEWRITER, DanmakuEffect.BOUNCE, DanmakuEffect.FLIP3D)

    fun isNeon(effect: DanmakuEffect): Boolean = effect == DanmakuEffect.NEON

    /** Effects drawn with a blurred halo behind the text. */
    fun hasGlowLike(effect: DanmakuEffect): Boolean =
        effect == DanmakuEffect.GLOW || effect == DanmakuEffect.NEON || effect == DanmakuEffect.BLOOM

    fun hasGem(effect: DanmakuEffect): Boolean = effect == DanmakuEffect.GEM

    /** The halo colour as 0xRRGGBB: neon a cyan, other glows a lighter shade of the text colour. */
    fun glowColor(effect: DanmakuEffect, rgb: Int): Int {
        if (effect == DanmakuEffect.NEON) return 0x00E5FF
        val r = (rgb shr 16 and 0xFF); val g = (rgb shr 8 and 0xFF); val b = (rgb and 0xFF)
        fun lift(c: Int) = c + (255 - c) / 2
        return (lift(r) shl 16) or (lift(g) shl 8) or lift(b)
    }

    fun gemStrokeWidthPx(density: Float, textSizePx: Float): Float = DanmakuGemStyle.INSTANCE.outerStrokeWidthPx(density, textSizePx)

    /** Horizontal room the effect draws beyond the text. */
    fun cachePadPx(effect: DanmakuEffect, density: Float, textSizePx: Float): Float = when {
        hasGem(effect) -> DanmakuGemStyle.INSTANCE.cachePadPx(density, textSizePx)
        hasGlowLike(effect) -> textSizePx * 0.4f + 2f * density
        effect == DanmakuEffect.NONE -> 0f
        else -> 2f * density
    }

    /** Vertical room the effect draws beyond the text; bouncing and waving text moves up and down. */
    fun cachePadYPx(effect: DanmakuEffect, density: Float, textSizePx: Float): Float = when (effect) {
        DanmakuEffect.BOUNCE, DanmakuEffect.WAVE -> textSizePx * 0.5f
        else -> cachePadPx(effect, density, textSizePx)
    }
}
