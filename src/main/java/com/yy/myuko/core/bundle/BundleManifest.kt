/*
 * Parses a bundle's JSON manifest text into a BundleManifest, checking fields in a fixed order:
 * format, files, nativeLibs, packagePrefixes, bundleVersion, entryClass and requiredHostApi. The
 * first check that fails throws BundleRejectedException with step "manifest" and a reason code, so
 * later problems are not reported. Package prefixes are checked both against the PREFIX pattern
 * and against the platform-reserved prefixes. The entry class must lie under one of the declared
 * prefixes.
 */
package com.yy.myuko.core.bundle

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal class BundleManifest(
    private val format: Int,
    val bundleVersion: Int,
    val requiredHostApi: String,
    val entryClass: String,
    val nativeLoaderClass: String?,
    val packagePrefixes: List<String>,
    val nativeLibs: List<NativeLib>,
    private val files: Map<String, String>,
) {
    companion object {
        // Java 包名前缀格式，须以 '.' 结尾。
        private val PREFIX = Regex("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+\\.$")

        // 平台已占用包名前缀：bundle 的包名前缀与任一重叠即拒绝。
        val RESERVED_PREFIXES = listOf(
            "com.yy.myuko.core.",
            "com.yy.myuko.app.",
            "com.yy.myuko.shared.",
            "com.yy.myuko.application.",
            "com.yy.myuko.component.",
            "com.yy.myuko.shell.",
            "com.tencent.tinker.",
            "kotlin.", "kotlinx.", "androidx.", "android.", "java.", "javax.", "dalvik.",
        )

        // reserved 前缀两端各查一次 startsWith，任一命中即视为重叠。
        fun overlapsReserved(prefix: String): Boolean =
            RESERVED_PREFIXES.any { prefix.startsWith(it) || it.startsWith(prefix) }

        @Throws(BundleRejectedException::class)
        fun parse(text: String): BundleManifest {
            val j = try {
                // A top-level value that is not a JSON object fails this cast, and the catch below
                // reports it as bad_json, just like unparseable text.
                Json.parseToJsonElement(text) as JsonObject
            } catch (e: Throwable) {
                throw BundleRejectedException("manifest", "bad_json")
            }
            val format = (j["format"] as? JsonPrimitive)?.intOrNull
                ?: throw BundleRejectedException("manifest", "no_format")
            // Only format 1 is accepted, and the rejected value is echoed into the reason.
            if (format != 1) throw BundleRejectedException("manifest", "unsupported_format:$format")

            val filesObj = j["files"] as? JsonObject
                ?: throw BundleRejectedException("manifest", "no_files")
            val files = LinkedHashMap<String, String>()
            // Each files value must be a non-null primitive; a nested object or array, or null,
            // rejects the whole manifest as bad_files.
            for ((k, v) in filesObj) files[k] = (v as? JsonPrimitive)?.contentOrNull
                ?: throw BundleRejectedException("manifest", "bad_files")

            // A missing nativeLibs is treated as an empty list, and handshakeClass may be absent,
            // but every entry needs a name.
            val nativeLibs = (j["nativeLibs"] as? JsonArray)?.map { e ->
                val o = e as? JsonObject ?: throw BundleRejectedException("manifest", "bad_nativeLibs")
                val name = (o["name"] as? JsonPrimitive)?.contentOrNull
                    ?: throw BundleRejectedException("manifest", "bad_nativeLibs")
                NativeLib(name, (o["handshakeClass"] as? JsonPrimitive)?.contentOrNull)
            } ?: emptyList()

            // Unlike nativeLibs, packagePrefixes is required; "com.example." matches PREFIX, while
            // "com." and "Com.example." do not.
            val prefixes = (j["packagePrefixes"] as? JsonArray)?.map { e ->
                (e as? JsonPrimitive)?.contentOrNull?.takeIf { PREFIX.matches(it) }
                    ?: throw BundleRejectedException("manifest", "bad_packagePrefixes")
            } ?: throw BundleRejectedException("manifest", "no_packagePrefixes")
            if (prefixes.isEmpty()) throw BundleRejectedException("manifest", "no_packagePrefixes")

            // 任一前缀与保留前缀重叠即拒绝。
            prefixes.firstOrNull { overlapsReserved(it) }?.let {
                throw BundleRejectedException("manifest", "reserved_prefix:$it")
            }

            // Zero, negative or non-integer versions all report no_bundleVersion.
            val bundleVersion = (j["bundleVersion"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }
                ?: throw BundleRejectedException("manifest", "no_bundleVersion")
            val entryClass = (j["entryClass"] as? JsonPrimitive)?.contentOrNull
                ?: throw BundleRejectedException("manifest", "no_entryClass")
            // With prefix "com.example.", entry "com.example.Main" passes and "org.other.Main" is
            // rejected.
            if (prefixes.none { entryClass.startsWith(it) })
                throw BundleRejectedException("manifest", "entry_outside_prefixes")

            return BundleManifest(
                format = format,
                bundleVersion = bundleVersion,
                requiredHostApi = (j["requiredHostApi"] as? JsonPrimitive)?.contentOrNull
                    ?: throw BundleRejectedException("manifest", "no_requiredHostApi"),
                entryClass = entryClass,
                nativeLoaderClass = (j["nativeLoaderClass"] as? JsonPrimitive)?.contentOrNull,
                packagePrefixes = prefixes,
                nativeLibs = nativeLibs,
                files = files,
            )
        }
    }
}
