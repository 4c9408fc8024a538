package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

/**
 * Home 화면 이벤트.
 */
sealed interface HomeAction : ComponentEvent {
    /**
     * Has no payload, so every interaction is the same single value.
     */
    data object UserInteracted : HomeAction

    /** 공지 표시 확정. */
    data object NoticePresented : HomeAction

    /** 공지 표시가 끝났다. */
    data object NoticePresentationCompleted : HomeAction

    /** 화면 active 상태 통지. */
    data class ChangeScreenActive(
        val active: Boolean,
    ) : HomeAction

    /** 팝업 공지를 다시 불러온다. */
    data class RefetchPopupNotices(
        val onHomeVisible: Boolean,
    ) : HomeAction

    /** 앱 포그라운드 상태 변화. */
    data class ChangeAppForeground(
        val foreground: Boolean,
    ) : HomeAction

    /** 카테고리 id 별 탭 컨텐츠 스냅샷이 미리 준비됐다. */
    data class TabSnapshotsWarmed(
        val contents: Map<String, CategoryContentUiModel>,
    ) : HomeAction

    /** 커스텀 팝업이 표시됐다. */
    data object CustomPopupShown : HomeAction

    /** 커스텀 팝업이 끝났다. */
    data class CustomPopupFinished(
        val broken: Boolean,
    ) : HomeAction

    /** 스플래시 오버레이가 끝났다. */
    data object SplashOverlayCompleted : HomeAction

    /** 이어보기 배너 닫기. */
    data object DismissContinueWatching : HomeAction

    /** 캐스트 재개 확인. */
    data object ConfirmCastResume : HomeAction

    /** 공지 모달 닫기. */
    data object CloseNotice : HomeAction

    /** 광고 제거 인센티브 완료. */
    data object AdFreeIncentiveCompleted : HomeAction

    /** 광고 제거 인센티브 해제. */
    data object AdFreeIncentiveReleased : HomeAction

    /** 광고 제거 인센티브 안내가 결과 없이 철회됐다. */
    data object AdFreeIncentiveWithdrawn : HomeAction

    /** 구독 읽지 않음 뱃지 수를 받았다. authSessionKey 로 조회한 세션을 구분한다. */
    data class SubscriptionUnreadLoaded(
        val authSessionKey: String,
        val count: Int,
    ) : HomeAction

    /** Category list was refreshed. */
    data class CategoriesRefreshed(
        val categories: List<CategoryUiModel>,
        val owner: String?,
    ) : HomeAction

    /** Content for one category was fetched ahead of time. */
    data class CategoryContentPrefetched(
        val categoryId: String,
        val content: CategoryContentUiModel,
    ) : HomeAction

    /** Selects the category tab at [index]. */
    data class SelectCategory(
        val index: Int,
    ) : HomeAction

    /**
     * Has no payload, so it covers the whole category list. Per-category content goes through
     * Content actions, which carry a categoryId.
     */
    data object RetryLoadCategories : HomeAction

    /** 카테고리 리스트의 정착 상태 변화. */
    data class ChangeListSettled(
        val categoryId: String,
        val settled: Boolean,
    ) : HomeAction

    /**
     * 카테고리별 컨텐츠 로딩 액션.
     */
    sealed interface Content : HomeAction {
        /**
         * Keyed only by categoryId. Two loads for the same category are equal data-class values.
         */
        data class Load(
            val categoryId: String,
        ) : Content

        /**
         * Carries no page or cursor, only the category id, so the next position cannot come from
         * the action itself.
         */
        data class LoadMore(
            val categoryId: String,
        ) : Content

        /**
         * userInitiated defaults to false, so a bare Refresh(categoryId) counts as not
         * user-driven. Pass true only for a direct user refresh. Because this is a data class,
         * Refresh(id) and Refresh(id, true) are unequal values.
         */
        data class Refresh(
            val categoryId: String,
            // 사용자가 직접 새로고침했는지 여부
            val userInitiated: Boolean = false,
        ) : Content
    }

    /** VIP 보상 광고 시청. */
    data object WatchVipReward : HomeAction

    // ── VIP Ad-Free Redeem ──────────────────────────────
    /** VIP 교환 쿼터 재조회. */
    data object RefreshVipRedeemQuota : HomeAction

    /** VIP 교환 쿼터 조회 재개. */
    data object ResumeVipRedeemQuota : HomeAction

    /** 쿼터 조회 결과 — requestGeneration 으로 어느 요청의 응답인지 구분한다. */
    data class VipRedeemQuotaLoaded(
        val available: Boolean,
        val requestGeneration: Long,
    ) : HomeAction

    /** VIP 교환 화면 닫기. */
    data object CloseVipRedeem : HomeAction
}
