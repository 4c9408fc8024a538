/*
 * Exposes CastCompatConfig through ClientConfigSection: the cached map is parsed by fromConfigs,
 * and Default is used when nothing is cached.
 */
package com.yy.myuko.shared.data.config

import com.yy.myuko.feature.cast.compat.CastCompatConfig
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.cast.CastCompatConfigRepository

class CastCompatConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<CastCompatConfig>(api, CastCompatConfig.Default, CastCompatConfig::fromConfigs),
    CastCompatConfigRepository
