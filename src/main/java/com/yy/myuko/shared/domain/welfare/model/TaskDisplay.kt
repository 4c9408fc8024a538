package com.yy.myuko.shared.domain.welfare.model

/** 任务展示形式。 */
enum class TaskDisplay { List, Card }
