package com.yy.myuko.shared.domain.membership

import com.yy.myuko.business.base.error.DomainError

/** 向服务端同步并发设置的结果。 */
public sealed interface DownloadConcurrencySyncOutcome {
  /** 服务端接受，[value] 为同步后的值。 */
  public data class Synced(public val value: Int) : DownloadConcurrencySyncOutcome

  /** 所选值超出服务端现行上限 [currentMax]。 */
  public data class OverLimit(public val currentMax: Int) : DownloadConcurrencySyncOutcome

  /** 没有待同步的选择。 */
  public data object NothingPending : DownloadConcurrencySyncOutcome

  /** 同步失败。 */
  public data class Failed(public val error: DomainError) : DownloadConcurrencySyncOutcome
}
