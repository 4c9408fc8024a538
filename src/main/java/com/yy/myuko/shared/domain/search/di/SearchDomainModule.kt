package com.yy.myuko.shared.domain.search.di

import com.yy.myuko.shared.domain.search.repository.SearchHistoryRepository
import com.yy.myuko.shared.domain.search.repository.SearchRepository
import com.yy.myuko.shared.domain.search.usecase.AllVideosUseCase
import com.yy.myuko.shared.domain.search.usecase.GetSearchConfigUseCase
import com.yy.myuko.shared.domain.search.usecase.GetSearchSuggestionsUseCase
import com.yy.myuko.shared.domain.search.usecase.SearchHistoryUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Search 业务域 Domain 层 DI Module。
 *
 * - 所有 UseCase 注册为 `single`（单例）
 * - 通过 `get<Repository>()` 注入 Repository
 */
val SearchDomainModule: Module = module {

    // AllVideosUseCase：全部视频
    single { AllVideosUseCase(get<SearchRepository>()) }

    // GetSearchConfigUseCase：获取搜索配置
    single { GetSearchConfigUseCase(get<SearchRepository>()) }

    // GetSearchSuggestionsUseCase：获取搜索联想词
    single { GetSearchSuggestionsUseCase(get<SearchRepository>()) }

    // SearchHistoryUseCase：搜索历史
    single { SearchHistoryUseCase(get<SearchHistoryRepository>()) }
}
