/*
 * Filters a trace dump down to thread headers, state lines, frames and lock lines. It shortens
 * file paths to their last segment and collapses runs of blank lines into one.
 */
package com.yy.myuko.shared.data.crash.exitinfo

/**
 * 清洗 ANR traces：只保留线程头、状态行、栈帧与锁行，并把文件路径缩成文件名。
 */
object AnrTraceSanitizer {

    /**
     * The pattern needs at least one directory before the file name, so "/base.apk" alone is left
     * unchanged. Spaces and parentheses end a path.
     */
    private val PathToken = Regex("""/(?:[^\s()/]+/)+([^\s()/]+)""")
    /** native 栈帧形态：#00 pc 0x... */
    private val NativePcFrame = Regex("""^#\d+ pc """)

    /** 是否为 `#NN pc ` 形式的 native 帧行 */
    fun isNativePcFrame(line: String): Boolean =
        line.startsWith('#') && NativePcFrame.containsMatchIn(line)

    fun sanitize(traces: String): String {
        val out = StringBuilder(traces.length / 2)
        // Starting as true drops leading blank lines. After that, each run of blank lines
        // following kept text becomes a single newline.
        var lastWasBlank = true
        for (raw in traces.lineSequence()) {
            when {
                raw.isBlank() -> {
                    if (!lastWasBlank) out.append('\n')
                    lastWasBlank = true
                    continue
                }
                else -> {
                    val t = raw.trimStart()
                    when {
                        // Lines of any other shape are dropped and leave no blank line behind.
                        raw.startsWith("\"") || t.startsWith("| state=") ||
                            t.startsWith("at ") || t.startsWith("native:") ||
                            t.startsWith("- ") || isNativePcFrame(t) -> {
                            out.append(scrubPaths(raw)).append('\n')
                            lastWasBlank = false
                        }
                        else -> {}
                    }
                }
            }
        }
        return out.toString()
    }

    /** 去掉路径中的目录，只留文件名："/data/app/.../base.apk (…)" → "base.apk (…)" */
    fun scrubPaths(line: String): String {
        if (!line.contains('/')) return line
        return PathToken.replace(line) { it.groupValues[1] }
    }
}
