/*
 * Decides whether the client declares response compression support, and records compression
 * outcomes. declaration() first checks the config flag, the debug override, the remote switch and
 * the failure latch, then intersects the L7 capability with the L4 secondary path.
 * disableForProcess sets a latch that makes every later declaration() return null and mayDeclare
 * false, and nothing in this class clears it. Counters are shared atomics, so methods may run on
 * any thread, and sink events go to a lazily resolved reporter that may be absent.
 */
package com.yy.myuko.api.secure.encryption

import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.encryptionsdk.ResponseCompressionCapability
import kotlinx.atomicfu.atomic

/**
 * 端侧响应压缩策略：宣告决策 = 配置开关 ∧ 运行期门控 ∧ L7 能力
 * [com.yy.myuko.feature.encryptionsdk.ResponseCompressionCapability] 与 L4 secondary 能力的交集。
 * 任一侧不支持对应算法/dict → 该维度不宣告，绝不宣告客户端无法解压的响应。
 *
 * 结构化 log 事件：
 * - `compress_declare`：每次宣告决策落一条 `result=declared|none`（未宣告时带原因）。
 * - `compress_decompress_failed`：解压失败 → 进程内禁用。
 * - `compress_decompress_ok`：解压成功计数（首次及每 50 次）。
 * - `compress_resend`：resend 结果计数。
 * - `compress_resp`：响应记录（首次、每 50 次及弹幕接口）。
 */
