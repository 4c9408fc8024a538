package push

/**
 * 推送开关与允许厂商的不可变配置。
 */
class PushConfig(val enabled: Boolean = false, private val vendors: Set<PushVendor> = emptySet()) {
    /** [vendor] 是否被此快照允许。 */
    fun allows(vendor: PushVendor): Boolean = enabled && vendor in vendors

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushConfig) return false

        if (enabled != other.enabled) return false
        if (vendors != other.vendors) return false

        return true
    }

    override fun hashCode(): Int = enabled.hashCode() * 31 + vendors.hashCode()

    override fun toString(): String = "PushConfig(enabled=$enabled, vendors=$vendors)"

    companion object {
        /** 缺省：关闭。 */
        val Disabled = PushConfig(enabled = false, vendors = emptySet())

        /**
         * 优先使用 [prefs]，为 null 时退回 [serverPrefs]；两者皆为 null 时返回 null。
         */
        fun choose(
            prefs: Map<String, String>?,
            serverPrefs: Map<String, String>?,
        ): PushConfig? = (prefs ?: serverPrefs)?.let(::fromConfigs)

        /**
         * Parses a `push.*` config map. `push.enabled` is `1`/`true` (trimmed, case-insensitive);
         * `push.vendors` is a comma list of [PushVendor] keys; entries that
         * [PushVendor.fromKey] does not recognise are dropped.
         * Missing `push.vendors` defaults to *all* known vendors.
         */
        fun fromConfigs(map: Map<String, String>?): PushConfig {
            // A null map gives Disabled, so choose returns null only when both of its inputs are
            // null.
            if (map == null) return Disabled
            // "1", "true" and " TRUE " all enable push; a missing key or any other value disables
            // it.
            val enabled = map["push.enabled"]?.trim()?.lowercase() in setOf("1", "true")
            // A present key with no recognised entries gives an empty set, so allows is false for
            // every vendor.
            val vendors = map["push.vendors"]
                ?.split(',')
                ?.mapNotNull { PushVendor.fromKey(it) }
                ?.toSet()
                ?: PushVendor.entries.toSet()
            return PushConfig(enabled, vendors)
        }
    }
}
