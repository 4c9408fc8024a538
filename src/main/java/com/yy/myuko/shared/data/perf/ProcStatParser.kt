/*
 * Turns one stat line into a ProcCpuStat holding the bracketed name and utime plus stime ticks, or
 * null when the line cannot be read.
 */
package com.yy.myuko.shared.data.perf

/**
 * stat 单行解析（平台无关纯逻辑，可单测）：线程名在括号内且可含空格，
 * 故按 indexOf('(')/lastIndexOf(')') 取名，括号后按空格切字段。
 * 取括号后第 11、12 个字段（utime、stime）之和；字段不足或非数字 → null。
 */
object ProcStatParser {

    fun parse(line: String): ProcCpuStat? {
        val openIdx = line.indexOf('(')
        val closeIdx = line.lastIndexOf(')')
        // Using lastIndexOf keeps names that contain ')' intact; a missing bracket or ')' before
        // '(' gives null.
        if (openIdx < 0 || closeIdx <= openIdx) return null

        val name = line.substring(openIdx + 1, closeIdx)
        // 括号内的线程名就是 stat 字段 #2
        val rest = line.substring(closeIdx + 1)         // 括号后是其余字段，field 编号从 0 起
        // Dropping empty pieces keeps field indexes stable when spaces repeat.
        val fields = rest.trim().split(' ').filter { it.isNotEmpty() }
        val utime = fields.getOrNull(11)?.toLongOrNull() ?: return null
        val stime = fields.getOrNull(12)?.toLongOrNull() ?: return null

        return ProcCpuStat(name = name, cpuTicks = utime + stime)
    }
}
