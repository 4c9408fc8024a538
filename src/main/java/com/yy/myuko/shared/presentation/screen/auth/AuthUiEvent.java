package com.yy.myuko.shared.presentation.screen.auth;

import androidx.compose.runtime.internal.StabilityInferred;

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent;

/**
 * Every auth event is also a ComponentEvent, so it can be passed wherever a ComponentEvent is
 * accepted.
 */
public interface AuthUiEvent extends ComponentEvent {
    @StabilityInferred(parameters = 1)
    final class AgreementClicked implements AuthUiEvent {

        private final boolean privacy;

        public AgreementClicked(boolean privacy) {
            this.privacy = privacy;
        }

        public final boolean getPrivacy() {
            return this.privacy;
        }

        /**
         * Equality and hash depend only on privacy, so two clicks with the same flag are
         * interchangeable values.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof AgreementClicked)) {
                return false;
            }
            return this.privacy == ((AgreementClicked) obj).privacy;
        }

        public int hashCode() {
            return Boolean.hashCode(this.privacy);
        }

        public String toString() {
            return "AgreementClicked(privacy=" + this.privacy + ')';
        }
    }

    /**
     * Events with no data are singletons with a private constructor; equals checks only the type,
     * and the fixed hash keeps equal objects hashing alike.
     */
    final @StabilityInferred(parameters = 1)
    class ForgetPasswordClicked implements AuthUiEvent {
        public static final AuthUiEvent.ForgetPasswordClicked INSTANCE = new AuthUiEvent.ForgetPasswordClicked();

        private ForgetPasswordClicked() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof AuthUiEvent.ForgetPasswordClicked;
        }

        public int hashCode() {
            return -661809506;
        }

        public String toString() {
            return "ForgetPasswordClicked";
        }
    }

    final @StabilityInferred(parameters = 1)
    class NavigatePopBack implements AuthUiEvent {
        public static final AuthUiEvent.NavigatePopBack INSTANCE = new AuthUiEvent.NavigatePopBack();

        private NavigatePopBack() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof AuthUiEvent.NavigatePopBack;
        }

        public int hashCode() {
            return 2024412838;
        }

        public String toString() {
            return "NavigatePopBack";
        }
    }
}
