package com.yy.myuko.feature.advertising

/**
 * Parses the debug spec that synthesizes failure events on firms.
 *
 * Format: `"firm:kind, firm:kind, ..."` (comma or space separated), where kind is resolved by
 * [FirmFailKind.fromWire]. Example: `"11041345:init, 11042355:hang"`.
 *
 * [strategySalt] extracts the salt of a `"strategy:xxx"` entry ("xxx"); [parse] skips that entry.
 * Example: `"11041345:init, strategy:25"`.
 */
internal object AdFirmFailSpec {
    /**
     * Null or blank input gives an empty map. Splitting "a:init, b:hang" leaves an empty part
     * between the comma and the space, which fails the size check and is dropped. A firm listed
     * twice keeps its last kind.
     */
    fun parse(s: String?): Map<Int, FirmFailKind> =
        (s ?: "").split(',', ' ').mapNotNull { part ->
            val pieces = part.trim().split(':')
            // `strategy:xxx` is not a firm failure (its firm part is not a number).
            if (pieces.size != 2) return@mapNotNull null
            // Ids of zero or below are dropped, and so are non-numeric firms such as "strategy".
            val firm = pieces[0].trim().toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            val kind = FirmFailKind.fromWire(pieces[1]) ?: return@mapNotNull null
            firm to kind
        }.toMap()

    /**
     * From the input string [s], extract the salt after `strategy:` (case-insensitive).
     * Returns null if no such entry is present or the salt is blank (the part after ':' is trimmed).
     */
    fun strategySalt(s: String?): String? =
        (s ?: "").split(',', ' ')
            .asSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("strategy:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Synthetic SDK error code for a fail kind:
     *  - INIT    -> 700500;
     *  - TIMEOUT -> 700641;
     *  - REQ     -> 700600;
     *  - HANG    -> null (no failure callback is synthesized).
     */
    fun syntheticCode(kind: FirmFailKind): Int? =
        when (kind) {
            FirmFailKind.INIT -> 700500
            FirmFailKind.TIMEOUT -> 700641
            FirmFailKind.REQ -> 700600
            FirmFailKind.HANG -> null
        }
}
