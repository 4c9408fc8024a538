/*
 * Decodes protobuf wire format by hand, reading only the fields the summary needs and skipping all
 * others. A Reader walks tag–value pairs inside a byte window; nested messages get a child Reader
 * over the same array while the parent jumps past them. Any structural problem, such as a bad
 * varint, a length past the window or an unknown wire type, throws from check or error. decode's
 * runCatching turns that into null. safePrefixLength reuses the same Reader to find where whole
 * top-level fields end.
 */
package com.yy.myuko.shared.data.crash.exitinfo

import com.yy.myuko.shared.domain.crash.model.NativeFrame

/**
 * Reads the fields a report needs from a tombstone in the platform's protobuf form (the trace of
 * a native-crash exit record): the signal (number, code, fault address), the abort message, and the
 * crashing thread's name and backtrace.
 */
internal object TombstoneDecoder {
    /**
     * Protobuf wire types. Group types 3 and 4, and any others, are not handled and make skip
     * throw.
     */
    private const val VARINT = 0
    private const val FIXED64 = 1
    private const val LENGTH = 2
    private const val FIXED32 = 5

    /** The summary, or null when [bytes] are not a readable tombstone. */
    fun decode(bytes: ByteArray): TombstoneSummary? = runCatching {
        // Top-level results; each may stay null when its field is absent.
        var tid: Long? = null
        var signal: Int? = null
        var code: Int? = null
        var faultAddr: Long? = null
        var abortMessage: String? = null
        // Maps thread id to (name, frames). mutableMapOf keeps insertion order, which the fallback
        // pick relies on, and a repeated id overwrites the earlier entry.
        val threads = mutableMapOf<Long, Pair<String?, List<NativeFrame>>>()
        Reader(bytes, 0, bytes.size).forEach { tag, r ->
            when (tag.field) {
                // Field 6 is read as the id of the thread to report.
                6 -> tid = r.varint()
                // Field 10 is a nested message with the signal number (1), code (3), a has-fault
                // flag (8) and the fault address (9).
                10 -> {
                    var hasFault = false
                    var fault: Long? = null
                    r.message().forEach { t, s ->
                        when (t.field) {
                            1 -> signal = s.varint().toInt()
                            3 -> code = s.varint().toInt()
                            8 -> hasFault = s.varint() != 0L
                            9 -> fault = s.varint()
                            else -> s.skip(t)
                        }
                    }
                    // This runs after the loop, so the flag and the address may come in either
                    // order; an address without a nonzero flag is dropped.
                    faultAddr = fault?.takeIf { hasFault }
                }
                14 -> abortMessage = r.string()
                // Field 16 holds repeated map entries: key (1) is the thread id and value (2) is
                // the thread message.
                16 -> {
                    var key: Long? = null
                    var thread: Pair<String?, List<NativeFrame>>? = null
                    r.message().forEach { t, s ->
                        when (t.field) {
                            1 -> key = s.varint()
                            2 -> thread = thread(s.message())
                            else -> s.skip(t)
                        }
                    }
                    // Copied to vals so the null checks smart-cast; an entry missing its key or
                    // value is dropped.
                    val id = key
                    val value = thread
                    if (id != null && value != null) threads[id] = value
                }
                else -> r.skip(tag)
            }
        }
        // With neither a signal nor any thread, nothing usable was found, so the result is null
        // rather than an empty summary.
        if (signal == null && threads.isEmpty()) return@runCatching null
        // Example: tid 42 with threads {7, 42} picks 42. A missing tid, or tid 99, picks 7, the
        // first inserted. No threads gives a null name and empty frames.
        val crashed = tid?.let { threads[it] } ?: threads.values.firstOrNull()
        // An empty abort message is reported as null.
        TombstoneSummary(
            signal = signal,
            code = code,
            faultAddr = faultAddr,
            abortMessage = abortMessage?.takeIf { it.isNotEmpty() },
            threadName = crashed?.first,
            frames = crashed?.second.orEmpty(),
        )
    }.getOrNull()

    /**
     * The length of the longest prefix of [bytes], at most [max], made of whole top-level fields;
     * null when not even the first field can be read.
     */
    fun safePrefixLength(bytes: ByteArray, max: Int): Int? {
        // The position just after the last whole top-level field that ends within max.
        var end = 0
        // An exception from malformed data stops the walk and keeps the last good end.
        runCatching {
            Reader(bytes, 0, bytes.size).forEach { tag, r ->
                r.skip(tag)
                // A non-local return out of the inline forEach. Example: fields ending at 40, 90
                // and 150 with max 100 give 90.
                if (r.position > max) return@runCatching
                end = r.position
            }
        }
        // Zero means the first field already ran past max or could not be read.
        return end.takeIf { it > 0 }
    }

