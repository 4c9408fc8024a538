package com.yy.myuko.core.lang.math

import kotlin.jvm.JvmInline

/**
 * A rounding rule tagged with a decimal count. Each variant is a value class wrapping a single
 * int.
 *
 * Equality and hash depend only on decimal and the variant type, so Floor(2) never equals
 * HalfUp(2). No range check is done, so any int, including a negative one, is accepted.
 */
sealed interface RoundingMode {
    val decimal: Int

    @JvmInline
    value class Floor(override val decimal: Int) : RoundingMode

    /**
     * Mirrors Floor field for field. Only the type and the toString label differ.
     */
    @JvmInline
    value class HalfUp(override val decimal: Int) : RoundingMode
}
