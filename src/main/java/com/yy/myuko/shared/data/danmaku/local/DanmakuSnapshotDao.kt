package com.yy.myuko.shared.data.danmaku.local

import androidx.room.Dao

/** 弹幕快照表 danmaku_snapshot 的 DAO。 */
@Dao
interface DanmakuSnapshotDao
