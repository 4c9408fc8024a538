package com.yy.myuko.shared.data.playhistory.local

import androidx.room.Dao

/** 播放历史同步发件箱 play_history_sync_outbox 的 DAO。 */
@Dao
interface PlayHistorySyncOutboxDao
