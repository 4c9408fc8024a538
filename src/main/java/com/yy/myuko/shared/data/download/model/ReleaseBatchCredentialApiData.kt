/*
 * Reply to releasing a batch credential; absent fields decode as not released.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ReleaseBatchCredentialApiData(
    val released: Boolean = false,
    val concurrency: BatchCredentialConcurrencyApiData = BatchCredentialConcurrencyApiData(),
)
