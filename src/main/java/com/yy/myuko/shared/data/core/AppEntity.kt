/*
 * A minimal Room entity whose table holds only a Long primary key.
 */
package com.yy.myuko.shared.data.core

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AppEntity(@PrimaryKey val id: Long)
