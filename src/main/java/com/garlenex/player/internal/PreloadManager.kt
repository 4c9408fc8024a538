/*
 * Downloads URLs into a local cache directory on background coroutines, tracking each URL's
 * progress in a PreloadTask. preload creates a task and a job per URL. The job locks a per-URL
 * mutex, runs downloadToCache under a timeout, and records the outcome in the task state.
 * downloadToCache streams the body into a hash-named file, records it in the cache map, and then
 * evicts the oldest files once the directory's preload files exceed the size limit. The tasks,
 * jobs and cache maps are all keyed by the exact URL string, and cancel, cancelAll, clearCache and
 * destroy clear them.
 */
package com.garlenex.player.internal

import com.garlenex.player.net.SecureNetworkClient
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 预加载管理器：将资源下载到本地缓存目录，超出容量时按文件顺序淘汰
 */
class PreloadManager(
    private val cacheDir: File,
    private val maxCacheSizeMb: Int = 100,
    private val maxConcurrent: Int = 2,
    private val downloadTimeoutSeconds: Long = 30L
) {
    /** 预加载任务 */
    data class PreloadTask(
        val url: String,
        val segmentCount: Int,
        @Volatile var state: PreloadState = PreloadState.PENDING,
        @Volatile var loadedSegments: Int = 0,
        @Volatile var bytesDownloaded: Long = 0L,
        @Volatile var totalBytes: Long = -1L
    )

    /** 预加载状态 */
    enum class PreloadState {
        PENDING, LOADING, COMPLETED, CANCELLED, FAILED
    }

    /** 预加载进度监听 */
    interface ProgressListener

    /**
     * SupervisorJob keeps one failed download from cancelling its sibling downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tasks = ConcurrentHashMap<String, PreloadTask>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val cache = ConcurrentHashMap<String, File>()
    private val progressListener: ProgressListener? = null
    /**
     * Checked only when preload starts, so downloads already running keep going after it is turned
     * off.
     */
    @Volatile private var enabled = true
    private val evictMutex = Mutex()
    /**
     * One mutex per URL. A replacement attempt waits for the earlier job on the same URL, since
     * both write the same file name.
     */
    private val fileLocks = ConcurrentHashMap<String, Mutex>()

    /** 设置预加载进度监听（当前不生效） */
    fun setProgressListener(listener: ProgressListener?) {
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** 触发预加载，返回对应任务；不可预加载时返回 null */
    @Synchronized
    fun preload(url: String, segmentCount: Int = 3): PreloadTask? {
        // After destroy the scope is cancelled, so every later call returns null.
        if (!enabled || !scope.isActive) return null

        val lowerUrl = url.lowercase(Locale.ROOT)
        val path = try {
            URL(url).path.lowercase(Locale.ROOT).trimEnd('/')
        } catch (e: Exception) {
            lowerUrl
        }
        // zqs/zqm/zqmf 格式不预加载
        if (path.endsWith(".zqs") || path.endsWith(".zqm") ||
            path.contains("zqmf") || lowerUrl.contains("zqmf") ||
            path.contains("%2ezqs") || path.contains("%2ezqm")
        ) return null

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val existing = tasks[url]
        // A URL that is already pending, loading, completed with its file still cached, or cancelled
        // returns its existing task. A FAILED task, or a COMPLETED one whose file was evicted, is
        // replaced by a new attempt.
        if (existing != null && existing.state != PreloadState.FAILED &&
            !(existing.state == PreloadState.COMPLETED && cache[url] == null)
        ) return existing

        // Overwrites any FAILED or stale COMPLETED entry, so callers holding the old task no
        // longer see updates.
        val task = PreloadTask(url, segmentCount)
        tasks[url] = task

        // The lock is taken before the state becomes LOADING, so a task waiting on an earlier job
        // stays PENDING.
        val job = scope.launch { fileLocks.getOrPut(url) { Mutex() }.withLock {
            try {
                task.state = PreloadState.LOADING
                // Seconds are converted to milliseconds, so 30 becomes 30000. A timeout throws
                // TimeoutCancellationException, a CancellationException, which ends in the
                // CANCELLED branch rather than FAILED.
                withTimeout(downloadTimeoutSeconds * 1000) {
                    downloadToCache(url, task)
                }
                task.state = PreloadState.COMPLETED
            } catch (e: CancellationException) {
                task.state = PreloadState.CANCELLED
                cleanPartialFile(url)
            } catch (e: Exception) {
                task.state = PreloadState.FAILED
                cleanPartialFile(url)
            } finally {
                // The two-argument remove deletes the entry only if it still maps to this job, so
                // a newer job for the same URL stays registered.
                jobs.remove(url, coroutineContext.job)
            }
        } }
        // Stored so that cancel(url) and cancelAll can stop the job.
        jobs[url] = job
        return task
    }

    /** 下载到缓存文件，完成后登记缓存并检查容量 */
    private suspend fun downloadToCache(url: String, task: PreloadTask) {
        // The first 8 digest bytes become 16 hex characters, so a URL always maps to the same file
        // name. cleanPartialFile rebuilds this name the same way.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        // This takes the text after the last '.', cut at '?' and at '/', at most 4 characters. For
        // example, "a.mp4?t=1" gives "mp4".
        val ext = url.substringAfterLast('.').substringBefore('?').substringBefore('/').take(4)
        val file = File(cacheDir, "preload_$hash.$ext")

        val connection = SecureNetworkClient.openConnection(url)
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        try {
            // This is -1 when the server sends no length, matching the task's default.
            val contentLength = connection.contentLengthLong
            task.totalBytes = contentLength
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalRead = 0L
                    withContext(Dispatchers.IO) {
                        // Cancellation is noticed between 8192-byte reads, not during a blocking
                        // read.
                        while (isActive) {
                            bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            output.write(buffer, 0, bytesRead)
                            totalRead += bytesRead
                            task.bytesDownloaded = totalRead
                        }
                    }
                }
            }
            // The file is registered only after the whole stream is written. Until then,
            // cleanPartialFile treats it as partial.
            cache[url] = file
            // Eviction can delete the file just written. The task stays COMPLETED, but its cache
            // entry is gone, so the next preload retries.
            evictIfNeeded()
        } finally {
            connection.disconnect()
        }
    }

    /** 删除未登记到缓存的残留文件 */
    private fun cleanPartialFile(url: String) {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val ext = url.substringAfterLast('.').substringBefore('?').substringBefore('/').take(4)
        val file = File(cacheDir, "preload_$hash.$ext")
        // Registered files are kept, so a completed download is never removed here.
        if (file.exists() && cache[url] == null) {
            file.delete()
        }
    }

    /** 缓存超出上限时从排序靠前的文件开始删除 */
    private suspend fun evictIfNeeded() {
        // For example, 100 MB gives 104,857,600 bytes.
        val maxBytes = maxCacheSizeMb * 1048576L
        evictMutex.withLock {
            // Counts every preload_ file in the directory, including downloads still in progress.
            val files = cacheDir.listFiles { f -> f.name.startsWith("preload_") }?.toMutableList() ?: return
            // Files with the oldest modification time are deleted first.
            files.sortBy { it.lastModified() }
            var totalSize = files.sumOf { it.length() }
            while (totalSize > maxBytes && files.isNotEmpty()) {
                val oldest = files.removeFirst()
                totalSize -= oldest.length()
                // Drops any entry for the deleted file, so getCachedFile returns null and preload
                // downloads it again.
                cache.entries.removeAll { it.value == oldest }
                oldest.delete()
            }
        }
    }

    /** 获取已缓存文件 */
    fun getCachedFile(url: String): File? = cache[url]

    /** 播放源切换时取消所有预加载 */
    fun onSourceChanged(newUrl: String) {
        // Cancels every task. Files already cached stay.
        cancelAll()
    }

    /** 取消指定地址的预加载 */
    fun cancel(url: String) {
        // Set before removal so anyone holding the task sees CANCELLED. The cancelled job then
        // cleans up its partial file.
        tasks[url]?.state = PreloadState.CANCELLED
        tasks.remove(url)
        jobs.remove(url)?.cancel()
    }

    /** 取消所有预加载 */
    fun cancelAll() {
        // Tasks are dropped, so a later preload of any of these URLs starts a new task.
        tasks.values.forEach { it.state = PreloadState.CANCELLED }
        tasks.clear()
        jobs.values.forEach { it.cancel() }
        jobs.clear()
    }

    /** 清空缓存文件与任务 */
    @Synchronized
    fun clearCache() {
        cache.values.forEach { it.delete() }
        cache.clear()
        tasks.clear()
        // Also deletes preload_ files that were never registered, such as files left by earlier
        // runs.
        cacheDir.listFiles { f -> f.name.startsWith("preload_") }?.forEach { it.delete() }
    }

    /** 获取当前活跃任务数（等待中或加载中） */
    fun getActiveTasks(): Int =
        tasks.count { it.value.state in listOf(PreloadState.PENDING, PreloadState.LOADING) }

    /**
     * Jobs are cancelled before the scope, and files are deleted last.
     */
    fun destroy() {
        cancelAll()
        scope.cancel()
        clearCache()
    }

    /** 释放预加载资源 */
    fun release() {
        destroy()
    }
}
