/*
 * Converts a UniffiDohConfig to and from a byte buffer as two sequences in a fixed order: resolver
 * entries first, then recovery names.
 */
package uniffi.addressing_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeUniffiDohConfig: FfiConverterRustBuffer<UniffiDohConfig> {
    override fun read(buf: ByteBuffer): UniffiDohConfig {
        return UniffiDohConfig(
            FfiConverterSequenceTypeUniffiResolverEntry.read(buf),
            FfiConverterSequenceTypeUniffiRecoveryName.read(buf),
        )
    }

    override fun allocationSize(value: UniffiDohConfig) = (
            FfiConverterSequenceTypeUniffiResolverEntry.allocationSize(value.resolvers) +
            FfiConverterSequenceTypeUniffiRecoveryName.allocationSize(value.recoveryNames)
    )

    /**
     * These two writes must stay in the order read uses, because the buffer carries no field tags
     * and a swap would misread both sequences.
     */
    override fun write(value: UniffiDohConfig, buf: ByteBuffer) {
        FfiConverterSequenceTypeUniffiResolverEntry.write(value.resolvers, buf)
        FfiConverterSequenceTypeUniffiRecoveryName.write(value.recoveryNames, buf)
    }
}
