/*
 * Counts patch synthesis attempts per md5 in SharedPreferences and allows at most max attempts per
 * md5 for the current base version. Each read first compares the stored base version code with the
 * current one and wipes all counts when they differ. Writes use commit, so they complete
 * synchronously.
 */
package com.yy.myuko.business.hotplug.core

import android.annotation.SuppressLint
import android.content.Context

/**
 * 按 md5 统计补丁合成次数，达到上限后跳过合成。
 */
@SuppressLint("ApplySharedPref")
class PatchSynthesisCounter(
    context: Context,
    private val max: Int = 5,
    private val versionCode: () -> Long = { baseVersionCode(context) },
) {
    private val sp = context.getSharedPreferences("tinker_patch_synth_count", Context.MODE_PRIVATE)

    /**
     * base 版本变化时清空计数。取不到 versionCode 时按 0 处理。
     */
    private fun resetIfBaseChanged() {
        val code = runCatching(versionCode).getOrDefault(0L)
        // The Long.MIN_VALUE default makes the first use store the code.
        if (sp.getLong("base_version_code", Long.MIN_VALUE) != code) {
            sp.edit().clear().putLong("base_version_code", code).commit()
        }
    }

    fun count(md5: String): Int {
        resetIfBaseChanged()
        return sp.getInt("md5_$md5", 0)
    }

    /** 尝试占合成名额；已达上限返回false（跳过本轮合成）。其他记录过多时删掉多余的。 */
    fun tryAcquire(md5: String): Boolean {
        resetIfBaseChanged()
        val key = "md5_$md5"
        val n = sp.getInt(key, 0)
        // With max 5, counts 0 to 4 succeed; the sixth call sees 5 and returns false.
        if (n >= max) return false
        val editor = sp.edit().putInt(key, n + 1)
        val others = sp.all.keys.filter { it.startsWith("md5_") && it != key }
        // With 18 other keys, the first 3 in getAll order are removed, leaving 15 plus this one.
        if (others.size >= 16) others.take(others.size - 15).forEach { editor.remove(it) }
        editor.commit()
        return true
    }

    companion object
}
