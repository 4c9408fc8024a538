/*
 * Encodes one host label as punycode without the xn-- prefix. encode turns the label into code
 * points and copies the ASCII ones to the output, followed by a hyphen. It then emits one base-36
 * variable-length number for each remaining code point, in rising code-point order, and calls
 * adapt after each one to retune the bias. A malformed surrogate or a delta beyond Int.MAX_VALUE
 * makes it return null.
 */
package com.yy.myuko.shared.domain.link

/**
 * RFC 3492 punycode encoder for a single host label.
 */
public object Punycode {
    private const val BASE = 36
    private const val TMIN = 1
    private const val TMAX = 26
    private const val SKEW = 38
    private const val DAMP = 700
    private const val INITIAL_BIAS = 72
    private const val INITIAL_N = 128

    /**
     * Maps 0..25 to a..z and 26..35 to 0..9, so 19 becomes 't'.
     */
    private fun digit(t: Int): Char = if (t < 26) ('a' + t) else ('0' + (t - 26))

    /**
     * Scales delta down, by DAMP for the first code point and by half after that, and adds
     * delta/numPoints. Then, while delta is above 455, it divides delta by 35 and adds 36 to k.
     */
    private fun adapt(delta0: Long, numPoints: Int, firstTime: Boolean): Int {
        var delta = if (firstTime) delta0 / DAMP else delta0 / 2

        delta += delta / numPoints

        var k = 0
        while (delta > ((BASE - TMIN) * TMAX) / 2) {
            delta /= BASE - TMIN
            k += BASE
        }

        return (k + (((BASE - TMIN + 1) * delta) / (delta + SKEW))).toInt()
    }

    /** Converts to a list of code points. If the UTF-16 string
     * is malformed (e.g. lone surrogates), it bails out immediately.
     */
    private fun toCodePoints(s: String): List<Int>? {
        val out = ArrayList<Int>(s.length)
        var i = 0

        while (i < s.length) {
            val c = s[i]

            if (c.isHighSurrogate()) {
                val low = s.getOrNull(i + 1)

                if (low?.isLowSurrogate() == true) {
                    // Joins a surrogate pair, so D83D followed by DE00 gives 0x10000 + 0xF400 +
                    // 0x200 = 0x1F600.
                    val codePoint = 0x10000 + ((c.code - 0xD800) shl 10) + (low.code - 0xDC00)
                    out.add(codePoint)
                    i += 2
                    continue
                }

                return null
            }

            if (c.isLowSurrogate()) {
                return null
            }

            out.add(c.code)
            i++
        }

        return out
    }

    /**
     * Returns the punycode encoding of [label] (without the `xn--` prefix), or null if the input cannot be mapped safely.
     */
    public fun encode(label: String): String? {
        val input = toCodePoints(label) ?: return null
        val output = StringBuilder()

        var basicLength = 0
        for (cp in input) {
            if (cp < 0x80) {
                output.append(cp.toChar())
                basicLength++
            }
        }

        // With no ASCII code points there is no hyphen, so 'ü' encodes to 'tda'.
        if (basicLength > 0) {
            output.append('-')
        }

        var n = INITIAL_N
        var delta = 0L
        var bias = INITIAL_BIAS
        var handledCount = basicLength

        while (handledCount < input.size) {
            val m = input.filter { it >= n }.minOrNull() ?: return null

            val maxDelta = Int.MAX_VALUE.toLong()
            // Raising n to m costs (m - n) steps at each of handledCount + 1 positions; for 'ü'
            // that is 124 * 1 = 124. If the sum would pass Int.MAX_VALUE, encode returns null.
            val deltaAdd = (m - n).toLong() * (handledCount + 1)
            if (delta > maxDelta - deltaAdd) {
                return null
            }
            delta += deltaAdd

            n = m

            for (cp in input) {
                if (cp < n) {
                    delta++
                }
                if (cp == n) {
                    var q = delta
                    var k = BASE

                    // Each threshold t is clamped to 1..26 around bias. For 'ü' with q = 124: t =
                    // 1 gives digit 1 + 123 % 35 = 19 ('t') and q = 3. t = 1 again gives 'd' and q
                    // = 0. Then t = 26 and q < t, so 'a' ends the number.
                    while (true) {
                        val t = when {
                            k <= bias -> TMIN
                            k >= bias + TMAX -> TMAX
                            else -> k - bias
                        }
                        if (q < t) break

                        val qMinusT = q - t
                        val baseMinusT = BASE - t
                        val digitVal = t + (qMinusT % baseMinusT).toInt()
                        output.append(digit(digitVal))
                        q = qMinusT / baseMinusT
                        k += BASE
                    }

                    output.append(digit(q.toInt()))

                    // After each emitted code point the bias is retuned. firstTime is true only
                    // for the first non-ASCII code point.
                    bias = adapt(delta, handledCount + 1, handledCount == basicLength)
                    delta = 0
                    handledCount++
                }
            }

            delta++
            n++
        }

        return output.toString()
    }
}
