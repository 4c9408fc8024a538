/*
 * Holds an immutable pair of column and row counts. Equality, hashing and the text form all go by
 * value, so two shapes with the same counts are interchangeable.
 */
package com.yy.myuko.shared.presentation.screen.main.me;

@androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
public final class MeRecordsGridShape {
    private final int columns;
    private final int rows;

    /**
     * Counts are stored exactly as given, and nothing here rejects zero or negative values.
     */
    public MeRecordsGridShape(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public final int getColumns() {
        return this.columns;
    }

    public final int getRows() {
        return this.rows;
    }

    @Override
    public boolean equals(Object other) {
        if (this ==other) {
            return true;
        }
        // A null argument fails this instanceof test, so equals returns false instead of throwing.
        if (!(other instanceof MeRecordsGridShape)) {
            return false;
        }
        MeRecordsGridShape meRecordsGridShape = (MeRecordsGridShape) other;
        if (this.columns != meRecordsGridShape.columns) {
            return false;
        }
        if (this.rows != meRecordsGridShape.rows) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so 3 columns and 2 rows hash to 3 * 31 + 2 =
        // 95. Very large counts wrap in int arithmetic.
        return (Integer.hashCode(this.columns) * 31) + Integer.hashCode(this.rows);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("MeRecordsGridShape(columns=");
        stringBuilder.append(this.columns);
        stringBuilder.append(", rows=");
        stringBuilder.append(this.rows);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
