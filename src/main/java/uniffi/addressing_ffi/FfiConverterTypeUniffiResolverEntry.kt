/*
 * Converts a UniffiResolverEntry as two strings, url then bootstrapIp.
 */
package uniffi.addressing_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeUniffiResolverEntry: FfiConverterRustBuffer<UniffiResolverEntry> {
    override fun read(buf: ByteBuffer): UniffiResolverEntry {
        return UniffiResolverEntry(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: UniffiResolverEntry) = (
            FfiConverterString.allocationSize(value.url) +
            FfiConverterString.allocationSize(value.bootstrapIp)
    )

    /**
     * Both fields are strings, so writing them in the other order would not fail on read but would
     * swap url and bootstrapIp.
     */
    override fun write(value: UniffiResolverEntry, buf: ByteBuffer) {
        FfiConverterString.write(value.url, buf)
        FfiConverterString.write(value.bootstrapIp, buf)
    }
}
