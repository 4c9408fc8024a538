/*
 * Builds compact string attribute maps for cast diagnostics. Connect success and failure share
 * common fields: device, delivery path, query and timings. Failures also get the failed step, the
 * error class and the UPnP result. Device search results are summarised from SSDP counters and the
 * devices found, plus a one-word cause. Values are short codes, "-" marks missing data, and device
 * ids are reduced to an 8-hex-digit hash.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.compat.CastCompatConfig
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.SsdpDiscoveryStats
import com.yy.myuko.shared.domain.cast.error.CastError

object CastConnectDiag {

  /**
   * Any net value outside this set makes searchWhy answer no_lan.
   */
  private val LAN_NETS = setOf("wifi", "eth", "hotspot", "vpn")

  /**
   * A null map or a missing key passes null on to parseEnabled.
   */
  fun enabledFrom(raw: Map<String, String>?): Boolean =
    CastCompatConfig.parseEnabled(raw?.get("cast.diag.enabled"))

  fun successAttributes(
    timeline: CastConnectTimeline,
    device: DeviceInfo,
    media: CastMedia?,
    query: String?,
  ): Map<String, String> = buildMap {
    putCommon(this, timeline, device, media, query)
  }

  fun failureAttributes(
    error: CastError,
    timeline: CastConnectTimeline,
    failure: UpnpActionFailure?,
    device: DeviceInfo,
    media: CastMedia?,
    query: String?,
  ): Map<String, String> = buildMap {
    put("step", failureStep(timeline.lastStage, failure?.action))
    put("err", error::class.simpleName ?: "Unknown")
    // "-" both when there is no failure and when upnpValue maps the result to null.
    put("upnp", failure?.let { upnpValue(it.result) } ?: "-")
    putCommon(this, timeline, device, media, query)
  }

  /**
   * No stage or Locked fails at the gate, Gated at resolve, Resolved at the UPnP action, and any
   * later stage at seek.
   */
  fun failureStep(stage: CastConnectTimeline.Stage?, upnpAction: String?): String = when (stage) {
    null, CastConnectTimeline.Stage.Locked -> "gate"
    CastConnectTimeline.Stage.Gated -> "resolve"
    // For example, SetAVTransportURI gives "seturi"; a null or unknown action gives "cast".
    CastConnectTimeline.Stage.Resolved -> when (upnpAction) {
      "Play" -> "play"
      "SetAVTransportURI" -> "seturi"
      "GetProtocolInfo", "GetTransportInfo" -> "confirm"
      else -> "cast"
    }
    else -> "seek"
  }

  private fun putCommon(
    map: MutableMap<String, String>,
    timeline: CastConnectTimeline,
    device: DeviceInfo,
    media: CastMedia?,
    query: String?,
  ) {
    map["dev"] = deviceValue(device)
    // "-" without media, otherwise the summary from viaValue.
    map["via"] = media?.let { viaValue(it, timeline.proxied, timeline.proxySource) } ?: "-"
    // A blank or null query gives "-"; a longer one is cut to 16 characters.
    map["q"] = query?.takeIf { it.isNotBlank() }?.take(16) ?: "-"
    // For example, castMs 850, total 1200 and 2 attempts give "850/1200/2"; a null castMs shows as
    // "-".
    map["t"] = "${timeline.castMs ?: "-"}/${timeline.totalMs()}/${timeline.attempts}"
  }

  fun deviceValue(device: DeviceInfo): String {
    // Semicolons are replaced because the value is ';'-separated; the model is trimmed, cut to 24
    // characters, and set to "-" if empty.
    val model = device.modelName.replace(';', ' ').trim().take(24).ifEmpty { "-" }
    // The third field is always "-".
    return "${normalizeManufacturer(device.manufacturer)};$model;-;${hash8(device.id)}"
  }

  fun normalizeManufacturer(manufacturer: String): String {
    val m = manufacturer.lowercase()
    // Substrings are matched on the lowercased name and the first entry in list order wins, so a
    // name containing both "tcl" and "box" maps to tcl.
    return MANUFACTURER_KEYWORDS
      .firstOrNull { (_, keywords) -> keywords.any { it in m } }
      ?.first ?: "other"
  }

  /**
   * The box entry comes last, so it applies only when no brand keyword matches.
   */
  private val MANUFACTURER_KEYWORDS: List<Pair<String, List<String>>> = listOf(
    "xiaomi" to listOf("xiaomi", "redmi", "mitv", "\u5c0f\u7c73"),
    "hisense" to listOf("hisense", "vidaa", "\u6d77\u4fe1"),
    "tcl" to listOf("tcl"),
    "skyworth" to listOf("skyworth", "coocaa", "\u521b\u7ef4", "\u9177\u5f00"),
    "huawei" to listOf("huawei", "honor", "\u534e\u4e3a", "\u8363\u8000"),
    "sony" to listOf("sony"),
    "samsung" to listOf("samsung"),
    "lg" to listOf("lg electronics", "lge"),
    "sharp" to listOf("sharp", "\u590f\u666e"),
    "changhong" to listOf("changhong", "\u957f\u8679"),
    "konka" to listOf("konka", "\u5eb7\u4f73"),
    "philips" to listOf("philips", "\u98de\u5229\u6d66"),
    "lebo" to listOf("lebo", "hpplay", "\u4e50\u64ad"),
    "dangbei" to listOf("dangbei", "\u5f53\u8d1d"),
    "box" to listOf("box", "\u76d2\u5b50", "tmall", "\u5929\u732b"),
  )

  // 32-bit FNV-1a hash as 8 hex digits
  fun hash8(id: String): String {
    var h = 0x811C9DC5u
    for (b in id.encodeToByteArray()) {
      // Masking with 0xFF makes each UTF-8 byte count as 0..255 instead of a negative value.
      h = h xor (b.toUInt() and 0xFFu)
      // UInt multiplication wraps modulo 2^32.
      h *= 0x01000193u
    }
    return h.toString(16).padStart(8, '0')
  }

  /**
   * Outcomes that are not failures map to null. For example, "http(404)" becomes "http:404", and
   * any unrecognised result becomes "proto".
   */
  fun upnpValue(result: String): String? = when {
    result == "ok" || result == "nodata" || result == "cancelled" -> null
    result == "timeout" -> "timeout"
    result.startsWith("network") -> "net"
    result.startsWith("http(") -> "http:" + result.removePrefix("http(").removeSuffix(")")
    result.startsWith("fault(") -> "fault:" + result.removePrefix("fault(").removeSuffix(")")
    else -> "proto"
  }

  fun formatValue(url: String): String {
    val ext = url.substringBefore('#').substringBefore('?').substringAfter("://")
      .substringAfter('/', "").substringAfterLast('/')
    if (!ext.contains('.')) return "none"
    return when (ext.substringAfterLast('.').lowercase()) {
      "mp4", "m4v", "mov" -> "mp4"
      "mkv" -> "mkv"
      "ts" -> "ts"
      "flv" -> "flv"
      "m3u8", "m3u" -> "hls"
      else -> "other"
    }
  }

  internal fun searchAttributes(
    net: String,
    snap: SsdpDiscoveryStats.Snapshot?,
    devices: Collection<DeviceInfo>,
    firstMs: Long?,
  ): Map<String, String> {
    // Only devices with an AVTransport endpoint count as renderers.
    val avt = devices.count { it.endpoints.avTransport != null }
    // Lists up to three normalised manufacturers, most frequent first, with ties ordered by name.
    val mfrTop = devices.groupingBy { normalizeManufacturer(it.manufacturer) }
      .eachCount().entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
      .take(3).joinToString(",") { it.key }
    // Format is lock:searches/responses/alives/locations, for example "1:3/5/4/4"; lock shows '-'
    // when unknown.
    val ssdpParts = if (snap == null) "-" else buildString {
      when (snap.lockAcquired) { true -> append('1'); false -> append('0'); null -> append('-') }
      append(':').append(snap.searches).append('/').append(snap.responses)
      append('/').append(snap.alives).append('/').append(snap.locations)
    }
    // Description counters, in the order ok/timeout/http/parse/retry.
    val descParts = snap?.let { "${it.descOk}/${it.descTimeout}/${it.descHttp}/${it.descParse}/${it.descRetry}" } ?: "-"
    // first_ms is clamped at 0, and "x" stands for null.
    return mapOf(
      "net" to net,
      "ssdp" to ssdpParts,
      "desc" to descParts,
      "avt" to avt.toString(),
      "first_ms" to (firstMs?.coerceAtLeast(0)?.toString() ?: "x"),
      "mfr_top" to mfrTop.ifEmpty { "-" },
      "why" to searchWhy(net, snap, devices.size, avt),
    )
  }

  /**
   * The first matching check wins, so an off-LAN network or a refused multicast lock outranks
   * found renderers.
   */
  internal fun searchWhy(net: String, snap: SsdpDiscoveryStats.Snapshot?, deviceCount: Int, avt: Int): String =
    when {
      net !in LAN_NETS -> "no_lan"
      // Only an explicit false triggers this; an unknown lock state falls through.
      snap?.lockAcquired == false -> "no_mcast_lock"
      avt >= 1 -> "ok"
      snap != null && snap.responses == 0 && snap.alives == 0 -> "no_ssdp"
      snap != null && snap.locations > 0 && snap.descOk == 0 -> "desc_fail"
      // Also covers a null snapshot with no devices found.
      deviceCount <= 0 && (snap?.descOk ?: 0) <= 0 -> "no_ssdp"
      else -> "no_renderer"
    }

  fun viaValue(media: CastMedia, proxied: Boolean?, proxySource: CastConnectTimeline.ProxySource?): String {
    // When proxied is unknown, local media or any headers count as proxied.
    val p = proxied ?: (media.isLocal || media.headers.isNotEmpty())
    val https = if (media.url.startsWith("https://", ignoreCase = true)) 1 else 0
    val hdr = if (media.headers.isNotEmpty()) 1 else 0
    // A proxied route shows the proxy source tag, or "proxy" when no source is known.
    val tag = if (p) proxySource?.tag ?: "proxy" else "direct"
    return "$tag;https=$https;hdr=$hdr;fmt=${formatValue(media.url)}"
  }

}
