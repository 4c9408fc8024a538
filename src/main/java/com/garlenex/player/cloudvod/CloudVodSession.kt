/*
 * Turns a video id into a decoded manifest and a key chain, then serves that video's chunks with
 * ticket renewal. resolve fetches a ticket, decodes the entry envelope, picks a quality, and then
 * downloads and decodes that quality's manifest into a Resolved. createServer passes a Resolved to
 * ImageVodLocalServer together with a fetcher from chunkFetcherFor. That fetcher points each chunk
 * URL at the current ticket, renews the ticket once on a gateway 401/403, reports failing files
 * and retries. All network and native decode calls go through the injected CloudVodTransport. The
 * TicketRenewal and dead-ticket flag built for one fetcher are shared by every chunk fetch made
 * through it, so resolve must finish before createServer.
 */
package com.garlenex.player.cloudvod

import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.codec.Rung
import com.garlenex.player.internal.GarlenexNativeLoader
import com.garlenex.player.media.ImageVodChainKeys
import com.garlenex.player.media.ImageVodChunk
import com.garlenex.player.media.ImageVodDrm
import com.garlenex.player.media.ImageVodLocalServer
import com.garlenex.player.media.ImageVodManifest
import com.garlenex.player.media.GarlenexMediaDecoder
import com.garlenex.player.net.ServiceAddressing
import com.garlenex.player.net.GarlenexApi

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 云点播会话：取票 → 拆 ZQBF 信封 → 选档 → 解清单与密钥链，并为本地服务提供带换票重试的分片拉取。
 *
 *  - 网络：业务请求与分片 GET 交给 [CloudVodTransport]，缺省为 [DefaultTransport]；
 *    `useAddressing=true` 时主机名经 [ServiceAddressing] 重写。
 *  - 解码：清单经 [CloudVodTransport.manifestDecode] 解出（f=favicon.ico），信封经
 *    [CloudVodTransport.zqbfDecode] 解出。
 *  - 选档：优先指定档位；否则取可解析出分辨率的最高档，解析不出时回退入口默认档或首档。
 *
 * 线程：[resolve] 为阻塞调用，须放后台线程。
 *
 * 错误：以 [IllegalStateException] 抛出，消息可直接用于展示或日志。
 */
