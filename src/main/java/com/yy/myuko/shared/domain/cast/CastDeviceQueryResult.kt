package com.yy.myuko.shared.domain.cast

/** 投屏设备一次只读查询的结果。
 *
 *  纯 common,无任何平台依赖。 */
sealed interface CastDeviceQueryResult<out T> {
    /** 设备返回了数据 —— [value] 即可消费字段。 */
    data class Available<T>(val value: T) : CastDeviceQueryResult<T>
    /** 设备不支持该查询。 */
    data object Unsupported : CastDeviceQueryResult<Nothing>
    /** 设备没有返回数据。 */
    data object NoData : CastDeviceQueryResult<Nothing>
}