class ResponseCompressionPolicy(
    /** 配置开关（构造期定）。 */
    private val enabledByConfig: Boolean,
    /** L7 压缩能力（注入）。 */
    private val l7Capability: () -> com.yy.myuko.feature.encryptionsdk.ResponseCompressionCapability =
        com.yy.myuko.feature.encryptionsdk.ResponseCompressionCapability::capability,
    /** L4 secondary 压缩能力探测口（注入）。 */
    private val l4Support: () -> SecondaryDecryptPath = { SecondaryDecryptPath.Absent },
    /** 压缩上报接收面；默认 null = no-op。 */
    private val reportSink: () -> CompressReportSink? = { null },
) {
    private val log = logger("ResponseCompression")

    // One-way latch: only disableForProcess sets it, and nothing here resets it.
    private val disabledInProcess = atomic(false)
    // Starts true, so declarations are allowed until onRemoteSwitch receives false.
    private val remoteAllowed = atomic(true)
    private val decompressOk = atomic(0L)
    private val decompressFailed = atomic(0L)
    private val resendOk = atomic(0L)
    private val resendFailed = atomic(0L)
    // Counts every recordResponse call, whether it is logged or not, and its value drives the
    // first-and-every-50 sampling.
    private val respLogged = atomic(0L)

    /** 最近一次实际发出的宣告，解压失败上报时附带。 */
    private val lastDeclared = atomic<CompressionDeclaration?>(null)

    /**
     * [reportSink] 的解析结果：只在拿到非 null 时缓存，未拿到则下次重试；解析抛异常视为未拿到。
     */
    private val sinkRef = atomic<CompressReportSink?>(null)
    private fun sink(): CompressReportSink? {
        val cached = sinkRef.value
        if (cached != null) return cached
        // Concurrent first calls can each invoke reportSink, and whichever result is stored last
        // stays cached.
        return runCatching { reportSink() }.getOrNull()?.also { sinkRef.value = it }
    }

    /** 是否已因解压失败在进程内禁用宣告。 */
    val isDisabledInProcess: Boolean get() = disabledInProcess.value

    /**
     * 当前宣告值（未启用/已禁用/交集为空时返回 null）。未宣告原因落 debug log，决策结果落 info log。
     */
    fun declaration(): CompressionDeclaration? {
        // The first matching reason wins, so with the config off and the remote switch also off
        // the reason is config_off.
        val declined = when {
            !enabledByConfig -> "config_off"
            CompressDeclareDebug.forcedOff() -> "debug_off"
            !remoteAllowed.value -> "remote_off"
            disabledInProcess.value -> "disabled_after_failure"
            else -> null
        }
        if (declined != null) {
            log.d { "compress_declare result=none reason=$declined" }
            return null
        }
        // A throwing L7 probe is treated as NONE.
        val l7 = runCatching { l7Capability() }
            .getOrDefault(com.yy.myuko.feature.encryptionsdk.ResponseCompressionCapability.NONE)
        // A throwing L4 probe counts as Unsupported, so nothing is declared; only the default
        // Absent lets L7 decide alone.
        val l4 = runCatching { l4Support() }.getOrDefault(SecondaryDecryptPath.Unsupported)
        val decl = intersect(l7, l4)
        // Only non-null results are kept, so after a null decision, failure reports still carry
        // the previous declaration.
        if (decl != null) lastDeclared.value = decl
        log.i {
            val r = if (decl != null) "declared" else "none"
            "compress_declare result=$r l7=${l7.deflate}/${l7.zstd}/${l7.zstdDictIds} " +
                "l4=$l4 gzip=${decl?.supportsGzip} zstd=${decl?.supportsZstd} dicts=${decl?.zstdDictIds}"
        }
        return decl
    }

    /**
     * L7 能力与 L4 能力取交集；L4 不支持或 gzip/zstd 均不可宣告时返回 null。zstd 不可宣告时不带 dict。
     */
    private fun intersect(
        capability: ResponseCompressionCapability,
        path: SecondaryDecryptPath,
    ): CompressionDeclaration? {
        // Supported ANDs each flag and keeps the L7 dict ids that L4 also lists, in L7 order: L7
        // [1,2,3] with L4 [3,1] gives [1,3].
        val (gzip, zstd, dicts) = when (path) {
            SecondaryDecryptPath.Unsupported -> return null
            SecondaryDecryptPath.Absent -> Triple(capability.deflate, capability.zstd, capability.zstdDictIds)
            is SecondaryDecryptPath.Supported -> Triple(
                capability.deflate && path.capability.deflate,
                capability.zstd && path.capability.zstd,
                capability.zstdDictIds.filter { it in path.capability.zstdDictIds },
            )
        }
        if (!gzip && !zstd) return null
        // E.g. gzip true and zstd false give a gzip-only declaration with no dict ids, even if
        // both sides listed some.
        return CompressionDeclaration(gzip, zstd, if (!zstd) emptyList() else dicts)
    }

    /**
     * 解压失败：计数、进程内禁用宣告（仅首次 CAS 成功为 first）、落 warn log，并向 sink 上报。
     */
    fun disableForProcess(path: String, reason: String, api: String = reason) {
        decompressFailed.incrementAndGet()
        // Only the call that flips the latch logs first=true; later failures are still counted and
        // reported.
        val first = disabledInProcess.compareAndSet(expect = false, update = true)
        log.w {
            "compress_decompress_failed path=$path reason=$reason first=$first " +
                "total_failed=${decompressFailed.value}"
        }
        // sink 获取与上报的异常一并吞掉，不影响禁用。
        runCatching {
            // declared is the last non-null declaration, or null if none was ever made.
            sink()?.onDecompressFailure(
                CompressDecompressFailure(
                    path = path,
                    api = api,
                    reason = reason,
                    declared = lastDeclared.value,
                ),
            )
        }
    }

    /**
     * 运行期门控：配置开关开、远程允许、未进程内禁用、debug 未强关。
     */
    val mayDeclare: Boolean
        get() = enabledByConfig && remoteAllowed.value && !disabledInProcess.value &&
            !CompressDeclareDebug.forcedOff()

    /** 远程开关：仅显式 false 时关闭宣告。 */
    fun onRemoteSwitch(enabled: Boolean?) {
        // null keeps declaring allowed and true re-enables it, but neither clears the failure
        // latch.
        remoteAllowed.value = (enabled != false)
    }

    fun recordDecompressOk() {
        val n = decompressOk.incrementAndGet()
        // 不刷屏：首次及每 50 次打一条。
        if (n == 1L || n % 50L == 0L) log.i { "compress_decompress_ok path=l7 total=$n" }
    }

    /**
     * L4 成功响应（已送达 core 且 2xx）上报 sink；sink 异常吞掉。
     */
    fun recordL4Reply(op: String, resp: RdicResponse) {
        // Replies not sent to core, or with a status outside 200..299, are dropped before the sink
        // is resolved.
        if (!resp.sentToCore || resp.status !in 200..299) return
        val s = sink() ?: return
        // bodyBytes 为负时按 body 的 UTF-8 长度计。
        val out = resp.bodyBytes.takeIf { it >= 0 } ?: resp.body.utf8Size()
        // Without served info the encoding is an empty string and the input size is 0.
        runCatching { s.onResponse("l4", op, resp.served?.bodyEnc.orEmpty(), resp.served?.bodyIn ?: 0, out) }
    }

    /**
     * resend 结果计数并落 log。
     */
    fun recordResend(ok: Boolean, path: String) {
        if (ok) resendOk.incrementAndGet() else resendFailed.incrementAndGet()
        log.i { "compress_resend path=$path ok=$ok resend_ok=${resendOk.value} resend_failed=${resendFailed.value}" }
    }

    /**
     * L7 响应记录：api 非空时上报 sink（异常吞掉）；首次、每 50 次及弹幕接口落 log。
     */
    fun recordResponse(enc: String, inBytes: Int, outBytes: Int, costUs: Long, api: String) {
        // An empty api skips the sink but still counts toward log sampling.
        if (api.isNotEmpty()) {
            runCatching {
                val s = sink()
                if (s != null) {
                    s.onResponse("l7", normalizeApiPath(api), enc, inBytes.toLong(), outBytes.toLong())
                }
            }
        }
        val n = respLogged.incrementAndGet()
        // E.g. n=100 logs, while n=51 logs only for a danmaku api such as /x/comment/danmaku?id=1.
        if (n != 1L && n % 50 != 0L && !compressRespAlwaysLogged(api)) return
        log.i { compressRespLine(enc, inBytes, outBytes, costUs, n, api) }
    }
}
