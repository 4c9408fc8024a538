/*
 * Immutable value marking a position in Lua source by line, column and index, compared by value
 * over all three; index has no getter and shows only in equals, hashCode and toString.
 */
package com.yy.myuko.feature.luaparser;

public final class LuaLocation {
    private final int column;
    private final int index;
    private final int line;

    /**
     * Arguments come as line, column, index, an order that differs from the field declarations.
     */
    public LuaLocation(int line, int column, int index) {
        this.line = line;
        this.column = column;
        this.index = index;
    }

    public final int getColumn() {
        return this.column;
    }

    public final int getLine() {
        return this.line;
    }

    /**
     * Mixes line, column and index in that order with multiplier 31, keeping it consistent with
     * equals; e.g. (1, 2, 3) gives (1*31+2)*31+3 = 1026.
     */
    public int hashCode() {
        return ((((Integer.hashCode(this.line) * 31) + Integer.hashCode(this.column)) * 31) + Integer.hashCode(this.index));
    }

    public String toString() {
        return "LuaLocation(line=" + this.line + ", column=" + this.column + ", index=" + this.index + ')';
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LuaLocation)) {
            return false;
        }
        LuaLocation luaLocation = (LuaLocation) obj;
        return this.line == luaLocation.line && this.column == luaLocation.column && this.index == luaLocation.index;
    }
}
