/*
 * Builds the ad capability matrix for the Honey adapter from one flag. When the entry is
 * unavailable it returns the shared empty matrix. Otherwise each of Reward, Interstitial and
 * Splash maps to the same capability set (load, show, preload, source events) with null limits. A
 * separate platform check reports Android and falls back to false if detection throws.
 */
package com.yy.myuko.feature.ad.adapter.honey;

import com.yy.myuko.core.platform.Platform;
import com.yy.myuko.core.platform.PlatformKt;
import com.yy.myuko.feature.ad.facade.AdCapabilityMatrix;
import com.yy.myuko.feature.ad.facade.AdFeature;
import com.yy.myuko.feature.ad.facade.AdType;
import com.yy.myuko.feature.ad.facade.AdTypeCapabilities;
import com.yy.myuko.feature.ad.facade.AdTypeLimits;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;

public final class HoneyAdCapabilities {
    /**
     * Kotlin's setOf keeps insertion order, so this order is the key order of the returned
     * matrix's map.
     */
    static final Set<AdType> HONEY_FULLSCREEN_TYPES = SetsKt.setOf(AdType.Reward, AdType.Interstitial, AdType.Splash);

    public static final AdCapabilityMatrix honeyCapabilities(boolean honeyEnterAvailable) {
        // Honey unavailable: declare no capability at all.
        if (!honeyEnterAvailable) return AdCapabilityMatrix.Companion.getEmpty();

        // Honey available: declare the full lifecycle for each fullscreen type.
        final AdTypeCapabilities enter = new AdTypeCapabilities(
                SetsKt.setOf(AdFeature.Load, AdFeature.Show, AdFeature.Preload, AdFeature.SourceEvents),
                new AdTypeLimits(null)
        );

        // With three types the computed capacity stays below 16, so 16 is used.
        final Map<AdType, AdTypeCapabilities> perType = new LinkedHashMap<AdType, AdTypeCapabilities>(
                RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(HONEY_FULLSCREEN_TYPES, 10)), 16));
        for (AdType adType : HONEY_FULLSCREEN_TYPES) {
            // Every type shares one AdTypeCapabilities instance rather than a copy each.
            perType.put(adType, enter);
        }
        return new AdCapabilityMatrix(perType);
    }

    /**
     * 判断当前平台是否是 Android；平台判断抛错时回落为 false。
     */
    static final boolean isHoneyAndroidPlatform() {
        // Any Throwable from platform detection, not just exceptions, yields false.
        try {
            return PlatformKt.currentPlatform() instanceof Platform.Android;
        } catch (Throwable e) {
            return false;
        }
    }
}
