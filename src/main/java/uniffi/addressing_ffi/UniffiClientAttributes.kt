/*
 * Five optional client attributes, and the client constructor accepts the whole set as nullable.
 */
package uniffi.addressing_ffi

data class UniffiClientAttributes (
    var `region`: kotlin.String?, 
    var `isp`: kotlin.String?, 
    var `version`: kotlin.String?, 
    var `channel`: kotlin.String?, 
    var `deviceId`: kotlin.String?
) {
    
    companion object
}
