package com.yy.myuko.shared.domain.membership

/**
 * 下载并发的本地档案记录。
 *  - [chosen]：客户端本地选择的并发值。
 *  - [serverSelected]：服务端回报的选中值。
 *  - [currentMax]：服务端现行上限。
 *  - [pendingSync]：是否有尚待同步到服务端的选择。
 */
public data class DownloadConcurrencyLocalRecord(
  val chosen: Int? = null,
  val serverSelected: Int? = null,
  val currentMax: Int? = null,
  val pendingSync: Boolean = false,
) {
  /**
   * 本地记录的生效值：取 [chosen]（没有则回落 [serverSelected]），有 [currentMax] 时取二者较小值，
   * 最后钳成 `1..3`。[chosen] 与 [serverSelected] 皆空时返回 `null`。
   */
  public fun effective(): Int? {
    val intent = chosen ?: serverSelected ?: return null
    // A max below 1, e.g. chosen 3 with currentMax 0, gives 0 here; the clamp below lifts it back
    // to 1.
    val capped = currentMax?.let { minOf(intent, it) } ?: intent
    return clampDownloadConcurrency(capped)
  }
}
