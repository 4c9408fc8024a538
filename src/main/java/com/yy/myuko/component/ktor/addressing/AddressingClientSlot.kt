package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.AddressingClient

/**
 * The process's addressing client, or null where the native library could not be loaded (see
 * [AddressingNativeGuard]); [registry] is then [AddressingRegistry.Empty] and requests go out as
 * they are.
 */
class AddressingClientSlot(val client: AddressingClient?) {
    val registry: AddressingRegistry = client?.let { ClientAddressingRegistry(it) } ?: AddressingRegistry.Empty
}
