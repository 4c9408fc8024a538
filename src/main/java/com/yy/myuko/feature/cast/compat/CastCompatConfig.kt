package com.yy.myuko.feature.cast.compat

import java.util.Locale

/**
 * 投屏兼容性配置: 每个 `cast.*` 远程开关在此对应一个字段.
 *
 * - 默认值: 只有 `cast.proxy.always` 默认 `false` (opt-in), 其余默认开启.
 * - 缺失 / 非法值回退默认值.
 */
data class CastCompatConfig(
  // ── Discovery (发现) ──
  val discoveryPerInterface: Boolean = true,
  /** M-SEARCH ST 列表, 对应远程 key `cast.discovery.st_list` (逗号分隔). 默认 = [DEFAULT_SEARCH_TARGETS]. */
  val discoverySearchTargets: List<String> = DEFAULT_SEARCH_TARGETS,
  val discoveryKnownDirect: Boolean = true,

  // ── Recovery (恢复) ──
  val descriptionRetry: Boolean = true,
  val proxyExtension: Boolean = true,
  val uriRetry: Boolean = true,
  /** 强制走代理. **默认 false**. */
  val proxyAlways: Boolean = false,

  // ── Online confirm (在线确认) ──
  val onlineConfirm: Boolean = true,

  // ── HLS ──
  val hlsJoinTs: Boolean = true,
  val fallbackRecast: Boolean = true,
  val seekGuard: Boolean = true,
  val directPrecheck: Boolean = true,

  // ── Other ──
  /** cast 代理总开关. 默认开. */
  val proxyEnabled: Boolean = true,
) {
  companion object {
    /** M-SEARCH 默认 ST 集合. */
    val DEFAULT_SEARCH_TARGETS = listOf(
      "urn:schemas-upnp-org:device:MediaRenderer:1",
      "urn:schemas-upnp-org:service:AVTransport:1",
      "upnp:rootdevice",
      "ssdp:all",
    )

    /** SearchTarget 格式校验: 仅 `ssdp:all` / `upnp:rootdevice` / `uuid:X` / 完整 URN:device|service:... */
    private val SEARCH_TARGET_PATTERN = Regex(
      "ssdp:all|upnp:rootdevice|uuid:[\\w.-]+|urn:[\\w.-]+:(?:device|service):[\\w.-]+:\\d+",
      RegexOption.IGNORE_CASE,
    )

    /** 全部取默认值的配置. */
    val Default = CastCompatConfig()

    /**
     * 从远程配置 kv 解析. 缺失/非法值回退默认.
     */
    fun fromConfigs(configs: Map<String, String>) = CastCompatConfig(
      discoveryPerInterface = parseEnabled(configs["cast.discovery.per_iface"]),
      discoverySearchTargets = parseSearchTargets(configs["cast.discovery.st_list"]),
      discoveryKnownDirect = parseEnabled(configs["cast.discovery.known_direct"]),
      descriptionRetry = parseEnabled(configs["cast.desc.retry"]),
      proxyExtension = parseEnabled(configs["cast.proxy.ext"]),
      uriRetry = parseEnabled(configs["cast.uri.retry"]),
      proxyAlways = parseOptIn(configs["cast.proxy.always"]),
      onlineConfirm = parseEnabled(configs["cast.online.confirm"]),
      hlsJoinTs = parseEnabled(configs["cast.hls.join_ts"]),
      fallbackRecast = parseEnabled(configs["cast.fallback.recast"]),
      seekGuard = parseEnabled(configs["cast.seek.guard"]),
      directPrecheck = parseEnabled(configs["cast.direct.precheck"]),
      proxyEnabled = parseEnabled(configs["cast.proxy.enabled"]),
    )

    /** 默认开: 仅显式 "0"/"false" 关闭. */
    fun parseEnabled(s: String?): Boolean {
      // Locale.ROOT keeps lowercasing independent of the device locale, such as Turkish dotted and
      // dotless I.
      val v = s?.trim()?.lowercase(Locale.ROOT)
      // Null, empty and unknown values such as "yes" all give true.
      return v != "0" && v != "false"
    }

    /**
     * 默认关: 仅显式 "1"/"true" 开启.
     */
    fun parseOptIn(s: String?): Boolean {
      val v = s?.trim()?.lowercase(Locale.ROOT)
      // Null and unknown values give false; " TRUE " gives true after trim and lowercase.
      return v == "1" || v == "true"
    }

    /**
     * 解析 `cast.discovery.st_list` (逗号分隔 ST 字符串).
     *
     * - 显式 "0"/"false": 只用 MediaRenderer device ST
     * - 格式不符的项: filter 掉; 全部被 filter 掉: 回退 [DEFAULT_SEARCH_TARGETS]
     * - 忽略大小写去重, 保留首个
     */
    fun parseSearchTargets(s: String?): List<String> {
      // A null or blank value counts as enabled and falls through; only explicit "0" or "false"
      // narrows discovery to the single MediaRenderer device target.
      if (!parseEnabled(s)) return listOf("urn:schemas-upnp-org:device:MediaRenderer:1")
      // A null value becomes one empty item, which fails the pattern below, so it ends in the
      // defaults.
      val raw = (s ?: "").split(',').map { it.trim() }
      // 格式校验, 挡掉非法 ST (含换行等控制字符)
      val cleaned = raw.filter { it.matches(SEARCH_TARGET_PATTERN) }
      val dedup = HashSet<String>()
      val out = ArrayList<String>()
      // Keeps the first spelling: "ssdp:all, SSDP:ALL" yields ["ssdp:all"].
      for (t in cleaned) if (dedup.add(t.lowercase(Locale.ROOT))) out.add(t)
      // An all-invalid list never leaves discovery without search targets.
      return if (out.isEmpty()) DEFAULT_SEARCH_TARGETS else out
    }
  }
}
