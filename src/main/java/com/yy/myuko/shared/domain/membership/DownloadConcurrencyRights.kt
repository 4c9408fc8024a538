package com.yy.myuko.shared.domain.membership

/** 下载并发权益的读取结果：全量选项、现行上限、当前选中值与当前等级码。 */
public data class DownloadConcurrencyRights(
  val options: List<DownloadConcurrencyOption>,
  val currentMax: Int,
  val selected: Int,
  val currentLevelCode: String?,
)
