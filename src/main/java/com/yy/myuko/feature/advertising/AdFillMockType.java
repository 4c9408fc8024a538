/*
 * Enumerates four mock ad fill kinds (splash, interstitial, reward, pause), each with a fixed
 * lowercase label; getEntries returns an EnumEntries view built once from values().
 */
package com.yy.myuko.feature.advertising;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdFillMockType {
    Splash("splash"),
    Interstitial("interstitial"),
    Reward("reward"),
    Pause("pause");

    private static final EnumEntries<AdFillMockType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;

    AdFillMockType(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public static EnumEntries<AdFillMockType> getEntries() {
        return $ENTRIES;
    }
}