class CloudVodSession(
    private val configuredHost: String,
    private val ticketProvider: CloudVodTicketProvider,
    private val useAddressing: Boolean,
    private val trace: ((title: String, detail: String, ok: Boolean) -> Unit)?,
    private val transport: CloudVodTransport,
) {

    /**
     * With this constructor, addressing is on, there is no trace sink, and the shared
     * DefaultTransport is used.
     */
    constructor(
        configuredHost: String,
        ticketProvider: CloudVodTicketProvider,
        useAddressing: Boolean = true,
        trace: ((title: String, detail: String, ok: Boolean) -> Unit)? = null,
    ) : this(configuredHost, ticketProvider, useAddressing, trace, DefaultTransport)

    /**
     * Evaluated on first use, so ServiceAddressing runs at most once per session; every API,
     * manifest and report URL is prefixed with this value.
     */
    val host: String by lazy {
        if (useAddressing) ServiceAddressing.apiHost(configuredHost) else configuredHost
    }

    /**
     * Holds everything createServer needs. qualities are the names left after the playability
     * filter, not every rung in the entry.
     */
    class Resolved(
        val videoId: String,
        /** 取票结果；本地服务从中读取 p2p 设置，换票从其票据字符串起步。 */
        val ticket: CloudVodTicket,
        val quality: String,
        val qualities: List<String>,
        val manifest: ImageVodManifest,
        internal val chain: ImageVodChainKeys,
    ) {
        val chunkCount: Int get() = manifest.chunks.size
    }

    /**
     * Each call builds its own TicketRenewal starting from the resolved ticket, so two servers
     * made from one Resolved renew independently.
     */
    internal fun chunkFetcherFor(src: Resolved, onDeadTicket: (() -> Unit)?): (String) -> ByteArray {
        val renewal = TicketRenewal(src.ticket.ticket)
        val deadFired = AtomicBoolean(false)
        // 票据彻底失效只通知一次
        val deadTicketBridge: () -> Unit = {
            if (deadFired.compareAndSet(false, true)) onDeadTicket?.invoke()
        }
        // The ticket is read before the URL is rewritten, so renewOnce can tell whether another
        // fetch already replaced the ticket this attempt used.
        val fetch: (String) -> ByteArray = fetch@{ url ->
            val usedTicket = renewal.current()
            val rewritten = renewal.rewrite(url, usedTicket)
            runCatching { transport.chunkGet(rewritten) }.getOrElse { e ->
                if (isTicketRejected(e)) {
                    // Returns a newer ticket or null. If a concurrent fetch already renewed, the
                    // newer ticket comes back without another provider call.
                    val fresh = renewal.renewOnce(usedTicket) { fetchFreshTicket(src.videoId) }
                    if (fresh != null) {
                        trace("换票续播", "${url.substringAfterLast('/')}: ${e.message} ⇒ 新票", true)
                        val retried = runCatching { transport.chunkGet(renewal.rewrite(url, fresh)) }
                        retried.exceptionOrNull()?.let { retryFailure ->
                            trace("分片失败", "${url.substringAfterLast('/')}: 换票后仍失败 ${retryFailure.message}", false)
                            // A second gateway rejection after renewal stops all future renewals
                            // and fires the dead-ticket callback once. Any other retry error is
                            // treated as a bad source instead.
                            if (isTicketRejected(retryFailure)) {
                                renewal.giveUp()
                                deadTicketBridge()
                            } else {
                                reportDeadSource(src, renewal.rewrite(url, fresh), fresh)
                            }
                            // Rethrows the failure from the retry, not the first error, so the
                            // caller sees why the renewed request failed.
                            throw retryFailure
                        }
                        return@fetch retried.getOrThrow()
                    }
                    // Reached when renewal was refused: the fetcher gave up, this ticket was
                    // already tried, or the provider failed or returned an empty or unchanged
                    // ticket. It then falls through to the plain failure path.
                    deadTicketBridge()
                }
                trace("分片失败", "${rewritten.substringAfterLast('/')}: ${e.message}", false)
                // The report URL uses the ticket current at this moment, which may differ from the
                // one in rewritten if another fetch renewed in between.
                reportDeadSource(src, rewritten, renewal.current())
                // Retries the same URL once; if that also fails, the first error e is thrown, not
                // the retry's.
                return@fetch runCatching { transport.chunkGet(rewritten) }.getOrElse {
                    throw e
                }
            }
        }
        return fetch
    }

    /**
     * The key supplier always returns the chain read during resolve, and the p2p settings come
     * straight from the ticket.
     */
    internal fun createServer(src: Resolved, tag: String?, onDeadTicket: (() -> Unit)?): ImageVodLocalServer {
        val keys = src.chain
        return ImageVodLocalServer(
            src.manifest, src.videoId, { keys },
            chunkFetcherFor(src, onDeadTicket),
            p2pAllowed = src.ticket.p2pAllowed, p2pDomains = src.ticket.p2pDomains, tag = tag,
        )
    }

    /**
     * 取票 + 取信封 + 解清单。**不启动 HTTP 服务**，resolve 只负责业务链。
     *
     * @param requestedQuality 指定档位；为 null 或不在可选档位里时按默认规则选档。
     * @param player 用于过滤可播档位，可为 null。
     */
    fun resolve(
        videoId: String,
        requestedQuality: String?,
        player: GarlenexPlayer?,
    ): Resolved {
        // A null player keeps every rung.
        return resolve(videoId, requestedQuality) { rungs ->
            player?.filterPlayableRungs(rungs) ?: rungs
        }
    }

    /** 真实入口：档位过滤函数由调用方注入；过滤后为空时回退全部档位。 */
    internal fun resolve(
        videoId: String,
        requestedQuality: String?,
        filterRungs: (List<Rung>) -> List<Rung>,
    ): Resolved {
        trace(
            "开始", videoId + (requestedQuality?.let { " @$it" } ?: ""), true,
        )
        // Provider exceptions are not caught here and propagate to the caller of resolve.
        val t = ticketProvider.fetchTicket(host, videoId)
        trace("换票", "成功, 票据长度 ${t.ticket.length}", true)
        val entry = envelope("/t/${t.ticket}/entry")
        val rungs = parseRungs(entry)
        // If the filter rejects every rung, all rungs stay selectable, so names is never empty.
        val playable = filterRungs(rungs).ifEmpty { rungs }
        val names = playable.map { it.path }
        // A requested quality counts only if it survived the filter. For example, requesting 1080p
        // when the filter leaves 720p and 480p falls back to defaultQuality.
        val quality = requestedQuality?.takeIf { it in names }
            ?: defaultQuality(playable, entry.optString("default_quality", ""), names)
        trace("选档", "$quality  可选 $names", true)
        // The manifest bytes go through manifestDecode and are then parsed as UTF-8 JSON. Both the
        // raw JSON and the built manifest are needed below.
        val rawManifest = JSONObject(
            String(
                transport.manifestDecode(transport.apiGet("$host/t/${t.ticket}/f/$quality/favicon.ico")),
                Charsets.UTF_8,
            ),
        )
        // Chunk URLs become "$host/t/<ticket>/f/<quality>/<f>", which is the form
        // TicketRenewal.rewrite later matches.
        val manifest = buildManifest(rawManifest, "$host/t/${t.ticket}/f/$quality")
        val chain = readChain(rawManifest)
        // buildManifest leaves algorithmIds empty, so each chunk is copied with the chain's ids.
        // Every chunk carries the same list.
        val chained = manifest.copy(
            chunks = manifest.chunks.map { it.copy(algorithmIds = chain.algorithmIds) },
        )
        trace(
            "清单", "${chained.chunks.size} 片, 时长 ${"%.1f".format(chained.dur)}s, 链 ${chain.algorithmIds}",
            true,
        )
        return Resolved(videoId, t, quality, names, chained, chain)
    }

    /** 回调出错不影响播放流程。 */
    private fun trace(title: String, detail: String, ok: Boolean) {
        // A null sink returns early, and any exception thrown by the sink is swallowed.
        val sink = trace ?: return
        runCatching { sink(title, detail, ok) }
    }

    /**
     * Runs only inside renewOnce under its lock, and renewOnce catches its exceptions.
     */
    private fun fetchFreshTicket(videoId: String): String {
        val fresh = ticketProvider.fetchTicket(host, videoId).ticket
        trace("换票", "中途换票成功, 票据长度 ${fresh.length}", true)
        return fresh
    }

    private fun reportDeadSource(src: Resolved, failedUrl: String, ticket: String) {
        // Example: ".../f/720/c12.bin?x=1" gives "c12.bin". The body uses src.quality, so it reads
        // "720/c12.bin" when the session quality is 720.
        val file = failedUrl.substringAfterLast('/').substringBefore('?')
        if (file.isEmpty()) return
        val body = JSONObject().put("file", "${src.quality}/$file").toString()
        // The report is best-effort; a failure here never affects the chunk fetch.
        runCatching { transport.reportDeadSource("$host/t/$ticket/report-source", body) }
    }

    /** 业务 API 请求 + ZQBF 信封拆解；解不出信封时抛 [IllegalStateException]。 */
    private fun envelope(path: String): JSONObject {
        // apiGet failures propagate unchanged; only a null decode becomes the envelope error.
        val plain = transport.zqbfDecode(transport.apiGet("$host$path"))
            ?: error("$path 不是 ZQBF 信封(多半是票据已失效)")
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    /**
     * fromGateway is true when the final response host equals the requested host. isTicketRejected
     * trusts only those responses.
     */
    class ChunkHttpException(val code: Int, message: String, val fromGateway: Boolean) :
        IllegalStateException(message)

    object DefaultTransport : CloudVodTransport {
        override fun apiGet(url: String): ByteArray {
            // No response and a non-OK status both surface as IllegalStateException with the URL
            // in the message.
            val resp = GarlenexApi.request(url, "GET") ?: error("GET $url → 无响应(mmTLS 与 HTTPS 均失败)")
            if (!resp.ok) error("GET $url → HTTP ${resp.status}")
            return resp.body
        }

        override fun chunkGet(url: String): ByteArray {
            // Redirects are followed, so conn.url can name a different host than the one
            // requested. The connect timeout is 10 s and the read timeout 20 s.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; instanceFollowRedirects = true; connectTimeout = 10_000; readTimeout = 20_000
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) {
                    val host = conn.url.host
                    // Compares the final host after redirects with the requested one. A mismatch
                    // appends the mirror host to the message and marks the error as not from the
                    // gateway.
                    val gateway = host.equals(URL(url).host, ignoreCase = true)
                    throw ChunkHttpException(
                        code,
                        "GET $url → HTTP $code" + if (gateway) "" else " (镜像 $host)",
                        gateway,
                    )
                }
                // 流式累计 + 64 MB 上限：超限立即抛，不把整段响应无上限读入内存。
                return conn.inputStream.use { readCapped(it, 64 * 1024 * 1024, url) }
            } finally {
                // Runs on both success and error paths, after the body has been read or the
                // exception built.
                conn.disconnect()
            }
        }

        override fun manifestDecode(raw: ByteArray): ByteArray {
            // Only an explicit false skips the native call. Otherwise a LinkageError raised by the
            // call is converted into the same missing-library exception.
            if (GarlenexNativeLoader.mediaLibLoaded == false) throw MediaLibMissingException(null)
            return try {
                GarlenexMediaDecoder.vodChunk(raw, 0, 0, IntArray(0), emptyList())
            } catch (e: LinkageError) {
                throw MediaLibMissingException(e)
            }
        }

        override fun reportDeadSource(url: String, body: String) {
            // Fire-and-forget on a daemon thread, so the chunk fetch never waits for the report
            // and an unfinished report does not keep the JVM alive.
            Thread {
                runCatching {
                    GarlenexApi.request(url, "POST", emptyMap(), body)
                }
            }.apply { isDaemon = true }.start()
        }

        /**
         * A null return means the bytes are not an envelope; envelope turns that into an error.
         */
        override fun zqbfDecode(raw: ByteArray): ByteArray? {
            if (GarlenexNativeLoader.mediaLibLoaded == false) throw MediaLibMissingException(null)
            return try {
                GarlenexMediaDecoder.zqbfDecode(raw)
            } catch (e: LinkageError) {
                throw MediaLibMissingException(e)
            }
        }
    }

    /** 分片拉取中的换票：每张旧票只换一次，放弃后不再换。 */
    internal class TicketRenewal(private val original: String) {
        /**
         * Guards only renewOnce. current and giveUp use the volatile fields without the lock.
         */
        private val lock = Any()
        @Volatile private var ticket = original
        /**
         * Records every ticket a renewal was attempted for, so each ticket is renewed at most
         * once, even when that attempt fails.
         */
        private val tried = HashSet<String>()
        @Volatile private var gaveUp = false

        fun current(): String = ticket
        fun giveUp() { gaveUp = true }

        /**
         * Trace: ticket A, two fetches both used A. The first takes the lock, the provider returns
         * B, and ticket becomes B. The second sees ticket ≠ A and gets B with no new provider
         * call. If the provider returned "" or A instead, both get null and A is never retried.
         */
        fun renewOnce(used: String, fetch: () -> String): String? = synchronized(lock) {
            if (gaveUp) return null
            if (ticket != used) return ticket
            if (!tried.add(used)) return null
            val value = runCatching { fetch() }.getOrNull()
                ?.takeIf { it.isNotEmpty() && it != used } ?: return null
            ticket = value
            value
        }

        /**
         * The original ticket leaves the URL unchanged. Otherwise only the first "/t/<original>/"
         * segment is replaced; other URLs pass through untouched.
         */
        fun rewrite(url: String, use: String): String =
            if (use == original) url else url.replaceFirst(
                "/t/$original/", "/t/$use/", ignoreCase = false,
            )
    }

    companion object {
        /**
         * Only gateway 401 and 403 count as a ticket rejection. A mirror's 403 or any other code
         * takes the dead-source path.
         */
        internal fun isTicketRejected(e: Throwable): Boolean {
            val http = e as? ChunkHttpException
            return http != null && http.fromGateway && (http.code == 401 || http.code == 403)
        }

        /** 由清单 JSON 构建分片列表；缺 dur 时以各分片时长之和为总时长。 */
        fun buildManifest(raw: JSONObject, chunkBase: String): ImageVodManifest {
            // A missing or empty chunks array throws. A chunk without "f" makes getString throw
            // JSONException, and o, l and d default to 0.
            val chunks = raw.optJSONArray("chunks") ?: error("清单里没有 chunks")
            if (chunks.length() == 0) error("分片列表为空")
            val built = buildList {
                for (i in 0 until chunks.length()) {
                    val c = chunks.getJSONObject(i)
                    add(
                        ImageVodChunk(
                            o = c.optInt("o", 0),
                            l = c.optInt("l", 0),
                            url = "$chunkBase/${c.getString("f")}",
                            mode = 6,
                            hsz = 2,
                            algorithmIds = emptyList(),
                            false,
                            "",
                            durationSec = c.optDouble("d", 0.0),
                        ),
                    )
                }
            }
            // Without dur, the total is the sum of chunk durations; chunks of 4.0, 4.0 and 2.5
            // give 10.5.
            val dur = raw.optDouble("dur", built.sumOf { it.durationSec })
            return ImageVodManifest(
                dur = dur,
                drm = ImageVodDrm("", raw.optString("packMode", "")),
                chunks = built,
            )
        }

        /** 从清单 drm.chain 读密钥链，algorithmIds 与 keys 一一对应。 */
        fun readChain(manifest: JSONObject): ImageVodChainKeys {
            val chain = manifest.optJSONObject("drm")?.optJSONObject("chain")
                ?: error("清单里没有密钥链")
            val ids = chain.optJSONArray("algorithmIds") ?: error("密钥链缺 algorithmIds")
            val keys = chain.optJSONArray("keys") ?: error("密钥链缺 keys")
            if (ids.length() != keys.length()) {
                error("密钥链长度不一致: ${ids.length()} vs ${keys.length()}")
            }
            val algorithmIds = List(ids.length()) { ids.getInt(it) }
            val keyList = List(keys.length()) { i ->
                val arr = keys.getJSONArray(i)
                // toByte keeps the low 8 bits, so a JSON value of 200 becomes -56.
                ByteArray(arr.length()) { j -> arr.getInt(j).toByte() }
            }
            return ImageVodChainKeys(algorithmIds, keyList)
        }

        // 从档位描述里取高度：先认宽x高（如 1736x978），再认后缀 p（如 540p），再认裸 3~4 位数；都没有返 0
        fun rungHeight(r: Rung): Int {
            // The texts are searched in the order resolution, label, path, and the first match of
            // the first pattern that matches wins. Examples: "1920x1080" gives 1080, "720p" gives
            // 720, "hd_480" gives 480, and "hd" gives 0.
            val s = "${r.resolution} ${r.label} ${r.path}"
            val wh = Regex("""(\d{3,4})\s*[xX*]\s*(\d{3,4})""").find(s) // 1736x978
            if (wh != null) return wh.groupValues[2].toIntOrNull() ?: 0
            val pdigit = Regex("""(\d{3,4})\s*[pP]""").find(s) // 540p
            if (pdigit != null) return pdigit.groupValues[1].toIntOrNull() ?: 0
            val d = Regex("""(\d{3,4})""").find(s) // 兜底：裸 3~4 位数
            return d?.groupValues?.get(1)?.toIntOrNull() ?: 0
        }

        fun defaultQuality(
            playable: List<Rung>,
            entryDefault: String,
            all: List<String>,
        ): String {
            // Rungs whose heights cannot be parsed all score 0 and are rejected by takeIf.
            // Example: "hd" and "sd" fall back to the entry default if it is listed, otherwise to
            // the first name. all is non-empty because resolve keeps every rung when the filter
            // leaves none.
            val usable = playable.filter { it.path in all }
            val best = usable.maxByOrNull { rungHeight(it) }
                ?.takeIf { rungHeight(it) > 0 }
            return best?.path ?: entryDefault.takeIf { it in all } ?: all.first()
        }

        /**
         * Label and resolution fall back to path, and codec falls back to "hevc". Entries with an
         * empty path are dropped, and if none remain, resolve fails.
         */
        fun parseRungs(entry: JSONObject): List<Rung> {
            val qualities = entry.optJSONArray("qualities") ?: error("清单里没有 qualities")
            return (0 until qualities.length())
                .map { qualities.getJSONObject(it) }
                .map {
                    Rung(
                        path = it.optString("path"),
                        label = it.optString("label").ifEmpty { it.optString("path") },
                        resolution = it.optString("resolution").ifEmpty { it.optString("path") },
                        codec = it.optString("codec").ifEmpty { "hevc" },
                    )
                }
                .filter { it.path.isNotEmpty() }
                .ifEmpty { error("该视频没有可播档位") }
        }

        // 流式累计读取响应体，累计长度超过 limit 立即抛，避免无上限读入内存。
        internal fun readCapped(input: InputStream, limit: Int, what: String): ByteArray {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // The check runs before writing and uses a Long sum, so a body of exactly limit
                // bytes is accepted and one byte more throws.
                if (out.size().toLong() + n > limit) error("GET $what → 体长超过 $limit B")
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }
}
