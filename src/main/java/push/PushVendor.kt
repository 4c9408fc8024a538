package push

/** 推送厂商；[key] 是 `push.vendors` 配置里的写法。 */
enum class PushVendor(val key: String) {
    HUAWEI("huawei");

    companion object {
        /** 忽略首尾空白与大小写；认不出时为 null。 */
        fun fromKey(key: String): PushVendor? = entries.firstOrNull { it.key == key.trim().lowercase() }
    }
}
