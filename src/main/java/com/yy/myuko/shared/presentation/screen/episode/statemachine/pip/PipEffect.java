/*
 * Declares the side effects that the picture-in-picture state machine hands outward; each effect
 * is an immutable class nested in the PipEffect interface, and SetDanmakuEnabled carries the
 * on/off value the consumer should apply to danmaku.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.pip;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * PiP 状态机向外发出的副作用。
 */
public interface PipEffect {
    /**
     * 要求设置弹幕启用状态。
     */
    @StabilityInferred(parameters = 1)
    public final class SetDanmakuEnabled implements PipEffect {
        private final boolean enabled;

        /**
         * The flag is the target state, not a toggle: the effect asks for danmaku enabled to be
         * set to exactly this value.
         */
        public SetDanmakuEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return this.enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SetDanmakuEnabled)) return false;
            SetDanmakuEnabled rhs = (SetDanmakuEnabled) o;
            // Equality depends on the flag alone, so two requests for the same state compare
            // equal.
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
            return "SetDanmakuEnabled(enabled=" + this.enabled + ")";
        }
    }
}
