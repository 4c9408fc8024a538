/*
 * Immutable pair of a downloaded flag and an order number, with value equality over both fields.
 */
package com.yy.myuko.business.videodownload.legacy;

final class LegacyPartIndex {
    private final boolean downloaded;
    private final int order;

    public LegacyPartIndex(boolean downloaded, int order) {
        this.downloaded = downloaded;
        this.order = order;
    }

    public final boolean getDownloaded() {
        return this.downloaded;
    }

    public final int getOrder() {
        return this.order;
    }

    public String toString() {
        return "LegacyPartIndex(downloaded=" + this.downloaded + ", order=" + this.order + ")";
    }

    /**
     * The hash is Boolean.hashCode(downloaded)*31 + order, so true with order 3 gives 1231*31+3 =
     * 38164.
     */
    public int hashCode() {
        return Boolean.hashCode(this.downloaded) * 31 + Integer.hashCode(this.order);
    }

    /**
     * Two instances are equal only when both the flag and the order match; null and other types
     * give false.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyPartIndex)) {
            return false;
        }
        LegacyPartIndex index = (LegacyPartIndex)other;
        if (this.downloaded != index.downloaded) {
            return false;
        }
        return this.order == index.order;
    }
}
