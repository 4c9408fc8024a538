/*
 * Immutable pair of a long length and a long offset, with value equality and hashing over both.
 */
package com.yy.myuko.business.videodownload.protocol;

public final class ByteRange {
    private final long length;
    private final long offset;

    /**
     * Arguments come length first, then offset, so new ByteRange(100, 0) has length 100 and offset
     * 0; negative values are not rejected.
     */
    public ByteRange(long length, long offset) {
        this.length = length;
        this.offset = offset;
    }

    public final long getLength() {
        return this.length;
    }

    public final long getOffset() {
        return this.offset;
    }

    public String toString() {
        return "ByteRange(length=" + this.length + ", offset=" + this.offset + ")";
    }

    /**
     * Small non-negative longs hash to themselves, so length 100 and offset 0 give 100*31+0 =
     * 3100.
     */
    public int hashCode() {
        return Long.hashCode(this.length) * 31 + Long.hashCode(this.offset);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ByteRange)) {
            return false;
        }
        ByteRange range = (ByteRange)other;
        if (this.length != range.length) {
            return false;
        }
        return this.offset == range.offset;
    }
}
