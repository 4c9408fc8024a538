package com.yy.myuko.shared.data.crash.exitinfo

/**
 * One line of `/proc/<pid>/maps`: the mapped range [[start], [end]), the file offset of [start] and
 * the mapped path (empty for anonymous memory).
 */
internal data class MapsEntry(
    val start: Long,
    val end: Long,
    val offset: Long,
    val path: String,
) {
    /** The module name shown in a frame: the file name of [path], or the bracketed name of a special mapping. */
    val displayPath: String
        get() = when {
            path.isEmpty() -> "<anonymous>"
            path.startsWith("[") -> path
            else -> path.substringAfterLast('/')
        }

    companion object {
        /** `start-end perms offset dev inode [path]`, addresses in hex; null when the line does not have that form. */
        fun parse(line: String): MapsEntry? {
            val parts = line.trim().split(Regex("\\s+"), limit = 6)
            if (parts.size < 5) return null
            val range = parts[0].split('-')
            if (range.size != 2) return null
            return runCatching {
                MapsEntry(
                    start = java.lang.Long.parseUnsignedLong(range[0], 16),
                    end = java.lang.Long.parseUnsignedLong(range[1], 16),
                    offset = java.lang.Long.parseUnsignedLong(parts[2], 16),
                    path = parts.getOrNull(5)?.trim().orEmpty(),
                )
            }.getOrNull()
        }
    }
}
