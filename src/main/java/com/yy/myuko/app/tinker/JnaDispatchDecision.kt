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
