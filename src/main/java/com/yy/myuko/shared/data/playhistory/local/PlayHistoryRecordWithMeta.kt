/*
 * Holds one query row. @Embedded spreads the record's columns into that row, and the extra
 * nullable fields accept NULL when those columns carry no value.
 */
package com.yy.myuko.shared.data.playhistory.local

import androidx.room.Embedded
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity

public data class PlayHistoryRecordWithMeta(
  @Embedded
  public val record: PlayHistoryRecordEntity,
  public val videoTitle: String?,
  public val coverUrl: String?,
  public val updateSchedule: String?,
  public val customText: String?,
  public val isFinished: Boolean?,
  public val videoStatus: Int?,
  public val totalEpisodes: Int?,
  public val currentEpisodes: Int?,
)
