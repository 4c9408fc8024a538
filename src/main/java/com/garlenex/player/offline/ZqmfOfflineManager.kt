/*
 * Keeps an on-device offline cache of ZQMF videos. Each download request is deduplicated per video
 * id and runs on a four-thread pool, gated by a semaphore. The job acquires an offline key,
 * fetches and decrypts the segment index, then writes segment files one by one, saving progress to
 * a plain JSON state file so that a later call skips segments already recorded. Per-video metadata
 * is JSON encrypted with AES-GCM under a key hashed from the device fingerprint and package name;
 * listing, LRU eviction and expiry cleanup all read it. A key store must be bound through
 * bindKeyStore before keys are saved; until then isKeyValid returns false and cleanupExpired does
 * nothing.
 */
package com.garlenex.player.offline

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.garlenex.player.internal.CryptoUtils
import com.garlenex.player.internal.SimpleJsonParser
import com.garlenex.player.internal.drm.DeviceFingerprint
import com.garlenex.player.internal.drm.VideoKey
import com.garlenex.player.net.SecureNetworkClient
import com.garlenex.player.zqmf.HttpKeyAcquirer
import com.garlenex.player.zqmf.KeyAcquirer
import com.garlenex.player.zqmf.ZqmfPlayEngine
import com.garlenex.player.zqmf.ZqmfPlayInfo
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ZQMF 离线缓存管理器
 *
 * 负责视频下载、加密存储、解密播放和缓存管理。
 * 使用 Channel+Flow 协程下载引擎。
 *
 * 缓存目录结构：
 * ```
 * filesDir/zqmf_offline/
 *   {video_id_hash}/
 *     meta.dat       — 加密视频元数据（AES-256-GCM）
 *     idx.dat        — 加密分片索引
 *     s000.dat ~ sNNN.dat — 加密分片
 *     state.dat      — 下载状态（断点续传）
 * ```
 */
@Keep
class ZqmfOfflineManager(private val context: Context) {

