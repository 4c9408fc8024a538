/*
 * An immutable, package-private pairing of a field number and a wire type. Instances are equal,
 * hashed and printed by both values.
 */
package com.yy.myuko.shared.data.crash.exitinfo;

final class ProtoTag {

    private final int field;

    private final int wireType;

    public ProtoTag(final int field, final int wireType) {
        this.field = field;
        this.wireType = wireType;
    }

    public final int getField() {
        return this.field;
    }

    public final int getWireType() {
        return this.wireType;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProtoTag)) {
            return false;
        }
        final ProtoTag that = (ProtoTag) other;
        // The field number is checked first. Tags that share a field but differ in wire type are
        // unequal.
        if (this.field != that.field) {
            return false;
        }
        return this.wireType == that.wireType;
    }

    @Override
    public int hashCode() {
        // Example: field 1 with wire type 2 hashes to 1 * 31 + 2 = 33.
        return Integer.hashCode(this.field) * 31 + Integer.hashCode(this.wireType);
    }

    @Override
    public String toString() {
        return "ProtoTag(field=" + this.field + ", wireType=" + this.wireType + ")";
    }
}
