package com.yy.myuko.shared.domain.banner.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.banner.model.Banner
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.banner.repository.BannerRepository

/**
 * The logger is built only on first use, which is the first rejection reported through the default
 * emit.
 */
private val bannerFilterLog by lazy { logger("HomeBanner") }

/** 判断一张 banner 的图片 URL 是否可用；不可用返回原因码，可用返回 null。 */
private fun bannerImageRejectReason(url: String): String? {
    val trimmed = url.trim()
    return when {
        trimmed.isEmpty() -> "empty_url"
        // Only the check uses the trimmed text, so a kept banner still carries its untrimmed
        // imageUrl.
        !(trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)) -> "bad_scheme"
        else -> null
    }
}

/**
 * 过滤出“可展示”的 banner 串；不可用项逐条上报。
 * @param keep 调用方附加过滤
 * @param emit 不可用项上报，默认经共享 kermit 以 warn 级记录
 */
internal fun filterDisplayableBanners(
    banners: List<Banner>,
    keep: (Banner) -> Boolean = { true },
    emit: (String) -> Unit = { bannerFilterLog.w { it } },
): List<Banner> = banners.mapIndexedNotNull { index, banner ->
    if (!keep(banner)) return@mapIndexedNotNull null
    val reason = bannerImageRejectReason(banner.imageUrl)
    if (reason == null) {
        banner
    } else {
        emit(
            "banner_filtered reason=$reason" +
                " index=$index id=${banner.id}",
        )
        null
    }
}

/** 拉取首页 banner，只保留图片地址可用的项。 */
class GetBannersUseCase(
    private val repository: BannerRepository,
) {
    suspend operator fun invoke(): Either<GenericError, BannersResult> =
        repository.getBanners().mapLeftGenericError().map { BannersResult(filterDisplayableBanners(it.banners)) }
}
