package com.yy.myuko.shared.data.security.integrity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.os.Process
import android.system.Os
import com.yy.myuko.feature.secure.SecureImp
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** detail JSON 的最大长度，超出部分截断。 */
private const val MAX_DETAIL_LENGTH = 512

/**
 * Android 端风险证据采集器。
 *
 * 目标只采集“证据”，不在客户端做最终风控判断。
 *
 * 说明：
 * - `tags` 是“信号键”列表（例如 xposed/frida/epic），更偏语义化、便于统计与策略。
 * - `hookSdkTags` 是 maps 中命中的 hook 库对应的标识，用于明确是哪个模块/SDK。
 */
class AndroidIntegrityInspector(
    private val context: Context,
    private val nativeSigProbe: NativeApkSignatureProbe,
) : IntegrityInspector {
    override val isSupported: Boolean = true

    /**
     * 在 [Dispatchers.IO] 上逐项采集证据；任一项失败只跳过该项。
     * native 签名校验作为独立 job 最先并行启动，最后再等待其结果。
     */
    override suspend fun inspect(): SecurityAttestRequest =
        withContext(Dispatchers.IO) {
            // Started before the sequential checks so the native probe overlaps them. It is only
            // awaited after every other check has finished.
            val nativeSigJob = async { nativeSigProbe.computeNativeSigJob(context) }
            // Sets, because several probes add "frida". The tag appears once however many of them
            // hit.
            val tags = mutableSetOf<String>()
            val hookSdkTags = mutableSetOf<String>()
            var xposedDetected = false
            var rootDetected = false
            var epicHookDetected = false
            var debuggerDetected = false
            var emulatorDetected = false
            var mitmCaDetected = false
            var honeypotTriggered = false
            // mutableMapOf keeps insertion order, so keys serialize in probe order. When the JSON
            // is truncated, keys added by later probes are lost first.
            val detail = mutableMapOf<String, String>()

            // Application 类名指纹（纯内存）。
            runCatching {
                val appClass = context.applicationContext?.javaClass?.name ?: ""
                if (isEpicApplicationClass(appClass)) {
                    epicHookDetected = true
                    detail["appClass"] = appClass
                }
            }

            // /proc/self/maps：hook 库、frida 特征与可写可执行匿名映射数量。
            runCatching {
                // All lines are read once, so the three matchers below work on the same snapshot
                // of the mappings.
                val lines = File("/proc/self/maps").bufferedReader().use { it.lineSequence().toList() }
                for ((hookSdkTag, tag) in matchMapsHookLibs(lines)) {
                    hookSdkTags.add(hookSdkTag)
                    tags.add(tag)
                }
                val fridaMaps = matchFridaMapsSignatures(lines)
                if (fridaMaps.isNotEmpty()) {
                    tags.add("frida")
                    detail["fridaMaps"] = fridaMaps.joinToString(",")
                }
                // Counts below 8 leave no detail key; only the count is recorded, never a tag or
                // flag.
                val rwxpAnon = rwxpAnonCount(lines)
                if (rwxpAnon >= 8) {
                    detail["rwxpAnon"] = rwxpAnon.toString()
                }
            }

            // assets 下的 EPIC 资源。
            runCatching {
                val assetHits = epicAssetHits(context.assets.list("EPIC"))
                if (assetHits > 0) {
                    epicHookDetected = true
                    detail["assetsEpic"] = assetHits.toString()
                }
            }

            // Succeeds only if the class is loadable here; ClassNotFoundException falls into
            // runCatching and leaves the flag false.
            runCatching {
                Class.forName("de.robv.android.xposed.XposedBridge")
                xposedDetected = true
                detail["xposedCls"] = "1"
            }

            // 线程名（/proc/self/task/*/comm）中的 frida 特征。
            runCatching {
                // Each read is wrapped on its own, so a thread that exits between listing and
                // reading drops only that name. A null listing yields an empty list.
                val threadNames = File("/proc/self/task").listFiles()
                    ?.mapNotNull { task -> runCatching { File(task, "comm").readText() }.getOrNull() }
                    ?: emptyList()
                val fridaThreads = matchFridaThreads(threadNames)
                if (fridaThreads.isNotEmpty()) {
                    tags.add("frida")
                    detail["fridaThreads"] = fridaThreads.joinToString(",")
                }
            }

            // 打开的文件描述符链接目标中的 frida 特征。
            runCatching {
                val fdLinks = File("/proc/self/fd").listFiles()
                    ?.mapNotNull { fd -> runCatching { Os.readlink(fd.absolutePath) }.getOrNull() }
                if (matchFridaFdLinks(fdLinks ?: emptyList())) {
                    tags.add("frida")
                    detail["fridaFd"] = "1"
                }
            }

            // unix socket 中的 frida 特征。
            runCatching {
                val fridaUnix = File("/proc/net/unix").bufferedReader().use { reader ->
                    reader.lineSequence().any { line ->
                        line.contains("frida", ignoreCase = true) ||
                            line.contains("linjector", ignoreCase = true) ||
                            line.contains("gum-js", ignoreCase = true)
                    }
                }
                if (fridaUnix) {
                    tags.add("frida")
                    detail["fridaUnix"] = "1"
                }
            }

            if (DETECT_ROOT_ENABLED) {
                runCatching {
                    val presentPaths = ROOT_BINARY_PATHS.filter { path ->
                        runCatching { File(path).exists() }.getOrDefault(false)
                    }
                    val (rooted, rootDetail) = javaRootSignals(presentPaths, Build.TAGS)
                    if (rooted) {
                        rootDetected = true
                    }
                    // Root detail is merged even when rooted is false, so partial signals still
                    // reach the server.
                    detail.putAll(rootDetail)
                }
            }

            // 调试器连接或 TracerPid 非零。
            runCatching {
                val debuggerConnected = Debug.isDebuggerConnected()
                // An unreadable or unparsable status counts as 0, meaning not traced.
                val tracerPid = runCatching { parseTracerPid(File("/proc/self/status").readText()) }.getOrDefault(0)
                if (debuggerConnected || tracerPid != 0) {
                    debuggerDetected = true
                    if (debuggerConnected) {
                        detail["dbg"] = "1"
                    }
                    if (tracerPid != 0) {
                        detail["tracerPid"] = tracerPid.toString()
                    }
                }
            }

            runCatching {
                if (isEmulatorBuild(
                        listOf(
                            Build.FINGERPRINT,
                            Build.MODEL,
                            Build.BRAND,
                            Build.DEVICE,
                            Build.HARDWARE,
                            Build.PRODUCT,
                            Build.MANUFACTURER,
                        ),
                    )
                ) {
                    emulatorDetected = true
                    detail["emu"] = "1"
                }
            }

            // 系统 CA 证书库中的抓包/中间人证书。
            runCatching {
                val principalNames = ArrayList<String>()
                val keyStore = KeyStore.getInstance("AndroidCAStore")
                keyStore.load(null)
                val aliases = keyStore.aliases()
                while (aliases.hasMoreElements()) {
                    val alias = aliases.nextElement()
                    // A certificate that fails to load or is not X.509 is skipped, and the alias
                    // loop continues.
                    val cert = runCatching { keyStore.getCertificate(alias) as? X509Certificate }.getOrNull()
                    if (cert != null) {
                        // The issuer is kept too, so a certificate signed by a matching CA is
                        // caught even when its own subject is not.
                        principalNames.add(cert.subjectX500Principal.name)
                        principalNames.add(cert.issuerX500Principal.name)
                    }
                }
                val mitmCa = matchMitmCa(principalNames)
                if (mitmCa.isNotEmpty()) {
                    mitmCaDetected = true
                    detail["mitmCa"] = mitmCa.joinToString(",")
                }
            }

            runCatching {
                if (FeatureUnlockGate.isTampered()) {
                    honeypotTriggered = true
                    detail["honeypot"] = "1"
                }
            }

            // native 安全模块快照：最多等待 2500ms 连接，结束后总是关闭。
            runCatching {
                val imp = SecureImp()
                try {
                    imp.start(context)
                    val snap = awaitConnectedSnapshot(
                        2500L,
                        { imp.awaitConnected() },
                        { imp.snapshot(Process.myPid(), 0) },
                    )
                    putSecureDetail(detail, snap)
                } finally {
                    // Close errors are swallowed here, so an exception from the try block is not
                    // replaced.
                    runCatching { imp.close() }
                }
            }

            runCatching {
                // Infix `and` binds tighter than `!=`, so this tests (flags and FLAG_DEBUGGABLE)
                // != 0. It only adds detail and sets no flag.
                if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    detail["dbgBuild"] = "1"
                }
            }

            val nativeSig = nativeSigJob.await()
            SecurityAttestRequest(
                tags.toList(),
                xposedDetected,
                rootDetected,
                epicHookDetected,
                hookSdkTags.toList(),
                readRuntimeApkSignatureSha256(),
                buildDetail(detail),
                debuggerDetected,
                emulatorDetected,
                mitmCaDetected,
                honeypotTriggered,
                nativeSig.signature,
                nativeSig.status,
                runCatching { context.packageName }.getOrNull() ?: "",
            )
        }

    /** 把证据明细序列化为 JSON，超过 [MAX_DETAIL_LENGTH] 时截断；无明细时返回空串。 */
    private fun buildDetail(map: Map<String, String>): String {
        // No evidence yields "", not "{}".
        if (map.isEmpty()) return ""
        var json = buildJsonObject {
            for ((key, value) in map) {
                put(key, value)
            }
        }.toString()
        // Length is counted in UTF-16 chars. The cut can fall mid-value, and the result is then no
        // longer valid JSON.
        if (json.length > MAX_DETAIL_LENGTH) {
            json = json.substring(0, MAX_DETAIL_LENGTH)
        }
        return json
    }

    /** 运行时经 PackageManager 读取的签名证书 SHA-256，升序、逗号拼接；失败时返回空串。 */
    private fun readRuntimeApkSignatureSha256(): String =
        runCatching {
            val pm = context.packageManager
            val pkg = context.packageName
            val signatures: Array<Signature> =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val pkgInfo =
                        pm.getPackageInfo(
                            pkg,
                            PackageManager.GET_SIGNING_CERTIFICATES,
                        )
                    val signingInfo = pkgInfo.signingInfo
                    when {
                        signingInfo == null -> emptyArray<Signature>()
                        // With multiple signers there is no rotation history, so the current
                        // signer set is used. Otherwise the history includes past certificates
                        // after key rotation.
                        signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
                        else -> signingInfo.signingCertificateHistory ?: emptyArray()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                    @Suppress("DEPRECATION")
                    info.signatures ?: emptyArray()
                }
            // Sorting gives the same string for the same certificate set regardless of API order.
            // Hashes that failed, which come back as "", are dropped.
            signatures
                .map { sig -> sha256Hex(sig.toByteArray()) }
                .filter { it.isNotEmpty() }
                .sorted()
                .joinToString(",")
        }.getOrDefault("")

    private fun sha256Hex(bytes: ByteArray): String =
        runCatching {
            val d = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Masking with 0xff turns a negative byte into 0..255. For example, -1 becomes "ff"
            // and 10 becomes "0a", giving 64 hex chars per digest.
            d.joinToString("") { b -> (b.toInt() and 0xff).toString(16).padStart(2, '0') }
        }.getOrDefault("")
}
