package com.yy.myuko.shared.presentation.navigation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * 启动期主动取一次所有路由的 `kotlinx.serialization` 描述符及其元素描述符，完成预热。
 * 新增路由需同步登记到此列表。
 */
private val appNavRouteSerializers: List<() -> KSerializer<*>> = listOf(
    { AuthRouter.serializer() },
    { ForgetPasswordRouter.serializer() },
    { AgreementRouter.serializer() },
    { MainRouter.serializer() },
    { FilmsRouter.serializer() },
    { CalendarRouter.serializer() },
    { MsgRouter.serializer() },
    { InteractionRouter.serializer() },
    { LikeListRouter.serializer() },
    { NotificationRouter.serializer() },
    { PlatformNoticeListRouter.serializer() },
    { PlatformNoticeDetailRouter.serializer() },
    { SubscriptionRouter.serializer() },
    { MyCommentsRouter.serializer() },
    { FeedbackListRouter.serializer() },
    { FeedbackDetailRouter.serializer() },
    { SearchRouter.serializer() },
    { FeedbackRouter.serializer() },
    { GoldCoinDetailRouter.serializer() },
    { SettingRouter.serializer() },
    { SettingThemeRouter.serializer() },
    { AboutUsRouter.serializer() },
    { SkinStoreRouter.serializer() },
    { SkinDetailRouter.serializer() },
    { EpisodeRouter.serializer() },
    { CastRouter.serializer() },
    { FavoriteListRouter.serializer() },
    { HistoryRouter.serializer() },
    { DownloadSelectRouter.serializer() },
    { TemplatePageRouter.serializer() },
    { WelfareRouter.serializer() },
    { MemberCenterRouter.serializer() },
    { ProfileEditRouter.serializer() },
    { CacheListRouter.serializer() },
    { DownloadedEpisodeDetailRouter.serializer() },
    { DeviceManageRouter.serializer() },
    { WelfareHubRouter.serializer() },
    { InviteRouter.serializer() },
    { CardRedeemRouter.serializer() },
    { ScanRouter.serializer() },
    { ScanLoginConfirmRouter.serializer() },
    { PcScanSceneConfirmRouter.serializer() },
    { BindingEmailRouter.serializer() },
    { ResetPasswordRouter.serializer() },
    { CachingEpisodeDetailRouter.serializer() },
)

/**
 * Runs through the list in order on the calling thread. Calling it again repeats the
 * descriptor reads.
 */
fun prewarmAppNavRoutes() {
    for (provider in appNavRouteSerializers) {
        // Catching Throwable, errors included, keeps one failing route from stopping the rest.
        // Failures are dropped without any record.
        try {
            touchElements(provider().descriptor)
        } catch (e: Throwable) {
            // 单项失败不影响其余路由的预热
        }
    }
}

/**
 * Reads only the direct element descriptors, one level deep, and does not walk nested
 * descriptors. For a descriptor with zero elements, only the count is read.
 */
private fun touchElements(descriptor: SerialDescriptor) {
    val elementsCount = descriptor.elementsCount
    for (index in 0 until elementsCount) {
        descriptor.getElementDescriptor(index)
    }
}