    /**
     * Field 2 is the name, and each field 4 is one frame, kept in wire order; the name stays null
     * if absent.
     */
    private fun thread(r: Reader): Pair<String?, List<NativeFrame>> {
        var name: String? = null
        val frames = mutableListOf<NativeFrame>()
        r.forEach { t, s ->
            when (t.field) {
                2 -> name = s.string()
                4 -> frames += frame(s.message())
                else -> s.skip(t)
            }
        }
        return name to frames
    }

    /**
     * Fields: 1 relative pc, 4 function name, 5 offset into the function, 6 file path, 8 build id.
     * Absent numbers default to 0 and the file to empty.
     */
    private fun frame(r: Reader): NativeFrame {
        var relPc = 0L
        var function: String? = null
        var functionOffset = 0L
        var file = ""
        var buildId: String? = null
        r.forEach { t, s ->
            when (t.field) {
                1 -> relPc = s.varint()
                4 -> function = s.string()
                5 -> functionOffset = s.varint()
                6 -> file = s.string()
                8 -> buildId = s.string()
                else -> s.skip(t)
            }
        }
        // Example: file "/x/libfoo.so", relPc 0x1a2b, function "bar" and offset 16 give so
        // "libfoo.so", relPc "0000000000001a2b" and function "bar+16" with the offset in decimal.
        // An empty file gives "<unknown>", and toULong prints a high-bit pc as unsigned hex, not
        // with a minus sign.
        return NativeFrame(
            so = file.substringAfterLast('/').ifEmpty { "<unknown>" },
            buildId = buildId?.takeIf { it.isNotEmpty() },
            relPc = relPc.toULong().toString(16).padStart(16, '0'),
            function = function?.takeIf { it.isNotEmpty() }?.let { if (functionOffset != 0L) "$it+$functionOffset" else it },
        )
    }

    /** A protobuf reader over bytes[position, limit). */
    private class Reader(private val bytes: ByteArray, var position: Int, val limit: Int) {
        /**
         * Inline, so callers can use non-local returns. The block must consume each value itself;
         * otherwise the next step reads value bytes as a key.
         */
        inline fun forEach(block: (ProtoTag, Reader) -> Unit) {
            while (position < limit) {
                val key = varint()
                // The field number sits in the upper bits and the wire type in the low three: key
                // 82 is field 10 with wire type 2.
                block(ProtoTag((key ushr 3).toInt(), (key and 7).toInt()), this)
            }
            // Each read is bounded by limit, so this check catches any read that ended beyond the
            // window.
            check(position == limit) { "field runs past its message" }
        }

        /**
         * Base-128 varint, low group first: bytes 0xAC 0x02 give 44 + (2 shl 7) = 300.
         */
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                // Rejects running past the window and varints longer than ten bytes, since shift
                // reaches 70 on an eleventh byte.
                check(position < limit && shift < 64) { "bad varint" }
                // The byte is sign-extended, but masking with 0x7f and 0x80 only looks at the low
                // eight bits, so the result is unaffected.
                val b = bytes[position++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        private fun length(): Int {
            val n = varint()
            // A negative value from an oversized varint, or a length beyond the remaining bytes,
            // fails here before any copy.
            check(n in 0..(limit - position).toLong()) { "bad length" }
            return n.toInt()
        }

        fun string(): String {
            val n = length()
            // The String constructor replaces malformed UTF-8 rather than rejecting it.
            return String(bytes, position, n, Charsets.UTF_8).also { position += n }
        }

        fun message(): Reader {
            val n = length()
            // The child shares the array, and the parent moves past the whole message at once,
            // whatever the child later reads.
            return Reader(bytes, position, position + n).also { position += n }
        }

        fun skip(tag: ProtoTag) {
            // Moves past a field's value without decoding it.
            when (tag.wireType) {
                VARINT -> varint()
                FIXED64 -> advance(8)
                LENGTH -> advance(length())
                FIXED32 -> advance(4)
                else -> error("unknown wire type ${tag.wireType}")
            }
        }

        private fun advance(n: Int) {
            check(position + n <= limit) { "field runs past its message" }
            position += n
        }
    }
}
