/*
 * Collects tamper and environment evidence on Android and packs it into a SecurityAttestRequest,
 * leaving the final risk decision to whoever receives it. inspect runs every probe on the IO
 * dispatcher, each inside runCatching, so a probe that throws only leaves its flag false and its
 * detail keys absent. Probes add to shared tag sets, boolean flags and one detail map, which
 * becomes a JSON string capped at 512 characters. The native signature probe starts first as a
 * concurrent job and is awaited last. The top-level helpers are pure matchers over plain strings
 * from /proc, Build fields and certificate names, checked against fixed marker lists.
 */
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
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.feature.secure.SecureAvailability
import com.yy.myuko.feature.secure.SecureSignalSnapshot
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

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
    /**
     * Fixed at true for this implementation, whatever device it runs on.
     */
    override val isSupported: Boolean = true

    /**
     * 在 [Dispatchers.IO] 上逐项采集证据；任一项失败只跳过该项。
     * native 签名校验作为独立 job 最先并行启动，最后再等待其结果。
     */
    override suspend fun inspect(): SecurityAttestRequest =
        withContext(Dispatchers.IO) {
            // Started before the Java probes so it runs alongside them. Unlike those probes it is
            // not wrapped in runCatching, so a failure here is not reduced to an empty field.
            val nativeSigJob = async { nativeSigProbe.computeNativeSigJob(context) }
            // Sets remove duplicates: several probes can add "frida", but it appears once in the
            // request.
            val tags = mutableSetOf<String>()
            val hookSdkTags = mutableSetOf<String>()
            var xposedDetected = false
            var rootDetected = false
            var epicHookDetected = false
            var debuggerDetected = false
            var emulatorDetected = false
            var mitmCaDetected = false
            var honeypotTriggered = false
            // mutableMapOf keeps insertion order, so JSON keys follow probe order, and the last
            // probes' keys are the first to be lost when buildDetail truncates.
            val detail = mutableMapOf<String, String>()

            // Application 类名指纹（纯内存）。
            runCatching {
                // A null application context gives an empty name, which never matches the Epic
                // class name.
                val appClass = context.applicationContext?.javaClass?.name ?: ""
                if (isEpicApplicationClass(appClass)) {
                    epicHookDetected = true
                    detail["appClass"] = appClass
                }
            }

            // /proc/self/maps：hook 库、frida 特征与可写可执行匿名映射数量。
            runCatching {
                // The whole maps file is read into a list once because three matchers each scan
                // it.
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
                val rwxpAnon = rwxpAnonCount(lines)
                // Counts below 8 are dropped. This probe only adds detail and sets no flag or tag.
                if (rwxpAnon >= 8) {
                    detail["rwxpAnon"] = rwxpAnon.toString()
                }
            }

            // assets 下的 EPIC 资源。
            runCatching {
                // assets.list may return null, which epicAssetHits turns into 0.
                val assetHits = epicAssetHits(context.assets.list("EPIC"))
                if (assetHits > 0) {
                    epicHookDetected = true
                    detail["assetsEpic"] = assetHits.toString()
                }
            }

            runCatching {
                // forName throws when the class can't be loaded, and runCatching swallows it, so
                // the flag is set only when the class resolves.
                Class.forName("de.robv.android.xposed.XposedBridge")
                xposedDetected = true
                detail["xposedCls"] = "1"
            }

            // 线程名（/proc/self/task/*/comm）中的 frida 特征。
            runCatching {
                // Each thread's comm file is read on its own, so a thread that exits or can't be
                // read is skipped without losing the others. A null directory listing yields an
                // empty list.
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
                // An fd closed between listing and readlink fails alone and is skipped.
                val fdLinks = File("/proc/self/fd").listFiles()
                    ?.mapNotNull { fd -> runCatching { Os.readlink(fd.absolutePath) }.getOrNull() }
                if (matchFridaFdLinks(fdLinks ?: emptyList())) {
                    tags.add("frida")
                    detail["fridaFd"] = "1"
                }
            }

            // unix socket 中的 frida 特征。
            runCatching {
                // any stops at the first matching line. Matching is a case-insensitive substring
                // test on the whole socket line.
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

            // Read once when the file's top-level properties are first initialised, not on each
            // inspect call.
            if (DETECT_ROOT_ENABLED) {
                runCatching {
                    // Each exists check is wrapped, so a path that throws counts as absent instead
                    // of aborting the other paths.
                    val presentPaths = ROOT_BINARY_PATHS.filter { path ->
                        runCatching { File(path).exists() }.getOrDefault(false)
                    }
                    val (rooted, rootDetail) = javaRootSignals(presentPaths, Build.TAGS)
                    if (rooted) {
                        rootDetected = true
                    }
                    // Detail is merged even when rooted is false, so a test-keys tag is reported
                    // without setting rootDetected.
                    detail.putAll(rootDetail)
                }
            }

            // 调试器连接或 TracerPid 非零。
            runCatching {
                val debuggerConnected = Debug.isDebuggerConnected()
                // If the status file can't be read or parsed, TracerPid counts as 0 and only
                // isDebuggerConnected decides.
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
                // One hit in any field is enough; for example MODEL "sdk_gphone64_x86_64" matches
                // the marker "sdk_gphone".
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
                // load(null) must run before aliases() can be listed. This store holds both system
                // and user-installed CAs.
                val keyStore = KeyStore.getInstance("AndroidCAStore")
                keyStore.load(null)
                val aliases = keyStore.aliases()
                while (aliases.hasMoreElements()) {
                    val alias = aliases.nextElement()
                    // Entries that aren't X.509, or whose lookup throws, become null and are
                    // skipped.
                    val cert = runCatching { keyStore.getCertificate(alias) as? X509Certificate }.getOrNull()
                    if (cert != null) {
                        // Both subject and issuer names are checked, so a certificate issued by a
                        // listed CA matches even when its own subject doesn't.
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
                // Only the true result of isTampered is reported. False or an exception leaves
                // both the flag and the key unset.
                if (FeatureUnlockGate.isTampered()) {
                    honeypotTriggered = true
                    detail["honeypot"] = "1"
                }
            }

            // native 安全模块快照：最多等待 2500ms 连接，结束后总是关闭。
            runCatching {
                // try/finally closes the instance even if start or the wait throws. The close call
                // has its own runCatching, so a failing close can't replace an earlier error.
                val imp = SecureImp()
                try {
                    imp.start(context)
                    // The 2500 ms limit applies only to the ready wait; the snapshot reads
                    // themselves have no timeout.
                    val snap = awaitConnectedSnapshot(
                        2500L,
                        { imp.awaitConnected() },
                        { imp.snapshot(Process.myPid(), 0) },
                    )
                    putSecureDetail(detail, snap)
                } finally {
                    runCatching { imp.close() }
                }
            }

            runCatching {
                // Infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0.
                // The result only goes into detail, never into a flag.
                if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    detail["dbgBuild"] = "1"
                }
            }

            // Awaited only after all Java probes have finished, so its work overlaps theirs.
            val nativeSig = nativeSigJob.await()
            // Arguments are positional and must keep the order of SecurityAttestRequest's
            // constructor parameters.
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
        // An empty map gives "" instead of "{}".
        if (map.isEmpty()) return ""
        var json = buildJsonObject {
            for ((key, value) in map) {
                put(key, value)
            }
        }.toString()
        // A cut can land inside a key or value, so a truncated result may not parse as JSON. For
        // example, a 600-character object keeps its first 512 characters.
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
            // On API 28+ a multi-signer APK reports its current signers, and a single-signer APK
            // reports its signing certificate history. Older APIs use the deprecated
            // GET_SIGNATURES field.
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
                        signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
                        else -> signingInfo.signingCertificateHistory ?: emptyArray()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                    @Suppress("DEPRECATION")
                    info.signatures ?: emptyArray()
                }
            // Empty hashes from failed digests are dropped. Sorting gives a stable string whatever
            // order the platform returns signers in.
            signatures
                .map { sig -> sha256Hex(sig.toByteArray()) }
                .filter { it.isNotEmpty() }
                .sorted()
                .joinToString(",")
        }.getOrDefault("")

    private fun sha256Hex(bytes: ByteArray): String =
        runCatching {
            val d = MessageDigest.getInstance("SHA-256").digest(bytes)
            // and 0xff turns a signed byte into 0..255, and padStart keeps two digits. For example
            // -1 becomes "ff" and 10 becomes "0a", giving 64 hex characters in total.
            d.joinToString("") { b -> (b.toInt() and 0xff).toString(16).padStart(2, '0') }
        }.getOrDefault("")
}

