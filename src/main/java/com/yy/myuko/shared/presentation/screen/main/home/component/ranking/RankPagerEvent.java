package com.yy.myuko.shared.presentation.screen.main.home.component.ranking;

import androidx.compose.runtime.internal.StabilityInferred;

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent;

/**
 * Component events of the rank pager.
 */
public interface RankPagerEvent extends ComponentEvent {

    /**
     * The user settled on page [page].
     */
    @StabilityInferred(parameters = 1)
    public static final class PageSelected implements RankPagerEvent {
        private final int page;

        /**
         * The page is stored as given, with no check against the pager's page count or for
         * negatives.
         */
        public PageSelected(int page) {
            this.page = page;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PageSelected)) {
                return false;
            }
            // Two events for the same page are equal, so any equality-based deduplication would
            // merge a repeated selection of one page.
            return this.page == ((PageSelected) other).page;
        }

        public int hashCode() {
            return Integer.hashCode(this.page);
        }

        public String toString() {
            return "PageSelected(page=" + this.page + ")";
        }
    }
}
