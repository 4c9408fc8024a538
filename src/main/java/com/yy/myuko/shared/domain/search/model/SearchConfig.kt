package com.yy.myuko.shared.domain.search.model

/**
 * Search 模块领域模型：搜索配置。
 *
 * **包位置**：`domain/search/model/` — Domain 层模型
 * **通用约束**：
 * - 字段不可变（val）
 * - 不做默认值
 *
 * **字段约束说明**：
 * - `defaultKeyword: String` — 默认搜索关键词
 * - `hotSearchTitle: String`  — 热搜标题
 * - `hotSearchItems: List<HotSearchItem>` — 热搜列表
 *
 * **业务域**：Search
 */
data class SearchConfig(
    val defaultKeyword: String,
    val hotSearchTitle: String,
    val hotSearchItems: List<HotSearchItem>,
)
