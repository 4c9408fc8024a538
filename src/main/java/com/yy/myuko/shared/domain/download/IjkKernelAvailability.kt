package com.yy.myuko.shared.domain.download

/** Whether the native IJK player can run here; sources that need it cannot be downloaded otherwise. */
interface IjkKernelAvailability {
    suspend fun isAvailable(): Boolean
}
