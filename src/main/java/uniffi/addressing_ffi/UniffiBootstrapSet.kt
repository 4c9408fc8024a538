/*
 * Groups bootstrap nodes into two lists, one for domains and one for IPs.
 */
package uniffi.addressing_ffi

data class UniffiBootstrapSet (
    var `domains`: List<UniffiBootstrapNode>, 
    var `ips`: List<UniffiBootstrapNode>
) {
    
    companion object
}