/**
 * Reads once and returns that snapshot at once unless it is Unavailable. Only then does it wait up
 * to timeoutMs for readiness. A timeout or a false result returns the first snapshot; only true
 * triggers a second read.
 */
internal suspend fun awaitConnectedSnapshot(
	timeoutMs: Long,
	awaitReady: suspend () -> Boolean,
	readSnapshot: () -> SecureSignalSnapshot,
): SecureSignalSnapshot {
	val first = readSnapshot()
	if (first.availability != SecureAvailability.Unavailable) {
		return first
	}

	// withTimeoutOrNull gives null on timeout, and == true maps both null and false to not
	// connected.
	val connected = withTimeoutOrNull(timeoutMs) { awaitReady() } == true

	if (!connected) {
		return first
	}
	return readSnapshot()
}

/**
 * Turns the ready listener into a suspend call that resumes with the first value it delivers. The
 * isActive check keeps later callbacks from resuming twice. The listener is removed after it fires
 * and also on cancellation.
 */
internal suspend fun awaitReadySignal(imp: SecureImp): Boolean =
	suspendCancellableCoroutine { continuation ->
		var unregister: (() -> Unit)? = null
		unregister =
				imp.addReadyListener { ready ->
					if (continuation.isActive) {
						continuation.resume(ready)
					}
					unregister?.invoke()
				}
		continuation.invokeOnCancellation { unregister?.invoke() }
	}

