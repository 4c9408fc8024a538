/*
 * Reads and writes a UniffiRecoveryName as its domain string followed by an optional recovery
 * kind, with read, write and allocationSize all using that order.
 */
package uniffi.addressing_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeUniffiRecoveryName: FfiConverterRustBuffer<UniffiRecoveryName> {
    override fun read(buf: ByteBuffer): UniffiRecoveryName {
        return UniffiRecoveryName(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeUniffiRecoveryKind.read(buf),
        )
    }

    override fun allocationSize(value: UniffiRecoveryName) = (
            FfiConverterString.allocationSize(value.domain) +
            FfiConverterOptionalTypeUniffiRecoveryKind.allocationSize(value.kind)
    )

    /**
     * domain comes first here as it does in read; otherwise the kind's bytes would be parsed as a
     * string.
     */
    override fun write(value: UniffiRecoveryName, buf: ByteBuffer) {
        FfiConverterString.write(value.domain, buf)
        FfiConverterOptionalTypeUniffiRecoveryKind.write(value.kind, buf)
    }
}
