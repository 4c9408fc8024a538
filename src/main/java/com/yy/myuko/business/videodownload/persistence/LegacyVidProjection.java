/*
 * Immutable pair of a legacyVid and a vid long value, compared and hashed by both fields.
 */
package com.yy.myuko.business.videodownload.persistence;

public final class LegacyVidProjection {
    private final long legacyVid;
    private final long vid;

    public LegacyVidProjection(long legacyVid, long vid) {
        this.legacyVid = legacyVid;
        this.vid = vid;
    }

    public final long getLegacyVid() {
        return this.legacyVid;
    }

    public final long getVid() {
        return this.vid;
    }

    public String toString() {
        return "LegacyVidProjection(legacyVid=" + this.legacyVid + ", vid=" + this.vid + ")";
    }

    /**
     * Long.hashCode folds a long to an int as (int)(v ^ (v >>> 32)), so legacyVid 5 and vid 7 give
     * 5*31+7 = 162.
     */
    public int hashCode() {
        return Long.hashCode(this.legacyVid) * 31 + Long.hashCode(this.vid);
    }

    /**
     * The fields are compared with primitive !=, so equality needs both values to match exactly.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyVidProjection)) {
            return false;
        }
        LegacyVidProjection projection = (LegacyVidProjection)other;
        if (this.legacyVid != projection.legacyVid) {
            return false;
        }
        return this.vid == projection.vid;
    }
}
