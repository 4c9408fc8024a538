/*
 * Encodes a UniffiEndpoint as seven fields laid end to end: protocol, optional host and ip, port,
 * priority, weight, and optional ttlSecs. read, write and allocationSize all walk the same order,
 * so a change to one must be made in the other two.
 */
package uniffi.addressing_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeUniffiEndpoint: FfiConverterRustBuffer<UniffiEndpoint> {
    override fun read(buf: ByteBuffer): UniffiEndpoint {
        return UniffiEndpoint(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterOptionalInt.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own encoded size, so a caller can reserve space before
     * write fills it.
     */
    override fun allocationSize(value: UniffiEndpoint) = (
            FfiConverterString.allocationSize(value.protocol) +
            FfiConverterOptionalString.allocationSize(value.host) +
            FfiConverterOptionalString.allocationSize(value.ip) +
            FfiConverterInt.allocationSize(value.port) +
            FfiConverterInt.allocationSize(value.priority) +
            FfiConverterInt.allocationSize(value.weight) +
            FfiConverterOptionalInt.allocationSize(value.ttlSecs)
    )

    override fun write(value: UniffiEndpoint, buf: ByteBuffer) {
        FfiConverterString.write(value.protocol, buf)
        FfiConverterOptionalString.write(value.host, buf)
        FfiConverterOptionalString.write(value.ip, buf)
        FfiConverterInt.write(value.port, buf)
        FfiConverterInt.write(value.priority, buf)
        FfiConverterInt.write(value.weight, buf)
        FfiConverterOptionalInt.write(value.ttlSecs, buf)
    }
}
