package com.yy.myuko.app.tinker

/**
 * Decision on how the JNA dispatch library is loaded in this process.
 *
 * @property patched true when the tinker patch was loaded successfully.
 * @property abi the running process ABI directory ([processAbi]).
 * @property setNosys whether the "nosys" mode is set.
 * @property bootPath absolute directory in the patch version dir holding libjnidispatch, or null
 *   when none was found.
 * @property loadedFrom where the library was loaded from.
 * @property findlibSrc classification of the [ClassLoader.findLibrary] result, from [classifyFindLibrary].
 * @property patchLibAbis ABIs of the patch's `lib/<abi>/` entries, sorted and comma-joined (`""` if none).
 * @property baseDispatchPresent whether the base native library dir holds libjnidispatch.so.
 * @property rom sanitized ROM build display string.
 */
data class JnaDispatchDecision(
    val patched: Boolean,
    val abi: String,
    val setNosys: Boolean,
    val bootPath: String?,
    val loadedFrom: String,
    val findlibSrc: String = "none",
    val patchLibAbis: String = "",
    val baseDispatchPresent: Boolean = false,
    val rom: String = "",
) {
    /** true when a patched version dir holds libjnidispatch. */
    val patchDispatchPresent: Boolean get() = bootPath != null
}

/** JNA system properties: the directory it loads libjnidispatch from, and whether it skips the system library path. */
const val JNA_BOOT_LIBRARY_PATH = "jna.boot.library.path"
const val JNA_NOSYS = "jna.nosys"

/**
 * The verdict: with a loaded patch whose version dir holds libjnidispatch for this ABI, JNA loads
 * it from [bootPath] and skips the system path ("nosys"); otherwise the base library is used.
 */
fun decideJnaDispatch(loadSuccess: Boolean, bootPath: String?, abi: String): JnaDispatchDecision {
    val usePatch = loadSuccess && bootPath != null && abi.isNotEmpty()
    return JnaDispatchDecision(
        patched = loadSuccess,
        abi = abi,
        setNosys = usePatch,
        bootPath = if (usePatch) bootPath else null,
        loadedFrom = if (usePatch) "patch" else "base",
    )
}

/** Writes the decision as JNA's system properties; nothing is written for the base library. */
fun applyJnaDispatchProperties(decision: JnaDispatchDecision, set: (String, String) -> Unit) {
    val bootPath = decision.bootPath ?: return
    set(JNA_BOOT_LIBRARY_PATH, bootPath)
    if (decision.setNosys) set(JNA_NOSYS, "true")
}

/** Where [ClassLoader.findLibrary] found libjnidispatch: "patch", "base", "other", or "none". */
fun classifyFindLibrary(loadedFrom: String?, patchVersionDir: String?, baseLibraryDir: String?): String = when {
    loadedFrom.isNullOrEmpty() -> "none"
    patchVersionDir != null && loadedFrom.startsWith(patchVersionDir) -> "patch"
    baseLibraryDir != null && loadedFrom.startsWith(baseLibraryDir) -> "base"
    else -> "other"
}

/**
 * The ABI directory name of the running process, from the installed native library dir
 * (`.../lib/arm64` is "arm64-v8a"); "" when the dir names no known ABI of this bitness.
 */
fun processAbi(is64Bit: Boolean, nativeLibraryDir: String?): String {
    val abi = when (nativeLibraryDir?.substringAfterLast('/')) {
        "arm64" -> "arm64-v8a"
        "arm" -> "armeabi-v7a"
        "x86_64" -> "x86_64"
        "x86" -> "x86"
        else -> return ""
    }
    return if (abi.contains("64") == is64Bit) abi else ""
}

/** The ROM display string for a log line: letters, digits, '.', '_' and '-' kept, others as '_', at most 64 chars. */
fun sanitizeRom(display: String?): String =
    display.orEmpty().map { if (it.isLetterOrDigit() || it in "._-") it else '_' }.joinToString("").take(64)

/** JNA's static `Native.getNativeVersion()`, or null when the class has none. */
fun jnaNativeVersionMethod(nativeClass: Class<*>): java.lang.reflect.Method? =
    runCatching { nativeClass.getMethod("getNativeVersion") }.getOrNull()
