/*
 * A serializable group of Long counters with short JSON keys, added by plus and compared field by
 * field.
 */
package com.yy.myuko.shared.data.network.report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class CompressApiStat(
    val c: Long = 0,
    val u: Long = 0,
    val k: Long = 0,
    @SerialName("i") val inBytes: Long = 0,
    @SerialName("o") val outBytes: Long = 0,
) {
    /**
     * Sums only c, u and k; the two byte counts are not included.
     */
    val total: Long
        get() = c + u + k

    /**
     * Returns a new instance and leaves both operands unchanged. Long addition wraps silently on
     * overflow.
     */
    fun plus(o: CompressApiStat) = CompressApiStat(
        c + o.c,
        u + o.u,
        k + o.k,
        inBytes + o.inBytes,
        outBytes + o.outBytes,
    )

    /**
     * Compares all five fields, the same set that hashCode combines, so equal stats hash equally.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompressApiStat) return false
        if (c != other.c) return false
        if (u != other.u) return false
        if (k != other.k) return false
        if (inBytes != other.inBytes) return false
        return outBytes == other.outBytes
    }

    /**
     * Folds the fields in declaration order with multiplier 31.
     */
    override fun hashCode(): Int {
        var result = c.hashCode()
        result = result * 31 + u.hashCode()
        result = result * 31 + k.hashCode()
        result = result * 31 + inBytes.hashCode()
        result = result * 31 + outBytes.hashCode()
        return result
    }

    override fun toString(): String =
        "CompressApiStat(c=$c, u=$u, k=$k, inBytes=$inBytes, outBytes=$outBytes)"
}
