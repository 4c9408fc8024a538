/*
 * Pure helpers that locate this process's local socket path and poll until something listens
 * there. The directory check, clock and sleep are passed in, so the logic does not need Android to
 * run.
 */
package com.yy.myuko.component.ktor.addressing

internal object GarlenexLocalCarrier {

    /**
     * filesDir wins only when it is absolute and an existing directory; otherwise the package's
     * per-user candidates are tried in order.
     */
    fun resolveFilesDir(
        filesDir: String?,
        packageName: String?,
        androidUserId: Int,
        isDirectory: (String) -> Boolean,
    ): String? {
        if (filesDir != null && filesDir.startsWith("/") && isDirectory(filesDir)) return filesDir
        if (packageName == null) return null
        return filesDirCandidates(packageName, androidUserId).firstOrNull(isDirectory)
    }

    fun filesDirCandidates(pkg: String, androidUserId: Int): List<String> = buildList {
        add("/data/user/$androidUserId/$pkg/files")
        if (androidUserId == 0) add("/data/data/$pkg/files")
    }

    /**
     * For example, uid 1010123 gives user 10.
     */
    fun androidUserId(uid: Int): Int = uid / 100_000

    fun packageNameFromCmdline(raw: String): String? {
        // cmdline is NUL-separated; this keeps the first argument and drops any colon suffix, so
        // "com.example:remote" gives "com.example".
        val name = raw.substringBefore('\u0000').substringBefore(':').trim()
        if (name.isEmpty() || "/" in name || " " in name) return null
        return name
    }

    fun socketFileName(pid: Int): String = ".zqsock-$pid"

    fun socketPath(filesDir: String, pid: Int): String? {
        val path = "$filesDir/${socketFileName(pid)}"
        // A path longer than 107 UTF-8 bytes gives null.
        return if (path.encodeToByteArray().size <= 107) path else null
    }

    fun isCarrierHost(host: String): Boolean = host.equals("zq-local.invalid", ignoreCase = true)

    sealed interface ListenWait {
        data class Ready(val rounds: Int) : ListenWait

        data class TimedOut(val rounds: Int) : ListenWait

        data object Interrupted : ListenWait
    }

    /**
     * With the defaults this probes every 40 ms for the first 60 s, then waits 1 s, 2 s, 4 s and
     * so on up to 60 s. It stops when probe succeeds, when 30 min have passed, or when sleep
     * returns false. Each wait is cut to the time left, and rounds counts the probes.
     */
    fun awaitListening(
        probe: () -> Boolean,
        nowMs: () -> Long,
        sleep: (Long) -> Boolean,
        fastPhaseMs: Long = 60_000,
        fastIntervalMs: Long = 40,
        intervalMs: Long = 1_000,
        maxIntervalMs: Long = 60_000,
        timeoutMs: Long = 1_800_000,
    ): ListenWait {
        val start = nowMs()
        val fastDeadline = start + fastPhaseMs
        val deadline = start + timeoutMs
        var backoff = intervalMs
        var rounds = 0
        while (true) {
            rounds++
            if (probe()) return ListenWait.Ready(rounds)
            val now = nowMs()
            if (now >= deadline) return ListenWait.TimedOut(rounds)
            val fast = now < fastDeadline
            if (!sleep(minOf(if (fast) fastIntervalMs else backoff, deadline - now))) {
                return ListenWait.Interrupted
            }
            // Backoff grows only after the fast phase has ended.
            if (!fast) backoff = minOf(backoff * 2, maxIntervalMs)
        }
    }
}
