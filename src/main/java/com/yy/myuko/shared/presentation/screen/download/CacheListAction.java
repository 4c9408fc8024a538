package com.yy.myuko.shared.presentation.screen.download;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Actions from the cache list screen. Most carry no data and are singletons; only NavigateToDetail
 * and ToggleSelection carry a videoId.
 */
public interface CacheListAction {
    /**
     * The private constructor leaves INSTANCE as the only object; equals still accepts any
     * instance of the type, and the fixed hash only needs to be identical across instances of this
     * class.
     */
    final @StabilityInferred(parameters = 1)
    class BulkActionClicked implements CacheListAction {
        public static final CacheListAction.BulkActionClicked INSTANCE = new CacheListAction.BulkActionClicked();

        private BulkActionClicked() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof CacheListAction.BulkActionClicked;
        }

        public int hashCode() {
            return -498366794;
        }

        public String toString() {
            return "BulkActionClicked";
        }
    }

    final @StabilityInferred(parameters = 1)
    class ConfirmDelete implements CacheListAction {
        public static final CacheListAction.ConfirmDelete INSTANCE = new CacheListAction.ConfirmDelete();

        private ConfirmDelete() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof CacheListAction.ConfirmDelete;
        }

        public int hashCode() {
            return -1811667550;
        }

        public String toString() {
            return "ConfirmDelete";
        }
    }

    final @StabilityInferred(parameters = 1)
    class DeleteSelected implements CacheListAction {
        public static final CacheListAction.DeleteSelected INSTANCE = new CacheListAction.DeleteSelected();

        private DeleteSelected() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof CacheListAction.DeleteSelected;
        }

        public int hashCode() {
            return 553895727;
        }

        public String toString() {
            return "DeleteSelected";
        }
    }

    final @StabilityInferred(parameters = 1)
    class NavigateToCachingDetail implements CacheListAction {
        public static final CacheListAction.NavigateToCachingDetail INSTANCE = new CacheListAction.NavigateToCachingDetail();

        private NavigateToCachingDetail() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof CacheListAction.NavigateToCachingDetail;
        }

        public int hashCode() {
            return -314516261;
        }

        public String toString() {
            return "NavigateToCachingDetail";
        }
    }

    /**
     * Equal exactly when videoId matches; a ToggleSelection with the same videoId is not equal,
     * since the type check fails first.
     */
    @StabilityInferred(parameters = 1)
    final class NavigateToDetail implements CacheListAction {
        private final long videoId;

        public NavigateToDetail(long videoId) {
            this.videoId = videoId;
        }

        public final long getVideoId() {
            return this.videoId;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof NavigateToDetail)) {
                return false;
            }
            return this.videoId == ((NavigateToDetail) obj).videoId;
        }

        /**
         * Long.hashCode folds the high 32 bits onto the low ones: videoId 1 hashes to 1, and
         * 4294967296 (2^32) also hashes to 1.
         */
        public int hashCode() {
            return Long.hashCode(this.videoId);
        }

        public String toString() {
            return "NavigateToDetail(videoId=" + this.videoId + ')';
        }
    }

    /**
     * Like the other singletons it carries no state; the resulting mode is not part of the action.
     */
    final @StabilityInferred(parameters = 1)
    class ToggleEditMode implements CacheListAction {
        public static final CacheListAction.ToggleEditMode INSTANCE = new CacheListAction.ToggleEditMode();

        private ToggleEditMode() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof CacheListAction.ToggleEditMode;
        }

        public int hashCode() {
            return 158881802;
        }

        public String toString() {
            return "ToggleEditMode";
        }
    }

    final @StabilityInferred(parameters = 1)
    class ToggleSelectAll implements CacheListAction {
        public static final CacheListAction.ToggleSelectAll INSTANCE = new CacheListAction.ToggleSelectAll();

        private ToggleSelectAll() {
        }

        public boolean equals(Object obj) {
            return this == obj ? true : obj instanceof CacheListAction.ToggleSelectAll;
        }

        public int hashCode() {
            return 797159784;
        }

        public String toString() {
            return "ToggleSelectAll";
        }
    }

    /**
     * Same value rules as NavigateToDetail; two toggles for one videoId are equal, so code
     * comparing actions cannot tell them apart.
     */
    @StabilityInferred(parameters = 1)
    final class ToggleSelection implements CacheListAction {
        private final long videoId;

        public ToggleSelection(long videoId) {
            this.videoId = videoId;
        }

        public final long getVideoId() {
            return this.videoId;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ToggleSelection)) {
                return false;
            }
            return this.videoId == ((ToggleSelection) obj).videoId;
        }

        public int hashCode() {
            return Long.hashCode(this.videoId);
        }

        public String toString() {
            return "ToggleSelection(videoId=" + this.videoId + ')';
        }
    }
}
