package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 屏幕模式状态机的输入 Action。
 */
public interface ScreenModeAction {
    /**
     * Stateless singleton. The private constructor leaves INSTANCE as the only value, and equality
     * is by class.
     */
    @StabilityInferred(parameters = 1)
    public final class ReapplyScreenMode implements ScreenModeAction {
        public static final ReapplyScreenMode INSTANCE = new ReapplyScreenMode();

        private ReapplyScreenMode() {
            super();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReapplyScreenMode)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -1391755504;
        }

        @Override
        public String toString() {
            return "ReapplyScreenMode";
        }
    }

    /**
     * Equality needs both flags, so the same isFull with a different isWide is a distinct action.
     * The constructor takes isWide then isFull, while the getters are declared the other way
     * round. Swapped arguments compile silently.
     */
    @StabilityInferred(parameters = 1)
    public final class SetFullscreen implements ScreenModeAction {
        private final boolean isWide;
        private final boolean isFull;

        public SetFullscreen(boolean isWide, boolean isFull) {
            this.isWide = isWide;
            this.isFull = isFull;
        }

        public final boolean isFull() {
            return this.isFull;
        }

        public final boolean isWide() {
            return this.isWide;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SetFullscreen)) return false;
            SetFullscreen rhs = (SetFullscreen) o;
            if (this.isWide != rhs.isWide) return false;
            if (this.isFull != rhs.isFull) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = Boolean.hashCode(this.isWide);
            result = result * 31 + Boolean.hashCode(this.isFull);
            return result;
        }

        @Override
        public String toString() {
            return "SetFullscreen(isWide=" + this.isWide + ", isFull=" + this.isFull + ")";
        }
    }

    /**
     * Carries only the ratio flag. It never equals a SetFullscreen holding the same isWide, since
     * each equals checks its own class.
     */
    @StabilityInferred(parameters = 1)
    public final class ChangeViewportRatio implements ScreenModeAction {
        private final boolean isWide;

        public ChangeViewportRatio(boolean isWide) {
            this.isWide = isWide;
        }

        public final boolean isWide() {
            return this.isWide;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChangeViewportRatio)) return false;
            ChangeViewportRatio rhs = (ChangeViewportRatio) o;
            if (this.isWide != rhs.isWide) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = Boolean.hashCode(this.isWide);
            return result;
        }

        @Override
        public String toString() {
            return "ChangeViewportRatio(isWide=" + this.isWide + ")";
        }
    }

    /**
     * Singleton like ReapplyScreenMode, with its own fixed hash and class-based equality.
     */
    @StabilityInferred(parameters = 1)
    public final class PressBack implements ScreenModeAction {
        public static final PressBack INSTANCE = new PressBack();

        private PressBack() {
            super();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PressBack)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 1594187056;
        }

        @Override
        public String toString() {
            return "PressBack";
        }
    }
}