/** maps 中 hook 库文件名前缀 → 上报标识。 */
private val MAPS_HOOK_MARKERS =
		linkedMapOf(
		"libpine" to "pine",
		"liblsplant" to "lsplant",
		"libaliuhook" to "aliuhook",
		"libepic" to "epic",
		"libdobby" to "dobby",
		"libxhook" to "xhook",
)

/** Frida 常见线程名（/proc/…/task/…/comm）。 */
private val FRIDA_THREAD_NAMES =
		setOf(
		"gmain",
		"gdbus",
		"gum-js-loop",
		"gum-v8",
		"gum-js",
		"pool-frida",
		"pool-spawner",
		"frida-helper",
		"frida-agent",
)

/** Frida 在 maps 中的路径特征（小写）。 */
private val FRIDA_MAPS_MARKERS =
		listOf("frida-agent", "frida-gadget", "libfrida", "linjector")

/**
 * inspect reports only how many of these paths exist, not which ones.
 */
internal val ROOT_BINARY_PATHS =
		listOf(
		"/sbin/su",
		"/system/bin/su",
		"/system/xbin/su",
		"/system/sbin/su",
		"/data/local/tmp/su",
		"/data/local/bin/su",
		"/system/sd/xbin/su",
		"/su/bin/su",
		"/sbin/magisk",
		"/data/adb/magisk",
		"/data/adb/modules",
		"/data/adb/ksu",
		"/data/adb/ksud",
		"/data/adb/apd",
)

/**
 * toBooleanStrictOrNull accepts only exactly "true" or "false", so a missing property or any other
 * value leaves root detection on.
 */
internal val DETECT_ROOT_ENABLED =
		MyukoBuildConfig.properties["security.detect.root"]?.toBooleanStrictOrNull() ?: true

