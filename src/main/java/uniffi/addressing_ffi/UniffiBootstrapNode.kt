/*
 * Describes one bootstrap endpoint: an optional host and IP, a port, and a protocol.
 */
package uniffi.addressing_ffi

data class UniffiBootstrapNode (
    var `host`: kotlin.String?, 
    var `ip`: kotlin.String?, 
    var `port`: kotlin.Int, 
    var `protocol`: kotlin.String
) {
    
    companion object
}
