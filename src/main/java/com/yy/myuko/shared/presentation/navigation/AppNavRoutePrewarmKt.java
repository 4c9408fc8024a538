package com.yy.myuko.shared.presentation.navigation;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;

public final class AppNavRoutePrewarmKt {
    /**
     * 启动期主动取一次所有路由的 `kotlinx.serialization` 描述符及其元素描述符，完成预热。
     * 新增路由需同步登记到此列表。
     */
    private static final List<Function0<KSerializer<?>>> appNavRouteSerializers = CollectionsKt.listOf(new Function0[]{
            () -> AuthRouter.Companion.serializer(),
            () -> ForgetPasswordRouter.INSTANCE.serializer(),
            () -> AgreementRouter.Companion.serializer(),
            () -> MainRouter.Companion.serializer(),
            () -> FilmsRouter.Companion.serializer(),
            () -> CalendarRouter.INSTANCE.serializer(),
            () -> MsgRouter.INSTANCE.serializer(),
            () -> InteractionRouter.INSTANCE.serializer(),
            () -> LikeListRouter.INSTANCE.serializer(),
            () -> NotificationRouter.INSTANCE.serializer(),
            () -> PlatformNoticeListRouter.INSTANCE.serializer(),
            () -> PlatformNoticeDetailRouter.Companion.serializer(),
            () -> SubscriptionRouter.INSTANCE.serializer(),
            () -> MyCommentsRouter.INSTANCE.serializer(),
            () -> FeedbackListRouter.INSTANCE.serializer(),
            () -> FeedbackDetailRouter.Companion.serializer(),
            () -> SearchRouter.Companion.serializer(),
            () -> FeedbackRouter.Companion.serializer(),
            () -> GoldCoinDetailRouter.INSTANCE.serializer(),
            () -> SettingRouter.Companion.serializer(),
            () -> SettingThemeRouter.INSTANCE.serializer(),
            () -> AboutUsRouter.INSTANCE.serializer(),
            () -> SkinStoreRouter.Companion.serializer(),
            () -> SkinDetailRouter.Companion.serializer(),
            () -> EpisodeRouter.Companion.serializer(),
            () -> CastRouter.Companion.serializer(),
            () -> FavoriteListRouter.INSTANCE.serializer(),
            () -> HistoryRouter.INSTANCE.serializer(),
            () -> DownloadSelectRouter.Companion.serializer(),
            () -> TemplatePageRouter.Companion.serializer(),
            () -> WelfareRouter.INSTANCE.serializer(),
            () -> MemberCenterRouter.INSTANCE.serializer(),
            () -> ProfileEditRouter.INSTANCE.serializer(),
            () -> CacheListRouter.INSTANCE.serializer(),
            () -> DownloadedEpisodeDetailRouter.Companion.serializer(),
            () -> DeviceManageRouter.INSTANCE.serializer(),
            () -> WelfareHubRouter.INSTANCE.serializer(),
            () -> InviteRouter.INSTANCE.serializer(),
            () -> CardRedeemRouter.INSTANCE.serializer(),
            () -> ScanRouter.INSTANCE.serializer(),
            () -> ScanLoginConfirmRouter.Companion.serializer(),
            () -> PcScanSceneConfirmRouter.Companion.serializer(),
            () -> BindingEmailRouter.INSTANCE.serializer(),
            () -> ResetPasswordRouter.INSTANCE.serializer(),
            () -> CachingEpisodeDetailRouter.INSTANCE.serializer()});

    /**
     * Runs through the list in order on the calling thread. Calling it again repeats the
     * descriptor reads.
     */
    public static final void prewarmAppNavRoutes() {
        for (Function0<KSerializer<?>> provider : appNavRouteSerializers) {
            // Catching Throwable, errors included, keeps one failing route from stopping the rest.
            // Failures are dropped without any record.
            try {
                touchElements(provider.invoke().getDescriptor());
            } catch (Throwable e) {
                // 单项失败不影响其余路由的预热
            }
        }
    }

    /**
     * Reads only the direct element descriptors, one level deep, and does not walk nested
     * descriptors. For a descriptor with zero elements, only the count is read.
     */
    private static final void touchElements(SerialDescriptor descriptor) {
        int elementsCount = descriptor.getElementsCount();
        for (int index = 0; index < elementsCount; index++) {
            descriptor.getElementDescriptor(index);
        }
    }
}
