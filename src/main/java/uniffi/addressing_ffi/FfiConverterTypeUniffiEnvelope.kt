/*
 * Serializes a UniffiEnvelope by chaining the converters for its fourteen fields in one fixed
 * order. Nested values such as the endpoint map, client policy, DoH config and bootstrap set are
 * handed to their own converters rather than encoded here. read passes its results to the
 * constructor by position, so its order of calls must match the order used by write and
 * allocationSize.
 */
package uniffi.addressing_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeUniffiEnvelope: FfiConverterRustBuffer<UniffiEnvelope> {
    override fun read(buf: ByteBuffer): UniffiEnvelope {
        // The four leading strings are read in the order write emits schema, tenantId, appId and
        // configVersion. Because all four are strings, a misordered read would not fail; it would
        // put each value in the wrong field.
        return UniffiEnvelope(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterMapStringSequenceTypeUniffiEndpoint.read(buf),
            FfiConverterOptionalTypeUniffiClientPolicy.read(buf),
            FfiConverterOptionalTypeUniffiDohConfig.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeUniffiBootstrapSet.read(buf),
        )
    }

    override fun allocationSize(value: UniffiEnvelope) = (
            FfiConverterString.allocationSize(value.schema) +
            FfiConverterString.allocationSize(value.tenantId) +
            FfiConverterString.allocationSize(value.appId) +
            FfiConverterString.allocationSize(value.configVersion) +
            FfiConverterInt.allocationSize(value.ttlSecs) +
            FfiConverterMapStringSequenceTypeUniffiEndpoint.allocationSize(value.endpoints) +
            FfiConverterOptionalTypeUniffiClientPolicy.allocationSize(value.clientPolicy) +
            FfiConverterOptionalTypeUniffiDohConfig.allocationSize(value.doh) +
            FfiConverterBoolean.allocationSize(value.`signed`) +
            FfiConverterOptionalString.allocationSize(value.signature) +
            FfiConverterOptionalString.allocationSize(value.keyId) +
            FfiConverterOptionalString.allocationSize(value.releaseId) +
            FfiConverterBoolean.allocationSize(value.grayRelease) +
            FfiConverterOptionalTypeUniffiBootstrapSet.allocationSize(value.bootstrap)
    )

    override fun write(value: UniffiEnvelope, buf: ByteBuffer) {
        FfiConverterString.write(value.schema, buf)
        FfiConverterString.write(value.tenantId, buf)
        FfiConverterString.write(value.appId, buf)
        FfiConverterString.write(value.configVersion, buf)
        FfiConverterInt.write(value.ttlSecs, buf)
        // The endpoint map goes through a single converter for string keys mapped to endpoint
        // sequences, and its bytes follow ttlSecs directly.
        FfiConverterMapStringSequenceTypeUniffiEndpoint.write(value.endpoints, buf)
        FfiConverterOptionalTypeUniffiClientPolicy.write(value.clientPolicy, buf)
        FfiConverterOptionalTypeUniffiDohConfig.write(value.doh, buf)
        FfiConverterBoolean.write(value.`signed`, buf)
        FfiConverterOptionalString.write(value.signature, buf)
        FfiConverterOptionalString.write(value.keyId, buf)
        FfiConverterOptionalString.write(value.releaseId, buf)
        FfiConverterBoolean.write(value.grayRelease, buf)
        FfiConverterOptionalTypeUniffiBootstrapSet.write(value.bootstrap, buf)
    }
}
