/*
 * Immutable pagination summary pairing a long total with an int page count, compared, hashed and
 * printed on both fields.
 */
package com.yy.myuko.shared.domain.profile.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Pagination info.
 */
@StabilityInferred(parameters = 1)
public final class PageInfo {
    private final long total;
    private final int pages;

    public PageInfo(long total, int pages) {
        this.total = total;
        this.pages = pages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PageInfo)) return false;
        PageInfo pageInfo = (PageInfo) o;
        // The two fields are checked separately and nothing ties pages to total, so PageInfo(10,
        // 3) and PageInfo(10, 4) are simply unequal.
        if (total != pageInfo.total) return false;
        if (pages != pageInfo.pages) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Weighting the total's hash by 31 before adding the pages hash keeps the result
        // consistent with equals.
        int result = Long.hashCode(total);
        return 31 * result + Integer.hashCode(pages);
    }

    @Override
    public String toString() {
        return "PageInfo(total=" + total + ", pages=" + pages + ")";
    }
}
