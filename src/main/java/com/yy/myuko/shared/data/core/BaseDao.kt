package com.yy.myuko.shared.data.core

/** [AppDao] 的基接口。 */
interface BaseDao