/** 系统 CA 中可疑 DN 关键字（小写），命中 → 疑似 MITM 证书。 */
private val MITM_CA_MARKERS =
		listOf(
		"charles",
		"mitmproxy",
		"portswigger",
		"burp",
		"fiddler",
		"reqable",
		"httpcanary",
		"do not trust",
		"donottrust",
)

/** 常见模拟器 Build 字段子串（小写）。 */
private val EMULATOR_MARKERS =
		listOf(
		"generic",
		"unknown",
		"emulator",
		"sdk_gphone",
		"google_sdk",
		"sdk_google",
		"goldfish",
		"ranchu",
		"vbox",
		"genymotion",
		"droid4x",
		"ttvm",
		"andy",
		"nox",
		"bluestacks",
		"android sdk built for",
)

/**
 * A null Build.TAGS gives false.
 */
internal fun hasTestKeys(buildTags: String?): Boolean =
		buildTags?.contains("test-keys", ignoreCase = true) == true

/**
 * Each value is lowercased before the substring test, so the markers must be lowercase.
 */
internal fun isEmulatorBuild(buildValues: List<String>): Boolean =
		buildValues.any { value ->
			val lower = value.lowercase()
			EMULATOR_MARKERS.any { lower.contains(it) }
		}

/** 资源名以 .Epic 结尾的数量。 */
internal fun epicAssetHits(names: Array<String>?): Int {
	// assets.list can return null; that is treated as no entries.
	if (names == null) return 0
	var count = 0
	for (name in names) {
		// Case is ignored, so "x.epic" also counts.
		if (name.endsWith(".Epic", ignoreCase = true)) count++
	}
	return count
}

/** ApplicationInfo.className == Epic.ProtectApp。 */
internal fun isEpicApplicationClass(appClass: String): Boolean =
		appClass == "Epic.ProtectApp"

/** 取 status 中 TracerPid 的值，缺失或无法解析时为 0。 */
internal fun parseTracerPid(statusText: String): Int =
		statusText.lineSequence()
				.firstOrNull { it.trim().startsWith("TracerPid:") }
				?.substringAfter(':')
				?.trim()
				?.toIntOrNull() ?: 0

/**
 * comm text ends with a newline, hence the trim. Exact names are checked first, then prefixes; for
 * example "gum-foo" matches through the "gum-" prefix.
 */
internal fun isFridaThreadName(comm: String): Boolean {
	val trimmed = comm.trim()
	if (trimmed.isEmpty()) return false
	if (trimmed in FRIDA_THREAD_NAMES) return true
	val lower = trimmed.lowercase()
	return lower == "frida" || lower.startsWith("frida-") || lower.startsWith("gum-")
}

/**
 * Names are stored trimmed and linkedSet keeps first-seen order without repeats.
 */
internal fun matchFridaThreads(commNames: List<String>): Set<String> {
	val hits = linkedSetOf<String>()
	for (name in commNames) {
		val trimmed = name.trim()
		if (isFridaThreadName(trimmed)) hits.add(trimmed)
	}
	return hits
}

/** 从 maps 行取文件路径（第 6 字段起，含可能带空格的路径）。 */
internal fun mapsFilePath(line: String): String? {
	// address perms offset dev inode pathname
	val parts = line.trim().split(Regex("\\s+"), limit = 6)
	// limit = 6 keeps spaces inside the path. Entries such as "[stack]" or "[anon:x]" don't start
	// with '/' and give null. For example "... r-xp 00000000 fd:01 1234 /system/lib64/libc.so"
	// gives "/system/lib64/libc.so".
	val path = parts.getOrNull(5)?.removeSuffix(" (deleted)")?.trim()
	return path?.takeIf { it.startsWith('/') }
}

/** 匿名可执行内存行数：权限以 rwx 开头且 inode 为 0。 */
internal fun rwxpAnonCount(mapsLines: List<String>): Int {
	return mapsLines.count { line ->
		val fields = line.trim().split(Regex("\\s+"), limit = 6)
		val perms = fields.getOrNull(1) ?: ""
		val inode = fields.getOrNull(4)
		perms.length >= 4 &&
				perms[0] == 'r' &&
				perms[1] == 'w' &&
				perms[2] == 'x' &&
				inode == "0"
	}
}

