/*
 * Pairs a resolver URL string with a bootstrap IP string.
 */
package uniffi.addressing_ffi

data class UniffiResolverEntry (
    var `url`: kotlin.String, 
    var `bootstrapIp`: kotlin.String
) {
    
    companion object
}
