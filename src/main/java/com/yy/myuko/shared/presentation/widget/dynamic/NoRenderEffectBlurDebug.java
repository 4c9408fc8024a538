/*
 * Debug switch that decides how much blur to skip, based on a Scope resolved lazily once from
 * initialScope, which returns None. getSkipBlur and getSkipAllBlur both read that single cached
 * scope, so they stay consistent; with None, both are false.
 */
package com.yy.myuko.shared.presentation.widget.dynamic;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@StabilityInferred(parameters = 0)
public final class NoRenderEffectBlurDebug {
    public static final int $stable = 8;
    @org.jetbrains.annotations.NotNull()
    public static final com.yy.myuko.shared.presentation.widget.dynamic.NoRenderEffectBlurDebug INSTANCE = new NoRenderEffectBlurDebug();
    @org.jetbrains.annotations.NotNull()
    private static final Lazy lazyScope = LazyKt.lazy(() -> initialScope());
    
    private NoRenderEffectBlurDebug() {
        super();
    }
    
    private final com.yy.myuko.shared.presentation.widget.dynamic.NoRenderEffectBlurDebug.Scope getScope() {
        return (com.yy.myuko.shared.presentation.widget.dynamic.NoRenderEffectBlurDebug.Scope) lazyScope.getValue();
    }
    
    /**
     * True only for All.
     */
    public final boolean getSkipAllBlur() {
        return getScope() == Scope.All;
    }
    
    /**
     * True for both Mask and All, so Mask turns this on while getSkipAllBlur stays false.
     */
    public final boolean getSkipBlur() {
        return getScope() != Scope.None;
    }
    
    private static final com.yy.myuko.shared.presentation.widget.dynamic.NoRenderEffectBlurDebug.Scope initialScope() {
        return Scope.None;
    }
    
    public static enum Scope {
        None,
        Mask,
        All;
        
        /**
         * Built once from values(), so getEntries lists the constants in declaration order: None,
         * Mask, All.
         */
        private static final EnumEntries<Scope> $ENTRIES = EnumEntriesKt.enumEntries(values());
        
        @org.jetbrains.annotations.NotNull()
        public static kotlin.enums.EnumEntries<com.yy.myuko.shared.presentation.widget.dynamic.NoRenderEffectBlurDebug.Scope> getEntries() {
            return $ENTRIES;
        }
    }
}
