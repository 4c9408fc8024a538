package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Each effect compares by class and flag only. The two flag-carrying effects never equal each
 * other, even when both hold true.
 */
public interface ScreenModeEffect {
    /** 设置横向(true)/恢复竖向(false)屏幕方向 */
    @StabilityInferred(parameters = 1)
    public final class SetLandscapeMode implements ScreenModeEffect {
        private final boolean enabled;

        public SetLandscapeMode(boolean enabled) {
            this.enabled = enabled;
        }

        public final boolean getEnabled() {
            return this.enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SetLandscapeMode)) return false;
            SetLandscapeMode rhs = (SetLandscapeMode) o;
            if (this.enabled != rhs.enabled) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = Boolean.hashCode(this.enabled);
            return result;
        }

        @Override
        public String toString() {
            return "SetLandscapeMode(enabled=" + this.enabled + ")";
        }
    }

    /** 显示(true)/隐藏(false)系统栏 */
    @StabilityInferred(parameters = 1)
    public final class SetSystemBarsVisible implements ScreenModeEffect {
        /**
         * Equality follows the flag alone, so repeated requests for the same visibility compare
         * equal.
         */
        private final boolean visible;

        public SetSystemBarsVisible(boolean visible) {
            this.visible = visible;
        }

        public final boolean getVisible() {
            return this.visible;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SetSystemBarsVisible)) return false;
            SetSystemBarsVisible rhs = (SetSystemBarsVisible) o;
            if (this.visible != rhs.visible) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = Boolean.hashCode(this.visible);
            return result;
        }

        @Override
        public String toString() {
            return "SetSystemBarsVisible(visible=" + this.visible + ")";
        }
    }

    /**
     * Singleton with a private constructor. Every reference shares INSTANCE, and equality is by
     * class.
     */
    @StabilityInferred(parameters = 1)
    public final class NavigateBack implements ScreenModeEffect {
        public static final NavigateBack INSTANCE = new NavigateBack();

        private NavigateBack() {
            super();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NavigateBack)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -2141596841;
        }

        @Override
        public String toString() {
            return "NavigateBack";
        }
    }
}