    companion object {
        private const val TAG = "[zhuque][offline]"
        private const val OFFLINE_DIR_NAME = "zqmf_offline"
        private const val META_FILE = "meta.dat"
        private const val IDX_FILE = "idx.dat"
        private const val STATE_FILE = "state.dat"
        private const val SEGMENT_PREFIX = "s"
        private const val SEGMENT_EXT = ".dat"
        /**
         * The tag length is in bits (128 bits = 16 bytes), as GCMParameterSpec expects. The IV
         * length is in bytes and is the prefix that decryptMetadata splits off the front of
         * meta.dat.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12
    }

    /**
     * Volatile so that a configure call from another thread is seen by download workers, which
     * read maxCacheBytes and offlineKeyTtlSeconds from it.
     */
    @Volatile
    private var config = OfflineCacheConfig()
    /**
     * Null until bindKeyStore is called, and every use is null-safe. Without a store, offline keys
     * are neither saved nor removed, and isKeyValid reports false.
     */
    private var keyStore: OfflineKeyStore? = null

    /** 离线缓存基础目录 */
    private val offlineBaseDir: File by lazy {
        // Created on first access, and mkdirs runs only then. Every path in this class is built
        // under this directory.
        File(context.filesDir, OFFLINE_DIR_NAME).also { it.mkdirs() }
    }

    /** 活跃下载任务：videoId -> 取消标志引用 */
    private val activeDownloads = ConcurrentHashMap<String, AtomicBoolean>()

    /** 下载并发控制信号量 */
    private val downloadSemaphore by lazy {
        // Lazy, so the permit count is fixed from whatever config is current at the first
        // download. Later configure calls do not resize it.
        Semaphore(config.maxConcurrentDownloads)
    }

    /** 下载线程池 */
    private val downloadExecutor = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "zqmf-offline-dl").apply { isDaemon = true }
    }

    /**
     * 下载进度监听器
     */
    @Keep
    interface DownloadListener {
        /** 下载进度更新 */
        fun onProgress(videoId: String, downloadedBytes: Long, totalBytes: Long)
        /** 下载完成 */
        fun onCompleted(videoId: String)
        /** 下载失败 */
        fun onFailed(videoId: String, error: Exception)
    }

    /**
     * 下载状态数据类（state.dat 内容）
     *
     * @property totalSegments 总分片数
     * @property downloadedSegments 已下载完成的分片索引列表
     * @property totalBytes 总字节数
     * @property downloadedBytes 已下载字节数
     * @property isComplete 是否全部下载完成
     */
    data class DownloadState(
        val totalSegments: Int,
        val downloadedSegments: MutableList<Int>,
        val totalBytes: Long,
        var downloadedBytes: Long,
        val isComplete: Boolean = false
    )

    /**
     * 离线密钥获取响应数据类
     *
     * @property zqmUrl 视频文件 URL
     * @property encryptedVideoKey 加密的视频密钥
     * @property indexNonce 索引解密 nonce（hex 字符串）
     * @property expiresIn 过期时间（秒）
     * @property offlineGrantId 离线授权 ID
     */
    class OfflineAcquireResponse(
        val zqmUrl: String,
        val encryptedVideoKey: String,
        val indexNonce: String,
        val expiresIn: Int,
        val offlineGrantId: String
    ) {
        override fun toString() = "OfflineAcquireResponse(zqmUrl=$zqmUrl, encryptedVideoKey=$encryptedVideoKey, indexNonce=$indexNonce, expiresIn=$expiresIn, offlineGrantId=$offlineGrantId)"
        /**
         * Compares all five fields. hashCode folds the same fields in the same order with
         * multiplier 31, so equal instances always hash equally.
         */
        override fun equals(other: Any?) = (this === other) || (other is OfflineAcquireResponse && zqmUrl == other.zqmUrl && encryptedVideoKey == other.encryptedVideoKey && indexNonce == other.indexNonce && expiresIn == other.expiresIn && offlineGrantId == other.offlineGrantId)
        override fun hashCode() = (((zqmUrl.hashCode() * 31 + encryptedVideoKey.hashCode()) * 31 + indexNonce.hashCode()) * 31 + expiresIn.hashCode()) * 31 + offlineGrantId.hashCode()
    }

    /**
     * 获取已用缓存空间（字节）
     *
     * @return 已用缓存空间（字节）
     */
    @Keep
    fun getUsedCacheBytes(): Long {
        // Sums file sizes one level deep inside each video directory. Plain files in the base
        // directory, and any listFiles that returns null, contribute 0.
        return offlineBaseDir.listFiles()?.sumOf { dir ->
            if (dir.isDirectory) dir.listFiles()?.sumOf { it.length() } ?: 0L else 0L
        } ?: 0L
    }

    /**
     * 检查视频是否已下载（完整下载）
     *
     * @param videoId 视频ID
     * @return 是否已下载
     */
    @Keep
    fun isDownloaded(videoId: String): Boolean {
        // The directory name is derived from a hash of the id, so this check needs no metadata
        // decryption.
        val dir = getVideoDir(videoId)
        if (!dir.exists()) return false
        val stateFile = File(dir, STATE_FILE)
        if (!stateFile.exists()) return false
        return try {
            // readDownloadState already returns null on a malformed file. The surrounding catch
            // covers anything else, so every failure reads as not downloaded.
            val state = readDownloadState(stateFile)
            // True only when state.dat parses and carries isComplete = true. A partial or
            // resumable download returns false.
            state?.isComplete == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 绑定密钥存储
     *
     * @param keyStore 离线密钥存储
     */
    internal fun bindKeyStore(keyStore: OfflineKeyStore) {
        this.keyStore = keyStore
    }

    /**
     * 配置缓存参数
     *
     * @param config 新的配置
     */
    fun configure(config: OfflineCacheConfig) {
        // Replaces the whole config. Settings already captured elsewhere, such as the semaphore
        // size, are not updated.
        this.config = config
    }

    /** 获取当前配置 */
    fun getConfig(): OfflineCacheConfig = config

    // ==================== 下载功能 ====================

    /**
     * 下载 ZQMF 视频到本地
     *
     * 下载流程：
     * 1. 调用 /key/acquire（mode=offline）获取 offline_grant
     * 2. 用 video_key 解密分片索引
     * 3. 使用 Channel+Flow 协程引擎下载所有分片
     *    - 分片通过 idx.dat 的加密索引中的 URL 下载
     * 4. 元数据文件用设备派生密钥 AES-GCM 加密
     *
     * @param videoId 视频ID
     * @param zqmfUrl ZQMF URL
     * @param definition 清晰度
     * @param listener 下载进度监听器
     */
    @Keep
    fun download(
        videoId: String,
        zqmfUrl: String,
        definition: String = "1080P",
        listener: DownloadListener? = null
    ) {
        // 下载前自动清理过期视频
        cleanupExpired()

        // A fresh flag per call. putIfAbsent makes a second call for an id that is still active
        // return at once, with no listener callback.
        val cancelFlag = AtomicBoolean(false)
        if (activeDownloads.putIfAbsent(videoId, cancelFlag) != null) {
            Log.w(TAG, "Download already in progress for videoId (hash: ${hashVideoId(videoId).take(8)})")
            return
        }

        // The semaphore, not the four-thread pool size alone, limits how many downloads run
        // executeDownload at once. Queued jobs block here.
        downloadExecutor.submit {
            // 获取下载并发信号量
            if (!downloadSemaphore.tryAcquire()) {
                // 等待可用信号量
                try {
                    downloadSemaphore.acquire()
                } catch (e: InterruptedException) {
                    // The two-argument remove drops the entry only if it still maps to this job's
                    // flag, so a newer download registered under the same id is left alone.
                    activeDownloads.remove(videoId, cancelFlag)
                    return@submit
                }
            }

            try {
                // When executeDownload returns early because of cancellation, the listener gets
                // neither onCompleted nor onFailed.
                executeDownload(videoId, zqmfUrl, definition, cancelFlag, listener)
            } catch (e: Exception) {
                Log.e(TAG, "Download failed for videoId (hash: ${hashVideoId(videoId).take(8)})", e)
                listener?.onFailed(videoId, e)
            } finally {
                // Releases the permit taken by tryAcquire or acquire above, on both success and
                // failure.
                downloadSemaphore.release()
                // The same conditional remove as above, so a replacement entry created after
                // cancelDownload survives this job's cleanup.
                activeDownloads.remove(videoId, cancelFlag)
            }
        }
    }

    /**
     * 取消下载
     *
     * @param videoId 视频ID
     */
    @Keep
    fun cancelDownload(videoId: String) {
        // Sets the flag the worker polls between steps and between segments. Any segment already
        // being fetched still finishes and is recorded.
        activeDownloads[videoId]?.set(true)
        // Removing the entry right away lets a new download for the same id start while the old
        // job is still winding down.
        activeDownloads.remove(videoId)
        Log.d(TAG, "Download cancelled for videoId (hash: ${hashVideoId(videoId).take(8)})")
    }

    /**
     * 删除已下载的视频
     *
     * @param videoId 视频ID
     */
    @Keep
    fun delete(videoId: String) {
        val dir = getVideoDir(videoId)
        if (dir.exists()) {
            // Deletes only files directly inside the directory, which matches the flat layout this
            // class writes.
            dir.listFiles()?.forEach { it.delete() }
            dir.delete()
        }
        // 删除离线密钥
        keyStore?.removeKey(videoId)
        // Logs only a short hash prefix, never the raw video id.
        Log.d(TAG, "Deleted offline video (hash: ${hashVideoId(videoId).take(8)})")
    }

    /**
     * 列出所有离线视频
     *
     * @return 离线视频元数据列表
     */
    @Keep
    fun getOfflineVideos(): List<OfflineVideoInfo> {
        val result = mutableListOf<OfflineVideoInfo>()
        // An empty list is returned when the base directory cannot be listed.
        val dirs = offlineBaseDir.listFiles() ?: return result
        for (dir in dirs) {
            if (!dir.isDirectory) continue
            val metaFile = File(dir, META_FILE)
            if (!metaFile.exists()) continue
            try {
                // Returns null, and the video is skipped, when meta.dat cannot be decrypted. That
                // happens whenever the key derived from the current device fingerprint differs
                // from the one that wrote it.
                val info = readMetadata(metaFile)
                if (info != null) {
                    result.add(info)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read metadata from ${dir.name}", e)
            }
        }
        // Newest download first, by downloadedAt, which executeDownload resets each time a
        // download starts.
        return result.sortedByDescending { it.downloadedAt }
    }

    /**
     * 获取视频分片数
     *
     * @param videoId 视频ID
     * @return 分片数
     */
    @Keep
    fun getSegmentCount(videoId: String): Int {
        val dir = getVideoDir(videoId)
        val stateFile = File(dir, STATE_FILE)
        if (!stateFile.exists()) return 0
        return try {
            // Reports the segment count recorded in state.dat, which can come from an earlier,
            // resumed run. Returns 0 when the file is missing or unparsable.
            readDownloadState(stateFile)?.totalSegments ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 检查离线密钥是否有效
     *
     * @param videoId 视频ID
     * @return 是否有效
     */
    @Keep
    fun isKeyValid(videoId: String): Boolean {
        return keyStore?.isKeyValid(videoId) == true
    }

    /**
     * 清除所有离线缓存
     */
    @Keep
    fun clearAll() {
        // 取消所有进行中的下载
        activeDownloads.values.forEach { it.set(true) }
        // Flags are set before the map is cleared, so every running worker sees cancellation even
        // though it can no longer be found by id.
        activeDownloads.clear()

        // 删除所有离线文件
        val dirs = offlineBaseDir.listFiles() ?: return
        for (dir in dirs) {
            if (dir.isDirectory) {
                dir.listFiles()?.forEach { it.delete() }
                // Only subdirectories are removed; stray plain files in the base directory stay.
                dir.delete()
            }
        }

        // 清除所有离线密钥
        keyStore?.removeAll()
        Log.d(TAG, "Cleared all offline cache")
    }

    /**
     * 清理过期的离线视频
     *
     * 对于每个已下载的视频，检查其关联的密钥是否已过期。
     * 如果密钥已过期，则删除整个视频文件夹并记录日志。
     */
    @Keep
    fun cleanupExpired() {
        // Without a bound key store there is no validity information, so nothing is deleted.
        val store = keyStore ?: return
        // Only videos whose metadata decrypts are checked. Directories with unreadable meta.dat
        // are never cleaned here.
        val videos = getOfflineVideos()
        for (video in videos) {
            if (!store.isKeyValid(video.videoId)) {
                Log.d(TAG, "Cleaning up expired offline video (hash: ${hashVideoId(video.videoId).take(8)})")
                // delete also removes the key from the store, so each expired video is handled
                // once.
                delete(video.videoId)
            }
        }
    }

    /**
     * 更新最后播放时间
     *
     * @param videoId 视频ID
     */
    fun updateLastPlayedAt(videoId: String) {
        val dir = getVideoDir(videoId)
        val metaFile = File(dir, META_FILE)
        if (!metaFile.exists()) return
        try {
            val info = readMetadata(metaFile) ?: return
            // lastPlayedAt is the ordering ensureSpace uses for LRU eviction, so playing a video
            // protects it from early eviction.
            val updated = info.copy(lastPlayedAt = System.currentTimeMillis())
            // The file is rewritten with a fresh random IV each time.
            writeMetadata(metaFile, updated)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to update lastPlayedAt", e)
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 执行下载
     */
    private fun executeDownload(
        videoId: String,
        zqmfUrl: String,
        definition: String,
        cancelFlag: AtomicBoolean,
        listener: DownloadListener?
    ) {
        val videoDir = getVideoDir(videoId)
        videoDir.mkdirs()

        // The same fingerprint goes into the key request, the video key decryption and the
        // metadata key, so all three must agree on one device.
        val deviceFp = DeviceFingerprint.generate(context)
        val playInfo = ZqmfPlayInfo.fromUrl(zqmfUrl)
        val keyAcquirer = HttpKeyAcquirer(playInfo.keyServer)

        // 1. 离线密钥获取
        val acquireResp = acquireOfflineKey(playInfo, deviceFp, definition)

        // 2. 解密视频密钥
        val videoKeyBytes = HttpKeyAcquirer.decryptVideoKey(
            acquireResp.encryptedVideoKey, playInfo.appSecret, deviceFp, playInfo.videoId
        )
        // This in-memory key uses the server's expiresIn (for example 3600 s gives now + 3,600,000
        // ms) and only serves to decrypt the index. The stored offline entry below uses the
        // configured TTL instead.
        val videoKey = VideoKey(
            videoId = videoId,
            keyBytes = videoKeyBytes,
            expiresAt = System.currentTimeMillis() + acquireResp.expiresIn * 1000L
        )

        // 3. 保存离线密钥
        keyStore?.saveKey(videoId, OfflineKeyEntry(
            videoId = videoId,
            keyBytes = videoKeyBytes,
            grantedAt = System.currentTimeMillis(),
            expiresAt = System.currentTimeMillis() + config.offlineKeyTtlSeconds * 1000L,
            offlineGrantId = acquireResp.offlineGrantId,
            definition = definition
        ))

        // Cancellation is checked only between steps. A key saved just before cancelling stays in
        // the store.
        if (cancelFlag.get()) return

        // 4. 下载并解密索引
        // 注意：原始密文索引从 zqmUrl 下载
        val indexBytes = downloadBytes(acquireResp.zqmUrl)
        // The index is kept on disk exactly as downloaded, still encrypted.
        File(videoDir, IDX_FILE).writeBytes(indexBytes)

        if (cancelFlag.get()) return

        // 5. 使用 ZqmfPlayEngine 解密索引
        val nonce = hexToBytes(acquireResp.indexNonce)
        // The callback is all no-ops because the engine is used here only for decryptIndex, not
        // for playback.
        val engine = ZqmfPlayEngine(keyAcquirer, object : ZqmfPlayEngine.Callback {
            override fun onPlayInfoPrepared(definition: String, durationMs: Long, totalSegments: Int) {}
            override fun onSegmentDownloaded(index: Int, fromCache: Boolean) {}
            override fun onDownloadCompleted() {}
            override fun onDownloadError(index: Int, error: Exception) {}
            override fun onKeyRenewRequired(videoId: String) {}
        })
        val segmentIndex = engine.decryptIndex(indexBytes, nonce, videoKey)
        // totalBytes is the sum of the size of every segment listed in the index, and it is the
        // figure ensureSpace must make room for.
        val totalSegments = segmentIndex.segments.size
        var totalBytes: Long = 0
        for (seg in segmentIndex.segments) {
            totalBytes += seg.size
        }

        // 6. 检查缓存空间
        ensureSpace(totalBytes, videoId)

        // 7. 读取或创建下载状态
        val stateFile = File(videoDir, STATE_FILE)
        // An existing state.dat is reused, which is what makes resuming work. Only a missing or
        // unparsable file starts over from zero.
        var state = readDownloadState(stateFile) ?: DownloadState(
            totalSegments = totalSegments,
            downloadedSegments = mutableListOf(),
            totalBytes = totalBytes,
            downloadedBytes = 0
        )

        // 8. 写入视频元数据（初始状态）
        val metaFile = File(videoDir, META_FILE)
        // Metadata is rewritten on every attempt with an empty title, isComplete false, and both
        // timestamps set to now.
        writeMetadata(metaFile, OfflineVideoInfo(
            videoId = videoId, title = "", duration = segmentIndex.durationMs,
            definition = definition, downloadedBytes = state.downloadedBytes,
            totalBytes = totalBytes, downloadedAt = System.currentTimeMillis(),
            lastPlayedAt = System.currentTimeMillis(), isComplete = false
        ))

        // 9. 使用 Channel+Flow 引擎下载分片
        val remaining = mutableMapOf<Int, String>()
        // For 5 segments with a saved list of [0, 1, 3], the map becomes {2, 4}. mutableMapOf
        // keeps insertion order, so segments download in ascending index order.
        for (i in 0 until totalSegments) {
            if (i !in state.downloadedSegments) {
                remaining[i] = segmentIndex.segments[i].url
            }
        }

        if (remaining.isNotEmpty()) {
            val channelDownloader = ChannelFlowDownloader(videoDir)
            val mutex = Mutex()

            try {
                // runBlocking ties up this pool thread until the loop ends, and the segments are
                // fetched one after another, not in parallel.
                runBlocking {
                    // 逐个下载分片（使用协程保持总控）
                    for ((index, url) in remaining) {
                        // Breaking leaves state.dat as last written, so the next download resumes
                        // from the first missing index.
                        if (cancelFlag.get()) break

                        val cipherBytes = channelDownloader.downloadSingleSegment(url)

                        // 保存加密分片文件
                        val segFile = File(getVideoDir(videoId), segmentFileName(index))
                        // The ciphertext is stored unchanged. Index 2 goes to s002.dat.
                        segFile.writeBytes(cipherBytes)

                        // 更新状态
                        mutex.withLock {
                            // The file is written before its index is recorded, so every index in
                            // state.dat has a segment file. A crash between the two steps only
                            // causes that segment to be fetched again.
                            state.downloadedSegments.add(index)
                            state.downloadedBytes += cipherBytes.size
                            // The whole state is persisted after every segment, so progress
                            // survives process death.
                            writeDownloadState(stateFile, state)
                        }

                        // downloadedBytes counts bytes actually written, including those from
                        // earlier resumed runs.
                        listener?.onProgress(videoId, state.downloadedBytes, totalBytes)
                    }
                }
            } catch (e: CancellationException) {
                // 下载被取消，保存状态
                writeDownloadState(stateFile, state)
                // Returns without any listener callback, like the other cancellation exits.
                return
            }
        }

        // Catches a break out of the loop, so a cancelled download is never marked complete.
        if (cancelFlag.get()) return

        // 10. 标记下载完成
        state = state.copy(isComplete = true)
        // State is marked complete before the metadata, so isDownloaded turns true as soon as this
        // write lands.
        writeDownloadState(stateFile, state)

        // 更新元数据
        val finalInfo = readMetadata(metaFile)
        // If the metadata cannot be read back at this point, the update is skipped and the
        // listener still gets onCompleted.
        if (finalInfo != null) {
            writeMetadata(metaFile, finalInfo.copy(
                downloadedBytes = state.downloadedBytes,
                isComplete = true
            ))
        }

        listener?.onCompleted(videoId)
        Log.d(TAG, "Download completed for videoId (hash: ${hashVideoId(videoId).take(8)})")
    }

    /**
     * 下载指定 URL 的字节数据（索引文件下载）
     */
    private fun downloadBytes(url: String): ByteArray {
        // Waits at most 10 s to connect and 30 s between reads.
        val conn = SecureNetworkClient.openConnection(url, false, true).apply {
            connectTimeout = 10000
            readTimeout = 30000
        }
        try {
            // The whole response is read into memory.
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 离线密钥获取（mode=offline）
     */
    private fun acquireOfflineKey(
        playInfo: ZqmfPlayInfo,
        deviceFp: String,
        definition: String
    ): OfflineAcquireResponse {
        // The timestamp is in seconds, and the same value goes into both the signature and the
        // body.
        val ts = System.currentTimeMillis() / 1000
        // 16 hex characters taken from a random UUID. It is sent in the body but is not an input
        // to the signature.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(16)
        // The signature covers the app secret, video id, device fingerprint and timestamp only.
        // definition and mode are left out.
        val sign = KeyAcquirer.generateSign(playInfo.appSecret, playInfo.videoId, deviceFp, ts)

        // The mode field is set to offline, the field that marks this request apart from an online
        // key request.
        val body = """{"appId":"${playInfo.appId}","videoId":"${playInfo.videoId}","deviceFp":"$deviceFp","timestamp":$ts,"nonce":"$nonce","sign":"$sign","definition":"$definition","codec":"H264","mode":"offline"}"""

        val acquireEndpoint = "${playInfo.keyServer}/key/acquire"
        // Connect and read timeouts are 10 s and 15 s, shorter than for the index download.
        val conn = SecureNetworkClient.openConnection(acquireEndpoint, false, true).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/octet-stream")
            doOutput = true
            connectTimeout = 10000
            readTimeout = 15000
        }

        // The body is written and the stream closed before the status is read.
        OutputStreamWriter(conn.outputStream).use { it.write(body) }

        try {
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            if (code != 200) {
                // The error body is read as UTF-8 text, falling back to an empty string on an IO
                // failure or a missing error stream.
                val error = try { conn.errorStream?.readBytes()?.toString(Charsets.UTF_8) ?: "" } catch (e: IOException) { "" }
                val errorCode = conn.responseCode
                // The error text and status code are handed to HttpKeyAcquirer.parseErrorResponse.
                HttpKeyAcquirer.parseErrorResponse(error, errorCode)
            }

            val json = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // Any missing field becomes an empty string, or 0 for expiresIn, which would make the
            // video key expire at once.
            return OfflineAcquireResponse(
                zqmUrl = SimpleJsonParser.extractString(json, "zqmUrl") ?: "",
                encryptedVideoKey = SimpleJsonParser.extractString(json, "encryptedVideoKey") ?: "",
                indexNonce = SimpleJsonParser.extractString(json, "indexNonce") ?: "",
                expiresIn = SimpleJsonParser.extractInt(json, "expiresIn") ?: 0,
                offlineGrantId = SimpleJsonParser.extractString(json, "offlineGrantId") ?: ""
            )
        } finally {
            // Disconnects on every path, including when reading or parsing fails.
            conn.disconnect()
        }
    }

    // ==================== 工具方法 ====================

    /** 获取视频缓存目录 */
    fun getVideoDir(videoId: String): File {
        // The directory name is the first 8 hex characters (32 bits) of the SHA-256 of the id. The
        // same id therefore always maps to the same directory, and the raw id never appears on
        // disk.
        return File(offlineBaseDir, hashVideoId(videoId).take(8))
    }

    /** 计算 videoId 哈希 */
    private fun hashVideoId(videoId: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Returns the full 64-character hex digest. Callers take an 8-character prefix for
        // directory names and log lines.
        return CryptoUtils.toHex(md.digest(videoId.toByteArray(Charsets.UTF_8)))
    }

    /** 设备指纹 + 包名派生元数据加密密钥 */
    private fun deriveMetadataKey(): ByteArray {
        val fp = DeviceFingerprint.generate(context)
        // The input is fingerprint, package name and a fixed suffix joined by colons. A change in
        // the fingerprint therefore makes every existing meta.dat unreadable.
        val salt = "${fp}:${context.packageName}:meta".toByteArray(Charsets.UTF_8)
        // The SHA-256 digest gives exactly 32 bytes, so the key used is AES-256.
        return MessageDigest.getInstance("SHA-256").digest(salt)
    }

    /** AES-256-GCM 加密 */
    private fun encryptMetadata(plainData: ByteArray): ByteArray {
        val key = deriveMetadataKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        // No IV is passed, so the provider generates a random one for each call.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        val iv = cipher.iv
        val cipherText = cipher.doFinal(plainData)
        // The layout is IV followed by ciphertext and tag, which is the order decryptMetadata
        // splits.
        return iv + cipherText
    }

    /** AES-256-GCM 解密 */
    private fun decryptMetadata(data: ByteArray): ByteArray {
        // At least one byte beyond the 12-byte IV is required, otherwise an
        // IllegalArgumentException is thrown.
        if (data.size <= GCM_IV_LENGTH) {
            throw IllegalArgumentException("Metadata too short")
        }
        val iv = data.copyOfRange(0, GCM_IV_LENGTH)
        val cipherText = data.copyOfRange(GCM_IV_LENGTH, data.size)
        val key = deriveMetadataKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
        // Throws if the tag does not verify, for example under a different derived key or altered
        // bytes. readMetadata turns that into null.
        return cipher.doFinal(cipherText)
    }

    /** 分片文件名 */
    private fun segmentFileName(index: Int): String {
        // Pads to three digits: index 7 gives s007.dat, while 1234 gives s1234.dat.
        return "$SEGMENT_PREFIX${"%03d".format(index)}$SEGMENT_EXT"
    }

    /** 读取下载状态 */
    private fun readDownloadState(file: File): DownloadState? {
        if (!file.exists()) return null
        return try {
            val json = file.readText()
            // totalSegments, totalBytes and downloadedBytes are required, and a missing one yields
            // null so the caller starts fresh. isComplete defaults to false.
            val totalSegments = SimpleJsonParser.extractInt(json, "totalSegments") ?: return null
            val totalBytes = extractLong(json, "totalBytes") ?: return null
            val downloadedBytes = extractLong(json, "downloadedBytes") ?: return null
            val isComplete = SimpleJsonParser.extractBoolean(json, "isComplete") ?: false

            // 解析已下载分片列表（简单 JSON 数组解析）
            val segmentsPattern = "\"downloadedSegments\"\\s*:\\s*\\[([^\\]]*)\\]".toRegex()
            val segmentsMatch = segmentsPattern.find(json)
            val segmentsStr = segmentsMatch?.groupValues?.get(1) ?: ""
            // Entries that are not integers are dropped: "0, 2,x" parses to [0, 2].
            val segments = if (segmentsStr.isBlank()) mutableListOf()
            else segmentsStr.split(",").mapNotNull { it.trim().toIntOrNull() }.toMutableList()

            DownloadState(
                totalSegments = totalSegments,
                downloadedSegments = segments,
                totalBytes = totalBytes,
                downloadedBytes = downloadedBytes,
                isComplete = isComplete
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read download state", e)
            null
        }
    }

    /** 写入下载状态 */
    internal fun writeDownloadState(file: File, state: DownloadState) {
        val segmentsJson = state.downloadedSegments.joinToString(",")
        val json = """{"totalSegments":${state.totalSegments},"downloadedSegments":[$segmentsJson],"totalBytes":${state.totalBytes},"downloadedBytes":${state.downloadedBytes},"isComplete":${state.isComplete}}"""
        // Overwrites the whole file on each call.
        file.writeText(json)
    }

    /** 写入视频元数据 */
    private fun writeMetadata(file: File, info: OfflineVideoInfo) {
        // Only the title is escaped before it is placed in the JSON.
        val json = """{"videoId":"${info.videoId}","title":"${escapeJson(info.title)}","duration":${info.duration},"definition":"${info.definition}","downloadedBytes":${info.downloadedBytes},"totalBytes":${info.totalBytes},"downloadedAt":${info.downloadedAt},"lastPlayedAt":${info.lastPlayedAt},"isComplete":${info.isComplete}}"""
        val encrypted = encryptMetadata(json.toByteArray(Charsets.UTF_8))
        file.writeBytes(encrypted)
    }

    /** 读取视频元数据 */
    private fun readMetadata(file: File): OfflineVideoInfo? {
        // An IO error while reading is not caught here and reaches the caller. Only decryption and
        // parsing failures turn into null.
        val data = file.readBytes()
        val decrypted = try {
            decryptMetadata(data)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decrypt metadata", e)
            return null
        }
        val json = String(decrypted, Charsets.UTF_8)
        // 解析元数据 JSON
        return try {
            // A missing videoId makes the whole result null through the early return. All other
            // fields fall back to empty or 0.
            OfflineVideoInfo(
                videoId = SimpleJsonParser.extractString(json, "videoId") ?: return null,
                title = SimpleJsonParser.extractString(json, "title") ?: "",
                duration = extractLong(json, "duration") ?: 0,
                definition = SimpleJsonParser.extractString(json, "definition") ?: "",
                downloadedBytes = extractLong(json, "downloadedBytes") ?: 0,
                totalBytes = extractLong(json, "totalBytes") ?: 0,
                downloadedAt = extractLong(json, "downloadedAt") ?: 0,
                lastPlayedAt = extractLong(json, "lastPlayedAt") ?: 0,
                isComplete = SimpleJsonParser.extractBoolean(json, "isComplete") ?: false
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse metadata JSON", e)
            null
        }
    }

    /** 从 JSON 提取 long 值 */
    private fun extractLong(json: String, key: String): Long? {
        // Matches unsigned digits only, so a negative number yields null, and toLongOrNull also
        // yields null for values beyond the Long range.
        val pattern = "\"$key\"\\s*:\\s*(\\d+)".toRegex()
        return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull()
    }

    /** JSON 转义 */
    private fun escapeJson(s: String): String {
        // Backslashes are replaced first, so the backslashes added by the later replacements are
        // not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace("\r", "\\r").replace("\t", "\\t")
    }

    /** hex 转 bytes */
    private fun hexToBytes(hex: String): ByteArray {
        // A trailing odd character is ignored: "abc" yields one byte.
        val len = hex.length / 2
        val result = ByteArray(len)
        for (i in 0 until len) {
            val high = Character.digit(hex[i * 2], 16)
            val low = Character.digit(hex[i * 2 + 1], 16)
            // For "0aff": 0 shl 4 + 10 gives 0x0a, then 15 shl 4 + 15 = 255 gives the signed byte
            // -1.
            result[i] = ((high shl 4) + low).toByte()
        }
        return result
    }

    /**
     * 确认有足够缓存空间
     */
    private fun ensureSpace(bytesNeeded: Long, excludeVideoId: String) {
        val maxBytes = config.maxCacheBytes
        // Usage counts files on disk, including this video's own partial segments from an earlier
        // run.
        var usedBytes = getUsedCacheBytes()

        // The whole total is required even when part of the video is already downloaded.
        if (usedBytes + bytesNeeded <= maxBytes) return

        // LRU 淘汰（按最后播放时间升序，删除最久未播放的）
        val videos = getOfflineVideos()
            .filter { it.videoId != excludeVideoId }
            .sortedBy { it.lastPlayedAt }

        // Oldest lastPlayedAt goes first, skipping the video being downloaded. With a max of 1000,
        // used 900 and 300 needed, evicting A (150) gives 750 + 300 = 1050, still too much;
        // evicting B (100) gives 650 + 300 = 950, and the loop stops.
        for (video in videos) {
            if (usedBytes + bytesNeeded <= maxBytes) break
            // Subtracts the downloadedBytes recorded in metadata, not a fresh measurement of the
            // files.
            usedBytes -= video.downloadedBytes
            delete(video.videoId)
            Log.d(TAG, "LRU evicted video (hash: ${hashVideoId(video.videoId).take(8)}) to free space")
        }

        if (usedBytes + bytesNeeded > maxBytes) {
            // Thrown after any evictions already made. The download job reports it through
            // onFailed.
            throw IllegalStateException("Insufficient cache space: need $bytesNeeded bytes, available ${maxBytes - usedBytes} bytes")
        }
    }
}
