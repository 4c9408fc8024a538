/*
 * Startup hint actions expressed as an interface with three nested implementations: no hint, a
 * hint at a known position, or a hint taken from history. None and FromHistory are shared
 * instances reached through INSTANCE with private constructors. Known carries its own position and
 * accuracy flag. Every implementation defines value equality and a matching hashCode, so plans can
 * be compared directly or used as map keys.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 启动 Hint 动作指令。
 */
public interface StartupResumeHintPlan {
    /**
     * 不显示 Hint
     */
    @StabilityInferred(parameters = 1)
    final class None implements com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan {
        /**
         * The one shared None value. The private constructor below stops other code from creating
         * further instances.
         */
        @org.jetbrains.annotations.NotNull()
        public static final com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan.None INSTANCE = new com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan.None();
        private None() {
            super();
        }
        @java.lang.Override()
        public boolean equals(@org.jetbrains.annotations.Nullable()
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            // Uses a type test rather than identity, so every None compares equal to every other
            // None.
            return other instanceof StartupResumeHintPlan.None;
        }
        @java.lang.Override()
        public int hashCode() {
            // A fixed constant is enough because all None values are equal, and any constant keeps
            // the equals/hashCode contract.
            return -739334060;
        }
        @java.lang.Override()
        @org.jetbrains.annotations.NotNull()
        public java.lang.String toString() {
            return "None";
        }
    }
    
    /**
     * 使用已知位置展示 Hint
     */
    @StabilityInferred(parameters = 1)
    final class Known implements com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan {
        /**
         * Position in milliseconds at which the hint is shown. It is not range-checked here.
         */
        private final long positionMs;
        /**
         * Whether the position counts as accurate. It is part of equality, so Known(1000, true)
         * and Known(1000, false) are different plans.
         */
        private final boolean accurate;
        
        public Known(long positionMs, boolean accurate) {
            super();
            this.positionMs = positionMs;
            this.accurate = accurate;
        }
        
        public final long getPositionMs() {
            return positionMs;
        }
        
        public final boolean getAccurate() {
            return accurate;
        }
        
        @java.lang.Override()
        public boolean equals(@org.jetbrains.annotations.Nullable()
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof StartupResumeHintPlan.Known)) {
                return false;
            }
            StartupResumeHintPlan.Known known = (StartupResumeHintPlan.Known) other;
            if (positionMs != known.positionMs) {
                return false;
            }
            return accurate == known.accurate;
        }
        
        @java.lang.Override()
        public int hashCode() {
            // Uses the same combination as the other value types here. For example, Known(2000,
            // false) hashes to 2000*31 + 1237 = 63237.
            return Long.hashCode(positionMs) * 31 + Boolean.hashCode(accurate);
        }
        
        @java.lang.Override()
        @org.jetbrains.annotations.NotNull()
        public java.lang.String toString() {
            return "Known(positionMs=" + positionMs + ", accurate=" + accurate + ")";
        }
    }
    
    /**
     * 根据历史数据展示 Hint
     */
    @StabilityInferred(parameters = 1)
    final class FromHistory implements com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan {
        /**
         * Shared instance like None. Unlike Known, it carries no position of its own.
         */
        @org.jetbrains.annotations.NotNull()
        public static final com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan.FromHistory INSTANCE = new com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan.FromHistory();
        private FromHistory() {
            super();
        }
        
        @java.lang.Override()
        public boolean equals(@org.jetbrains.annotations.Nullable()
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof StartupResumeHintPlan.FromHistory;
        }
        
        @java.lang.Override()
        public int hashCode() {
            // A fixed constant is valid because every FromHistory equals every other. Equals
            // already separates it from None by type, so correctness does not depend on the two
            // constants differing.
            return 52699374;
        }
        
        @java.lang.Override()
        @org.jetbrains.annotations.NotNull()
        public java.lang.String toString() {
            return "FromHistory";
        }
    }
}
