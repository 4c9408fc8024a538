/*
 * Scans a Lua plugin script to decide whether its signing can be predicted. It takes the first
 * parameter of the entry function and looks for a server_sign call with a literal action applied
 * to exactly that parameter. A separate helper normalises parameter text by removing newlines,
 * carriage returns and tabs.
 */
package com.yy.myuko.shared.domain.playback.usecase

/**
 * 取 entry function(`resolve` 优先,其次 `parser`)的首个形参名,仅当脚本中有
 * `server_sign("<action>", <entry>)` 或 `server_sign('<action>', <entry>)` 调用时返回该字面量 action,
 * 否则返回 null。以 `--` 开头的注释行被忽略。
 */
internal fun entryParamSignAction(script: String): String? {
    // Only whole-line comments are dropped; a trailing -- comment after code stays in the scanned
    // text.
    val code = script.lineSequence().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
    val defs = ENTRY_FUNCTION.findAll(code).associate { it.groupValues[1] to it.groupValues[2] }
    val entryParam = defs["resolve"] ?: defs["parser"] ?: return null
    val re = Regex(
        """(?:^|[^A-Za-z0-9_])server_sign\s*\(\s*(?:"([A-Za-z0-9_.\-]+)"|'([A-Za-z0-9_.\-]+)')\s*,\s*""" +
            Regex.escape(entryParam) + """\s*\)""",
    )
    val m = re.find(code) ?: return null
    // Group 1 holds a double-quoted action and group 2 a single-quoted one; only one of them can
    // be non-empty.
    return m.groupValues[1].ifEmpty { m.groupValues[2] }.takeIf { it.isNotEmpty() }
}

private val ENTRY_FUNCTION =
    Regex("""(?m)^\s*function\s+(resolve|parser)\s*\(\s*([A-Za-z_][A-Za-z0-9_]*)""")

/** 去掉 [source] 中的换行、回车和制表符。 */
internal fun predictedEntrySignParams(source: String): String =
    source.filterNot { it == '\n' || it == '\r' || it == '\t' }
