package com.yy.myuko.shared.data.banner.local

import androidx.room.Dao

/** 首页 banner 缓存表 home_banner 的 DAO。 */
@Dao
interface BannerCacheDao
