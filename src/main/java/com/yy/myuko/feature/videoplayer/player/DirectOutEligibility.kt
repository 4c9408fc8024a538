package com.yy.myuko.feature.videoplayer.player

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object DirectOutEligibility {

    /** SDK levels excluded from the all-policy rule; currently none. */
    private val ALL_POLICY_EXCLUDED_SDKS: IntRange = IntRange.EMPTY

    /**
     * True from minSdk up unless sdk falls in excluded; the default empty range excludes nothing,
     * so with defaults 23 gives false and 24 gives true.
     */
    fun allPolicyApplies(
        sdk: Int,
        minSdk: Int = 24,
        excluded: IntRange = ALL_POLICY_EXCLUDED_SDKS,
    ): Boolean = sdk >= minSdk && sdk !in excluded

    /** SoC tokens whose GPU counts as weak. */
    private val WEAK_GPU_SOCS = listOf("mt6765")

    /** Withdrawal reasons that count as a kernel-side withdrawal of the direct output. */
    private val KERNEL_WITHDRAW_REASONS = setOf(
        "no_present_fast",
        "codec_error_direct",
        "surface_swap_failed",
        "rebuild_no_frame",
    )

    /**
     * Exact, case-sensitive match; a null reason is never in the set and gives false.
     */
    fun isKernelWithdrawal(reason: String?): Boolean = reason in KERNEL_WITHDRAW_REASONS

    /** Promptable only while the path is advertised as direct and no render mode is forced. */
    fun isDirectPromptable(advertisedPath: String?, renderMode: RenderMode?): Boolean =
        advertisedPath == "direct" && renderMode == null

    /**
     * Returns "not_eligible" unless the device is remotely allowed, or is on API 27+ with
     * either a GPU override or a weak GPU SoC; null when eligible.
     */
    fun ineligibleReason(
        sdk: Int,
        gpuOverride: Boolean,
        socs: List<String>,
        remoteAllowed: Boolean,
    ): String? =
        if (!remoteAllowed && (sdk < 27 || !gpuOverride && !isWeakGpuSoc(socs))) "not_eligible" else null

    /**
     * Whether a GL render path may prompt: "gl:not_eligible" always, "gl:user_gl" only when
     * [includeUserGl] is set. Below API 27 only when [remoteDeny] is set.
     */
    fun isPromptableRenderPath(
        renderPath: String?,
        sdk: Int,
        includeUserGl: Boolean = false,
        remoteDeny: Boolean = true,
    ): Boolean =
        (sdk >= 27 || remoteDeny) &&
            (renderPath == "gl:not_eligible" || includeUserGl && renderPath == "gl:user_gl")

    /** Whether the remote model list matches [model] or the remote SoC list matches one of [socs]. */
    fun isRemoteAllowed(
        modelValue: String?,
        socValue: String?,
        model: String,
        socs: List<String>,
    ): Boolean =
        listMatches(modelValue, listOf(model)) ||
            listMatches(socValue, socs)

    /**
     * Matches the entries of a remote value against the candidates, ignoring case.
     * An entry ending in '*' matches by prefix.
     */
    private fun listMatches(value: String?, candidates: List<String>): Boolean {
        if (value.isNullOrBlank()) return false
        val targets = candidates.map { it.trim() }.filter { it.isNotEmpty() }
        val entries = DirectOutDenyRule.entriesOf(value).map { it.trim() }.filter { it.isNotEmpty() }
        if (entries.isEmpty()) return false
        // True if any entry matches any target. A blank value, or one with no non-empty entries,
        // never matches.
        return entries.any { entry ->
            targets.any { target ->
                if (entry.endsWith('*')) {
                    // Prefix entries ignore case, so "mt67*" matches "MT6765". A lone "*" leaves
                    // an empty prefix and matches every non-empty target.
                    target.startsWith(entry.dropLast(1), ignoreCase = true)
                } else {
                    target.equals(entry, ignoreCase = true)
                }
            }
        }
    }

    fun isWeakGpuSoc(socs: List<String>): Boolean =
        matchedWeakGpuSoc(socs) != null

    /** The first normalized SoC model that matches a weak GPU token, or null. */
    fun matchedWeakGpuSoc(socs: List<String>): String? = socs
        .asSequence()
        .map { it.trim().lowercase() }
        .firstOrNull { token -> WEAK_GPU_SOCS.any { weak -> socMatches(token, weak) } }

    /**
     * The character after the token must not be a digit, so mt6765 does not match mt67651.
     */
    private fun socMatches(socModel: String, weakToken: String): Boolean {
        // The prefix test is case-sensitive; matchedWeakGpuSoc lowercases the SoC first. "mt6765v"
        // matches, "mt67651" does not.
        if (!socModel.startsWith(weakToken)) return false
        return socModel.getOrNull(weakToken.length)?.isDigit() != true
    }

    fun surfaceVisibleHint(
        hintSet: Boolean,
        visible: Boolean,
        runtimeReleased: Boolean,
    ): Boolean? = when {
        // A released runtime reports not visible even when a hint was set; null means no hint is
        // known.
        runtimeReleased -> false
        hintSet -> visible
        else -> null
    }

    /**
     * Counts only fallbacks that were reported, not user-initiated and not hidden.
     */
    fun isCountableDirectFallback(
        fallbackReported: Boolean,
        userInitiated: Boolean,
        hidden: Boolean,
    ): Boolean = fallbackReported &&
        !userInitiated &&
        !hidden
}
