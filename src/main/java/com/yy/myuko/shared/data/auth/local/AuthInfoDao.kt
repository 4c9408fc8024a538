package com.yy.myuko.shared.data.auth.local

import androidx.room.Dao

/** 账号信息表 auth_info 的 DAO。 */
@Dao
interface AuthInfoDao
