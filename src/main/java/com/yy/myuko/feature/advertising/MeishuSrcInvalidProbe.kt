package com.yy.myuko.feature.advertising

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 美数 bid 路径的"片源 sdk invalid"主动 logcat 探针：读本进程
 * `logcat -s MeishuSdk_ADPlatformHelper:E`，抽出 `sdk invalid (<platform>)` /
 * `sdk invalid, platform is empty` 丢弃行，按平台折算出新增的无效子源。
 *
 * [takeAndRefresh] 取走上一轮后台读到的新增无效平台，并异步起下一轮 logcat 读；
 * [appendTo] 给 ad_src 补一条 `ad_src_invalid` 标签。不改竞价。
 */
object MeishuSrcInvalidProbe {

    /**
     * 抽 `sdk invalid`：`sdk invalid (<platform>)`（platform 取括号内）/
     * `sdk invalid, platform is empty`（platform=EMPTY）。
     */
    private val invalidLine = Regex("""sdk invalid(?: \(([^)]*)\)|, platform is empty)""")

    /** "已见无效子源 → 该平台累计条数"：增量折算用，避免重复上报。 */
    private var seen: Map<String, Int> = emptyMap()

    /**
     * 后台 logcat 刷新（[takeAndRefresh]）读到的"新增无效平台"，待下次取走；
     * TreeSet 自带排序去重。
     */
    private val pending = sortedSetOf<String>()

    /** "正在起后台 logcat 刷新"门，防重复起读。 */
    private val refreshing = AtomicBoolean(false)

    /**
     * One daemon thread: refreshes run one at a time and never keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "meishu-src-invalid").apply { isDaemon = true }
    }

    /**
     * 把 [platforms] 以 `ad_src_invalid:"<platform>,..."` 追加到 ad_src 数组（无则空数组）。
     * [platforms] 为空时返回原样。
     */
    internal fun appendTo(materials: String?, platforms: List<String>): String? {
        // An empty list returns the input as is, including null.
        if (platforms.isEmpty()) return materials
        val arr = parseArray(materials)
        arr.add(JsonObject().apply { addProperty("ad_src_invalid", platforms.joinToString(",")) })
        return arr.toString()
    }

    /**
     * 把 ad_src 解析为 JSON 数组：本身已是 JSON 数组则解析；解析失败（或非数组）
     * 包成单元素 `{"sdkRaw": "..."}`，保证返回一定是 JsonArray（null/空白串 → 空数组）。
     */
    private fun parseArray(materials: String?): JsonArray {
        if (materials.isNullOrBlank()) return JsonArray()
        val parsed = try {
            JsonParser.parseString(materials)
        } catch (_: JsonParseException) {
            null
        }
        // A valid non-array value, such as an object, is also wrapped whole under sdkRaw.
        return if (parsed != null && parsed.isJsonArray) {
            parsed.asJsonArray
        } else {
            JsonArray().apply { add(JsonObject().apply { addProperty("sdkRaw", materials) }) }
        }
    }

    /**
     * 只读读本进程 `ADPlatformHelper` 错误 logcat（`logcat -d -v raw --pid=<self> -s
     * MeishuSdk_ADPlatformHelper:E`，仅 `-d` dump + 300ms 超时，不 `-c` 清缓冲）。
     * 读不到（权限不足/logcat 关闭/超时）返回 null；调用方降级为不补标签。
     */
    private fun readOwnLogcat(): List<String>? = runCatching {
        val p = ProcessBuilder(
            "logcat", "-d", "-v", "raw",
            "--pid=${android.os.Process.myPid()}",
            "-s", "MeishuSdk_ADPlatformHelper:E",
        )
            .redirectErrorStream(true)
            .start()
        // Output is read on its own thread while waiting, so a large dump cannot block logcat.
        var lines: List<String>? = null
        val reader = Thread {
            lines = runCatching { p.inputStream.bufferedReader().use { it.readLines() } }.getOrNull()
        }.apply { isDaemon = true; start() }
        // With only -d, logcat dumps and exits; if it runs past 300 ms it is killed and the round
        // yields null.
        if (!waitForExit(p, timeoutMs = 300)) {
            p.destroy()
            return null
        }
        reader.join()
        lines
    }.getOrNull()

