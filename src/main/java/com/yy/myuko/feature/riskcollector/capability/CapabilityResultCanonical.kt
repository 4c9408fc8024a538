package com.yy.myuko.feature.riskcollector.capability

/**
 * 能力插件执行结果的规范化串。
 *
 * ```
 * video-saas/capability-result/v1
 * <taskId>
 * <pluginId>
 * <status Enum.name>
 * <startedAtMs>
 * <finishedAtMs>
 * <fields.size>
 * <key>=<value>      // fields 按 key 排序，每项一行
 * ...
 * <error 或空串>
 * ```
 *
 * 反斜杠转义为 `\\`、换行转义为 `\n`，保证每个字段只占自己的行。注意：`esc` **不**转义 `=`。
 */
object CapabilityResultCanonical {

    private fun esc(s: String): String =
        s.replace("\\", "\\\\").replace("\n", "\\n")

    fun result(r: CapabilityTaskResult): String = buildString {
        append("video-saas/capability-result/v1\n")
        append(esc(r.taskId)).append('\n')
        append(esc(r.pluginId)).append('\n')
        append(r.status.name).append('\n')
        append(r.startedAtMs).append('\n')
        append(r.finishedAtMs).append('\n')
        // Sorting makes equal maps yield the same string regardless of iteration order.
        val entries = r.fields.entries.sortedBy { it.key }
        // The count marks where field lines end and the error line begins.
        append(entries.size).append('\n')
        for (e in entries) {
            append(esc(e.key)).append('=').append(esc(e.value)).append('\n')
        }
        // There is no trailing newline, and a null error encodes the same as an empty one.
        append(esc(r.error ?: ""))
    }
}
