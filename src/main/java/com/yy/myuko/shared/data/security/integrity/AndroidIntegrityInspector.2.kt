package com.yy.myuko.shared.data.security.integrity

import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.feature.secure.SecureAvailability
import com.yy.myuko.feature.secure.SecureImp
import com.yy.myuko.feature.secure.SecureSignalSnapshot
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitConnectedSnapshot(
	timeoutMs: Long,
	awaitReady: suspend () -> Boolean,
	readSnapshot: () -> SecureSignalSnapshot,
): SecureSignalSnapshot {
	val first = readSnapshot()
	// Waits only when the first read is Unavailable. Any other availability is returned without
	// waiting.
	if (first.availability != SecureAvailability.Unavailable) {
		return first
	}

	// withTimeoutOrNull yields null on timeout, so both a timeout and a false ready signal count
	// as not connected.
	val connected = withTimeoutOrNull(timeoutMs) { awaitReady() } == true

	if (!connected) {
		return first
	}
	// Reads again after the ready signal. The result can still be Unavailable, and the caller gets
	// it as is.
	return readSnapshot()
}

internal suspend fun awaitReadySignal(imp: SecureImp): Boolean =
	suspendCancellableCoroutine { continuation ->
		var unregister: (() -> Unit)? = null
		// The listener reads unregister only when it runs, so it sees the handle only once
		// addReadyListener has returned.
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
 * Only the exact strings "true" and "false" parse. A missing or any other value leaves detection
 * enabled.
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

internal fun hasTestKeys(buildTags: String?): Boolean =
		buildTags?.contains("test-keys", ignoreCase = true) == true

internal fun isEmulatorBuild(buildValues: List<String>): Boolean =
		buildValues.any { value ->
			val lower = value.lowercase()
			// This is a substring match, so a single field containing e.g. "unknown" marks the
			// whole build.
			EMULATOR_MARKERS.any { lower.contains(it) }
		}

/** 资源名以 .Epic 结尾的数量。 */
internal fun epicAssetHits(names: Array<String>?): Int {
	if (names == null) return 0
	var count = 0
	for (name in names) {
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

internal fun isFridaThreadName(comm: String): Boolean {
	val trimmed = comm.trim()
	if (trimmed.isEmpty()) return false
	// The set lookup is case-sensitive. Only the frida/gum prefix checks below ignore case.
	if (trimmed in FRIDA_THREAD_NAMES) return true
	val lower = trimmed.lowercase()
	return lower == "frida" || lower.startsWith("frida-") || lower.startsWith("gum-")
}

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
	// Entries such as [stack], or lines with no path field, are dropped by the '/' check below.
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
	fun put(name: String, value: Boolean?) {
		if (value != null) out[name] = if (value) "1" else "0"
	}
	put("nVa", snap.va)
	put("nMagisk", snap.magisk)
	put("nFrida", snap.frida)
	put("nXposed", snap.xposed)
	put("nMagiskFile", snap.magiskFile)
	snap.signatureCheck?.let { out["sigCheck"] = it.toInt().toString() }
	// Written only when true, so false and null both leave the key out. put above writes "0" for
	// false.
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
	val hits = linkedMapOf<String, String>()
	for ((soBase, label) in MAPS_HOOK_MARKERS) {
		// Matches "libdobby.so" and versioned "libdobby.so.1", but not "libdobbyx.so".
		if (mapsLibs.any { it == "$soBase.so" || it.startsWith("$soBase.so.") }) {
			hits[soBase] = label
		}
	}
	return hits
}

/** 证书 DN 中命中的疑似 MITM 关键字。 */
internal fun matchMitmCa(certDns: List<String>): Set<String> {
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
	val sub = linkedMapOf<String, String>()
	if (pathHits.isNotEmpty()) {
		sub["rootPaths"] = pathHits.size.toString()
	}
	if (hasTestKeys(buildTags)) {
		sub["rootTag"] = "test-keys"
	}
	// The test-keys tag is reported but does not set detected. Only path hits do.
	val detected = pathHits.isNotEmpty()
	return detected to sub
}

internal fun putSecureDetail(detail: MutableMap<String, String>, snap: SecureSignalSnapshot) {
	detail["secure"] = snap.reportLabel
	// Native fields are added only when the snapshot is Available.
	if (snap.availability == SecureAvailability.Available) {
		detail.putAll(nativeSnapshotDetail(snap))
	}
}
