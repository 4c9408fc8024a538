/*
 * Carries one addressing configuration envelope as a mutable data class, with equality, hashing
 * and copy generated from all fourteen constructor fields.
 */
package uniffi.addressing_ffi

data class UniffiEnvelope(
    var `schema`: kotlin.String, 
    var `tenantId`: kotlin.String, 
    var `appId`: kotlin.String, 
    var `configVersion`: kotlin.String, 
    var `ttlSecs`: kotlin.Int, 
    var `endpoints`: Map<kotlin.String, List<UniffiEndpoint>>, 
    var `clientPolicy`: UniffiClientPolicy?, 
    var `doh`: UniffiDohConfig?, 
    var `signed`: kotlin.Boolean, 
    var `signature`: kotlin.String?, 
    var `keyId`: kotlin.String?, 
    var `releaseId`: kotlin.String?, 
    var `grayRelease`: kotlin.Boolean, 
    var `bootstrap`: UniffiBootstrapSet?
) {
    
    /**
     * The empty companion object lets extension functions be declared on the type itself.
     */
    companion object
}
