package com.yy.myuko.shared.data.core;

import androidx.room.Dao;

/**
 * 门面 DAO —— 所有实体的 CRUD 继承自 [BaseDao]。
 */
@Dao
public interface AppDao extends BaseDao {
}
