package com.yy.myuko.shared.data.auth.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "auth_info")
data class AuthInfoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val email: String,
    val nickname: String,
    val password: String,
)