/** maps 各行中命中的 Frida 路径特征。 */
internal fun matchFridaMapsSignatures(mapsLines: List<String>): Set<String> {
	// Markers are matched against the whole lowercased line, not just its path field.
	val hits = linkedSetOf<String>()
	for (line in mapsLines) {
		val lower = line.lowercase()
		for (marker in FRIDA_MAPS_MARKERS) {
			if (lower.contains(marker)) hits.add(marker)
		}
	}
	return hits
}

internal fun matchFridaFdLinks(linkTargets: List<String>): Boolean =
		linkTargets.any { target ->
			val lower = target.lowercase()
			lower.contains("frida") || lower.contains("linjector")
		}

/** 原生快照各项转为上报字段。 */
internal fun nativeSnapshotDetail(snap: SecureSignalSnapshot): Map<String, String> {
	val out = linkedMapOf<String, String>()
	// Null values are left out, so absent and false can be told apart ("0" versus no key).
	fun put(name: String, value: Boolean?) {
		if (value != null) out[name] = if (value) "1" else "0"
	}
	put("nVa", snap.va)
	put("nMagisk", snap.magisk)
	put("nFrida", snap.frida)
	put("nXposed", snap.xposed)
	put("nMagiskFile", snap.magiskFile)
	snap.signatureCheck?.let { out["sigCheck"] = it.toInt().toString() }
	// Written only when true, so no key covers both false and null.
	if (snap.libcCrc == true) {
		out["libcCrc"] = "1"
	}
	return out
}

/** maps 中按库文件名匹配已知 hook 库。 */
internal fun matchMapsHookLibs(mapsLines: List<String>): Map<String, String> {
	// 建立 maps 里所有库名索引
	val mapsLibs = mapsLines.mapNotNull { line ->
		mapsFilePath(line)?.substringAfterLast('/')?.lowercase()
	}
	// Keys are library prefixes and values are labels. inspect puts the prefix into hookSdkTags
	// and the label into tags.
	val hits = linkedMapOf<String, String>()
	for ((soBase, label) in MAPS_HOOK_MARKERS) {
		// Matches "libdobby.so" or a versioned "libdobby.so.1", but not "libdobby_x.so".
		if (mapsLibs.any { it == "$soBase.so" || it.startsWith("$soBase.so.") }) {
			hits[soBase] = label
		}
	}
	return hits
}

/** 证书 DN 中命中的疑似 MITM 关键字。 */
internal fun matchMitmCa(certDns: List<String>): Set<String> {
	// Each marker is recorded once, however many certificate names contain it.
	val hits = linkedSetOf<String>()
	for (dn in certDns) {
		val lower = dn.lowercase()
		for (marker in MITM_CA_MARKERS) {
			if (lower.contains(marker)) hits.add(marker)
		}
	}
	return hits
}

internal fun javaRootSignals(
		pathHits: List<String>,
		buildTags: String?,
): Pair<Boolean, Map<String, String>> {
	// Only path hits decide detected; test-keys adds detail alone.
	val sub = linkedMapOf<String, String>()
	if (pathHits.isNotEmpty()) {
		sub["rootPaths"] = pathHits.size.toString()
	}
	if (hasTestKeys(buildTags)) {
		sub["rootTag"] = "test-keys"
	}
	val detected = pathHits.isNotEmpty()
	return detected to sub
}

internal fun putSecureDetail(detail: MutableMap<String, String>, snap: SecureSignalSnapshot) {
	// The label is always written. Native fields are added only when availability is Available, so
	// any other state reports the label alone.
	detail["secure"] = snap.reportLabel
	if (snap.availability == SecureAvailability.Available) {
		detail.putAll(nativeSnapshotDetail(snap))
	}
}
