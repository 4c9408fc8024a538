/*
 * Defines the events a splash screen sends as ComponentEvent values: an enter action that carries
 * no data, and a page change that carries an index. Both compare by value, so a handler can match
 * them with equals. Both also print short, readable names.
 */
package com.yy.myuko.shared.presentation.screen.splash;

public interface SplashEvent extends com.yy.myuko.feature.dynamiclayout.event.ComponentEvent {
    @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
    public final class EnterClicked implements com.yy.myuko.shared.presentation.screen.splash.SplashEvent {
        /**
         * This is the only instance, because the constructor is private, so callers use
         * EnterClicked.INSTANCE.
         */
        public static final com.yy.myuko.shared.presentation.screen.splash.SplashEvent.EnterClicked INSTANCE = new com.yy.myuko.shared.presentation.screen.splash.SplashEvent.EnterClicked();

        private EnterClicked() {
            super();
        }

        @Override
        public boolean equals(Object other) {
            if (this ==other) {
                return true;
            }
            // Equality depends on type alone because the class has no fields to compare.
            if (!(other instanceof com.yy.myuko.shared.presentation.screen.splash.SplashEvent.EnterClicked)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A fixed hash keeps hashCode consistent with type-only equality, since every
            // EnterClicked hashes to the same value.
            return 1747672252;
        }

        @Override
        public String toString() {
            return "EnterClicked";
        }
    }

    @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
    public final class PageIndexChanged implements com.yy.myuko.shared.presentation.screen.splash.SplashEvent {
        private final int pageIndex;

        /**
         * The index is stored without any check, so negative or out-of-range values pass straight
         * through to whatever handles the event.
         */
        public PageIndexChanged(int pageIndex) {
            super();
            this.pageIndex = pageIndex;
        }

        public final int getPageIndex() {
            return this.pageIndex;
        }

        @Override
        public boolean equals(Object other) {
            if (this ==other) {
                return true;
            }
            if (!(other instanceof com.yy.myuko.shared.presentation.screen.splash.SplashEvent.PageIndexChanged)) {
                return false;
            }
            com.yy.myuko.shared.presentation.screen.splash.SplashEvent.PageIndexChanged splashEvent$PageIndexChanged = (com.yy.myuko.shared.presentation.screen.splash.SplashEvent.PageIndexChanged) other;
            if (this.pageIndex != splashEvent$PageIndexChanged.pageIndex) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Integer.hashCode returns the index itself, so PageIndexChanged(2) hashes to 2 and
            // equal indices always give equal hashes.
            return java.lang.Integer.hashCode(this.pageIndex);
        }

        @Override
        public String toString() {
            // For example, PageIndexChanged(2) prints as PageIndexChanged(pageIndex=2).
            StringBuilder stringBuilder = new StringBuilder("PageIndexChanged(pageIndex=");
            stringBuilder.append(this.pageIndex);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }
    }
}
