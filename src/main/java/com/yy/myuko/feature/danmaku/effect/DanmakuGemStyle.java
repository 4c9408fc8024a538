/*
 * Stateless singleton that supplies the gem danmaku effect's parameters: gradient colors and
 * stops, stroke widths scaled by density and text size, a periodic sheen sweep, and two or three
 * sparkles. Sparkle placement and phase come from a seeded integer hash, so the same seed always
 * gives the same layout. Widths build on each other: the outer stroke adds a margin to the inner
 * one, and the cache padding is derived from the outer stroke.
 */
package com.yy.myuko.feature.danmaku.effect;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.ranges.RangesKt;

/**
 * "宝石" 弹幕特效的外观与时序参数.
 */
@StabilityInferred(
        parameters = 0
)
public final class DanmakuGemStyle {

    public static final int $stable;

    public static final DanmakuGemStyle INSTANCE;

    private static final int[] FILL_COLORS;

    private static final float[] FILL_STOPS;

    private static final float SHEEN_TAN;

    private DanmakuGemStyle() {
    }

    // 把哈希值映射到 [0, 1)
    private final float unit(int seed, int salt) {
        int hash = this.mix(seed, salt);
        // Keeps the top 24 bits of the hash and divides by 2^24, so the result lies in [0, 1).
        return (float) (hash >>> 8) / 1.6777216E7F;
    }

    public final float cachePadPx(float density, float textSizePx) {
        float absFirst = Math.abs(0.75F);
        float absSecond = Math.abs(1.5F);
        float outerStroke = this.outerStrokeWidthPx(density, textSizePx);
        // Pads by half the outer stroke plus (1.5 + 1) density units. For example, density 2 and
        // text 40 px give an inner stroke of 4 and an outer stroke of 7, so the padding is 3.5 + 5
        // = 8.5 px.
        return outerStroke / 2.0F + (Math.max(absFirst, absSecond) + 1.0F) * density;
    }

    public final int[] getFILL_COLORS() {
        return FILL_COLORS;
    }

    public final float[] getFILL_STOPS() {
        return FILL_STOPS;
    }

    public final float getSHEEN_TAN() {
        return SHEEN_TAN;
    }

    public final float innerStrokeWidthPx(float density, float textSizePx) {
        // The half width is 5% of the text size but never below one density unit, so small text
        // still gets a visible stroke.
        float halfWidth = RangesKt.coerceAtLeast(textSizePx * 0.05F, density * 1.0F);
        return halfWidth * 2.0F;
    }

    public final float outerStrokeWidthPx(float density, float textSizePx) {
        float innerStroke = this.innerStrokeWidthPx(density, textSizePx);
        // The extra margin per side is 3.5% of the text size, with a floor of 0.75 density units.
        float halfExtra = RangesKt.coerceAtLeast(textSizePx * 0.035F, density * 0.75F);
        return innerStroke + halfExtra * 2.0F;
    }

    public final float sheenCenterX(float progress, float left, float width, float sheenHalfWidth) {
        float doubleHalfWidth = sheenHalfWidth * 2.0F;
        float clampedProgress = RangesKt.coerceIn(progress, 0.0F, 1.0F);
        // Moves the band center from one half-width left of the area at progress 0 to one
        // half-width past its right edge at progress 1, so the band starts and ends fully outside.
        // For example, left 0, width 100, half-width 10 at progress 0.5 gives 50.
        return left - sheenHalfWidth + (width + doubleHalfWidth) * clampedProgress;
    }

    public final float sheenProgress(long elapsedMs) {
        if (elapsedMs < 0L) {
            return -1.0F;
        } else {
            // Each 1800 ms cycle sweeps only during its first 600 ms. The rest of the cycle, and
            // any negative time, returns -1. For example, 2100 ms is phase 300, so the progress is
            // 0.5.
            long phase = elapsedMs % 1800L;
            if (phase < 600L) {
                return (float) phase / 600.0F;
            } else {
                return -1.0F;
            }
        }
    }

    public final float[] sheenStops() {
        float bandWidth = RangesKt.coerceIn(0.3F, 0.0F, 0.98F);
        float halfBand = bandWidth / 2.0F;
        // A band of width 0.3 centered at 0.5 gives stops 0, 0.35, 0.65 and 1.
        return new float [] {0.0F, 0.5F - halfBand, halfBand + 0.5F, 1.0F};
    }

    public final int sparkleCount(int seed) {
        int hash = this.mix(seed, 81);
        float extra = (float) (hash & 1);
        // The lowest hash bit adds 0 or 1, so the count is 2 or 3.
        return (int) extra + 2;
    }

    public final float sparkleTwinkle(long elapsedMs, int seed, int index) {
        long phase = elapsedMs % 1200L;
        // The seeded offset shifts each sparkle's phase so they do not twinkle in step. The
        // negative half of the sine is clamped to 0, so each sparkle is dark for half of its 1200
        // ms cycle.
        float cycle = (float) phase / 1200.0F + this.unit(seed, index * 3 + 3);
        float wave = (float) Math.sin((double) (cycle * 2.0F * 3.1415927F));
        return wave > 0.0F ? wave : 0.0F;
    }

    public final float sparkleX(int seed, int index, int count) {
        // Salts index*3+1, +2 and +3 give x, y and twinkle separate hash values for the same
        // sparkle.
        int salt = index * 3 + 1;
        float random = this.unit(seed, salt);
        float offset = random * 0.6F + 0.2F;
        // Splits the width into count equal slots and places this sparkle between 20% and 80% of
        // its own slot. For example, count 2, index 1 and unit 0.5 give 0.5 + 0.5 × 0.5 = 0.75.
        return (float) index * (1.0F / (float) count) + (1.0F / (float) count) * offset;
    }

    public final float sparkleY(int seed, int index) {
        float random = this.unit(seed, index * 3 + 2);
        // Keeps sparkles near the top, between 0.02 and 0.22 of the height.
        return random * 0.2F + 0.02F;
    }

    // 整数哈希混合, 用于生成稳定的伪随机值
    private final int mix(int seed, int salt) {
        int first = (seed * -1640531527 + salt * 668265261 ^ (seed * -1640531527 + salt * 668265261) >>> 15) * 739982445;
        int second = (first ^ first >>> 12) * 695872825;
        return second ^ second >>> 15;
    }

    static {
        DanmakuGemStyle instance = new DanmakuGemStyle();
        INSTANCE = instance;
        int color0 = -3152;
        int color1 = -7558;
        int color2 = -1050;
        int color3 = -670398;
        int color4 = -7710200;
        FILL_COLORS = new int[] {color0, color1, color2, color3, color4};
        float stop1 = 0.3F;
        float stop2 = 0.45F;
        float stop3 = 0.52F;
        FILL_STOPS = new float[] {0.0F, stop1, stop2, stop3, 1.0F};
        SHEEN_TAN = (float) Math.tan((double) 0.34906587F);
        $stable = 8;
    }
}
