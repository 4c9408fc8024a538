package com.yy.myuko.shared.domain.video.model

import com.yy.myuko.shared.domain.home.model.HomeVideoTag

/**
 * 模块：Video Domain
 * 功能：表示视频详情的完整领域实体。
 *
 * @param id 视频唯一标识，主键标识
 * @param title 视频标题/名称，主名称展示
 * @param subTitle 视频副标题，副名称展示
 * @param coverUrl 视频封面图片 URL，封面图片地址
 * @param posterUrl 视频竖版海报图片 URL，海报（详情展示用）
 * @param description 视频剧情简介，剧情简介文本
 * @param tags 视频标签集合，风格标签集合
 * @param badgeTag 可选的封面强调角标
 * @param score 视频评分
 * @param totalEpisodes 剧集总数
 * @param alias 别称
 * @param currentEpisodes 当前已更新集数/当前集数
 * @param isFinished 是否完结
 * @param categoryId 分类 ID
 * @param categoryName 分类名称
 * @param typeNames 题材列表
 * @param area 地区
 * @param language 语言
 * @param year 年份
 * @param director 导演
 * @param actors 演员
 * @param updateSchedule 更新时间/日期（原始字符串）
 * @param playCount 播放量
 * @param collectCount 收藏量
 * @param scoreCount 评分人数
 * @param quality 清晰度
 * @param keywords 关键词
 * @param currentViewerCount 当前正在观看人数
 */
data class VideoDetail(
    val id: String,
    val title: String,
    val subTitle: String,
    val coverUrl: String,
    val posterUrl: String,
    val description: String,
    val tags: List<VideoStyleTag>,
    val badgeTag: HomeVideoTag? = null,
    val score: Double,
    val totalEpisodes: Int,
    val alias: String = "",
    val currentEpisodes: Int = 0,
    val isFinished: Boolean = false,
    val categoryId: String = "",
    val categoryName: String = "",
    val typeNames: List<String> = emptyList(),
    val area: String = "",
    val language: String = "",
    val year: Int = 0,
    val director: String = "",
    val actors: String = "",
    val updateSchedule: String = "",
    val playCount: Long = 0L,
    val collectCount: Long = 0L,
    val scoreCount: Long = 0L,
    val quality: String = "",
    val keywords: String = "",
    val currentViewerCount: Int = 0
)
