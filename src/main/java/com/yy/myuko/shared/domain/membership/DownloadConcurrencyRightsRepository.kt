/*
 * Clamps download concurrency rights read from the server to the client limit of 1..3. It also
 * tells whether a locked option lacks a reachable unlock level. The repository contract fetches
 * rights and submits a selection, and rights() simply delegates to fetch() unless overridden.
 */
package com.yy.myuko.shared.domain.membership

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError

/**
 * 把读取结果投影到客户端硬上限（3）：
 *
 * - [options] 只留值 ≤ 3 的选项；若全被过滤，则以 1..钳后的上限 补齐未锁定的选项。
 * - [currentMax] 与 [selected] 钳到 `1..3`；[currentLevelCode] 保持不变。
 */
public fun DownloadConcurrencyRights.cappedToClientMax(): DownloadConcurrencyRights {
  val cap = clampDownloadConcurrency(currentMax)
  val kept = options.filter { it.value <= 3 }
  // For example, options 4 and 5 with currentMax 5 become unlocked options 1, 2 and 3.
  val options = kept.ifEmpty {
    (1..cap).map { DownloadConcurrencyOption(value = it, locked = false) }
  }
  return copy(
    options = options,
    currentMax = cap,
    selected = clampDownloadConcurrency(selected),
  )
}

/** 把并发值钳到 `1..3`。 */
public fun clampDownloadConcurrency(value: Int): Int = value.coerceIn(1, 3)

/**
 * 该档被锁定（[DownloadConcurrencyOption.locked]），但解锁等级码为空、空白或数值为 0，
 * 即没有可达成的解锁等级。
 */
public val DownloadConcurrencyOption.hasNoUnlockLevel: Boolean
  get() {
    if (!locked) return false
    val code = unlockLevelCode?.trim().orEmpty()
    // A code of "00" or " 0 " counts as no level, but a non-numeric code such as "abc" does not.
    return code.isEmpty() || code.toLongOrNull() == 0L
  }

/** 下载并发权益：读取服务端的选项、上限与选中值，并提交用户的选择。实现在 data 层。 */
interface DownloadConcurrencyRightsRepository {
  suspend fun fetch(): Either<DomainError, DownloadConcurrencyRights>

  suspend fun rights(): Either<DomainError, DownloadConcurrencyRights> = fetch()

  suspend fun select(value: Int): Either<DomainError, DownloadConcurrencySelectResult>
}
