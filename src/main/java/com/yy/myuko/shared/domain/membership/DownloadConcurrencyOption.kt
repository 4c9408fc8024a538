package com.yy.myuko.shared.domain.membership

/** 一个并发上限选项。 */
public data class DownloadConcurrencyOption(
  val value: Int,
  val locked: Boolean,
  val unlockLevelCode: String? = null,
  val unlockLevelName: String? = null,
)
