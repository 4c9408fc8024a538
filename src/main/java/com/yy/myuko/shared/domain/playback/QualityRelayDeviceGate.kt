/*
 * Decides whether a device can take on quality relay by checking device, runtime, requested ranks
 * and speed against Thresholds in a fixed order, then the AVC and HEVC decoders. The caller
 * supplies decoder facts through a lookup keyed by mime and frame size, and only the first decoder
 * returned for each mime is judged. The detail string always lists every input and each decoder's
 * description, even when an earlier gate has already failed.
 */
package com.yy.myuko.shared.domain.playback

object QualityRelayDeviceGate {

    data class DeviceInfo(
        val sdkInt: Int,
        val totalRamMb: Long,
        val lowRamDevice: Boolean,
    )

    data class Runtime(
        val thermalSevere: Boolean,
        val powerSave: Boolean,
    )

    // One codec's verdict facts; quality-relay uses AVC + HEVC.
    data class DecoderFacts(
        val name: String,
        val maxInstances: Int,
        val performancePointsKnown: Boolean,
        val performancePointHit: String?,
        val achievableFpsUpper: Double?,      // upper bound when no PerformancePoint describes it
        val hardware: Boolean,
    )

    data class Thresholds(
        val minSdk: Int = 29,
        val minTotalRamMb: Long = 5500L,
        val minInstances: Int = 3,
        val maxRank: Int = 1080,
        val maxSpeed: Float = 1.5f,
        val dualFrameRate: Int = 60,
    ) {
        companion object {
            /**
             * Same values as the defaults.
             */
            val FirstBatch = Thresholds()
        }
    }

    data class Verdict(
        val reason: String?,                  // first failing gate; null = all gates passed
        val detail: String,
    )

    // Evaluates in order; the first failing gate decides. Frame size is the resolution rank padded to
    // an even width at 16:9.
    fun evaluate(
        device: DeviceInfo,
        runtime: Runtime,
        rankA: Int,
        rankB: Int,
        speed: Float,
        decoders: (mime: String, width: Int, height: Int) -> List<DecoderFacts>,
        thresholds: Thresholds,
    ): Verdict {
        /**
         * Zero or negative ranks fall back to 1080 for the frame size only.
         */
        val rank = maxOf(rankA, rankB).takeIf { it > 0 } ?: 1080
        /**
         * Rounds an odd width up to even. For example, rank 480 gives 7680/9 = 853, then 854; rank
         * 1080 stays at 1920.
         */
        val width = (rank * 16 / 9 + 1) and 1.inv()
        /**
         * Runs for both mimes before any gate, so the lookup is called even when a device gate
         * fails, because detail needs the descriptions.
         */
        val decoderVerdicts = mimes.map { mime -> decoderVerdict(mime, decoders(mime, width, rank), thresholds) }

        /**
         * The order decides which reason is reported when several gates fail. Decoder reasons come
         * last, with AVC before HEVC.
         */
        val reason = when {
            device.sdkInt < thresholds.minSdk -> "sdk"
            device.lowRamDevice -> "low_ram"
            device.totalRamMb < thresholds.minTotalRamMb -> "mem"
            // Uses the raw ranks, not the defaulted one, so ranks of zero or below pass this gate.
            maxOf(rankA, rankB) > thresholds.maxRank -> "rank"
            speed > thresholds.maxSpeed -> "speed"
            runtime.thermalSevere -> "thermal"
            runtime.powerSave -> "power_save"
            else -> decoderVerdicts.firstNotNullOfOrNull { it.first }
        }

        val detail = buildString {
            append("sdk=${device.sdkInt} mem=${device.totalRamMb} lowRam=${device.lowRamDevice} ")
            append("rank=$rankA/$rankB speed=$speed thermal=${runtime.thermalSevere} ps=${runtime.powerSave} ")
            append("size=${width}x$rank ")
            append(decoderVerdicts.joinToString(" ") { it.second })
        }
        return Verdict(reason, detail)
    }

    private val mimes = listOf("video/avc", "video/hevc")

    private fun decoderVerdict(
        mime: String,
        facts: List<DecoderFacts>,
        t: Thresholds,
    ): Pair<String?, String> {
        val short = mime.substringAfter('/')
        // An empty list fails as decoder_none. Any decoders after the first are ignored.
        val f = facts.firstOrNull()
            ?: return "decoder_none" to "mime=$short dec=none"
        val reason = when {
            !f.hardware -> "decoder_sw"
            // A decoder with no known performance points and no fps bound is reported as unknown
            // rather than failed.
            perf(t, f) == null -> "decoder_unknown"
            perf(t, f) == false -> "decoder_perf"
            f.maxInstances < t.minInstances -> "decoder_instances"
            else -> null
        }
        return reason to describe(short, f)
    }

    /**
     * pp shows the hit name, "miss" when points are known but none matched, and "none" when there
     * are no points.
     */
    private fun describe(short: String, f: DecoderFacts): String =
        "mime=$short dec=${f.name} inst=${f.maxInstances} " +
            "pp=${f.performancePointHit ?: if (f.performancePointsKnown) "miss" else "none"} " +
            "afr=${f.achievableFpsUpper?.toInt() ?: "none"}"

    /**
     * Returns null only when neither points nor an fps bound exist. For example, points unknown
     * with a bound of 59.9 gives false against 60.
     */
    private fun perf(t: Thresholds, f: DecoderFacts): Boolean? =
        if (f.performancePointsKnown) f.performancePointHit != null
        else f.achievableFpsUpper?.let { it >= t.dualFrameRate }
}