    /**
     * 纯函数核心（可单测，不依赖 `android`）：统计每平台无效出现总数。无标签的 `sdk invalid,
     * platform is empty` 归档为 `EMPTY`。
     */
    internal fun countInvalid(lines: List<String>): Map<String, Int> {
        val counts = LinkedHashMap<String, Int>()
        for (line in lines) {
            val groups = invalidLine.find(line)?.groupValues ?: continue
            // The "platform is empty" branch leaves group 1 empty, as do "()" and "( )", so all
            // three count as EMPTY.
            val platform = groups[1].trim().ifEmpty { "EMPTY" }
            counts[platform] = (counts[platform] ?: 0) + 1
        }
        return counts
    }

    /**
     * 扫描一次 logcat 行（[logcat] 为 null 表读取失败）：与 [seen] 比较，返回条数增加的平台（排序），
     * 并以本次计数替换 [seen]。有新增时记一条警告日志。
     */
    @Synchronized
    fun drain(logcat: List<String>?): List<String> {
        // A failed read leaves seen as it was, so the next good read is compared with the last
        // good count.
        if (logcat == null) return emptyList()
        val now = countInvalid(logcat)
        // Counts are cumulative because the buffer is never cleared, so only a rise counts as new.
        // Example: seen {A=2}, now {A=3, B=1} gives [A, B]; a later {A=1} gives nothing and sets A
        // to 1.
        val newlyInvalid = now.filter { (k, v) -> v > (seen[k] ?: 0) }.keys.sorted()
        seen = now
        if (newlyInvalid.isNotEmpty()) {
            toBidDebugLogger.w {
                "ad_src_invalid=${newlyInvalid.joinToString(",")}（美数丢弃未打包子源，后台可能配了没打进包的网络）"
            }
        }
        return newlyInvalid
    }

    /**
     * 取出上轮后台 logcat 读到的新增无效平台并清零，再异步起下轮 logcat 刷新。
     * [read] 可注入以便测试。
     */
    fun takeAndRefresh(read: () -> List<String>? = ::readOwnLogcat): List<String> {
        // This returns what the previous background round found, so the first call returns an
        // empty list.
        val taken = synchronized(pending) {
            val list = pending.toList()
            pending.clear()
            list
        }
        // The gate keeps at most one refresh queued or running; other calls only take pending.
        if (refreshing.compareAndSet(false, true)) {
            try {
                worker.execute {
                    try {
                        val fresh = drain(read())
                        if (fresh.isNotEmpty()) synchronized(pending) { pending += fresh }
                    } catch (_: Throwable) {
                        // 静默：刷新失败只是少补本次标签，绝不打断投放
                    } finally {
                        refreshing.set(false)
                    }
                }
            } catch (_: RejectedExecutionException) { // 静默：探针关闭/拒绝，绝不影响投放
                refreshing.set(false)
            }
        }
        return taken
    }

    /**
     * 等 [process] 退出至多 [timeoutMs]（轮询 `exitValue()`）。
     * [now]/[pause] 可注入以便测试。返回是否在时限内退出。
     */
    internal fun waitForExit(
        process: Process,
        timeoutMs: Long,
        now: () -> Long = { System.nanoTime() / 1_000_000 },
        pause: (Long) -> Unit = { Thread.sleep(it) },
    ): Boolean {
        val deadline = now() + timeoutMs
        while (true) {
            try {
                process.exitValue()
                return true
            } catch (_: IllegalThreadStateException) {
                val remaining = deadline - now()
                if (remaining <= 0L) return false
                // Sleeps at most 10 ms and never past the deadline: with 4 ms left it sleeps 4.
                pause(minOf(10L, remaining))
            }
        }
    }

}
