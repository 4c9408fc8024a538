/*
 * Exposes one shared flag for scan preview clip debugging through a singleton. The flag is
 * computed on the first read and then kept in a static lazy value.
 */
package com.yy.myuko.shared.presentation.screen.scan;

@androidx.compose.runtime.internal.StabilityInferred(parameters = 0)
public final class ScanPreviewClipDebug {
    public static final com.yy.myuko.shared.presentation.screen.scan.ScanPreviewClipDebug INSTANCE = new com.yy.myuko.shared.presentation.screen.scan.ScanPreviewClipDebug();
    /**
     * The lazy delegate runs computeEnabled on the first getValue call only, and later reads
     * return the stored Boolean.
     */
    private static final kotlin.Lazy enabledDelegate = kotlin.LazyKt.lazy(com.yy.myuko.shared.presentation.screen.scan.ScanPreviewClipDebug::computeEnabled);
    private static final java.util.Set<java.lang.String> OFF_VALUES = kotlin.collections.SetsKt.setOf(new java.lang.String[]{"off", "0", "false"});
    public static final int $stable = 8;

    private ScanPreviewClipDebug() {
        super();
    }

    /**
     * computeEnabled returns true, so every call here yields true.
     */
    public final boolean getEnabled() {
        return ((Boolean) this.enabledDelegate.getValue()).booleanValue();
    }

    private static final boolean computeEnabled() {
        return true;
    }
}
