/*
 * Wraps a native addressing client handle and forwards each method to a native function through a
 * reference count that keeps the handle alive during calls. The count in callCounter starts at 1,
 * which stands for the object's own reference. destroy or close removes that reference, and each
 * callWithPointer adds one for the length of its call. The native free runs through cleanable when
 * the count reaches zero. Each method lowers its arguments, calls the native function with a
 * cloned pointer, checks the returned status and lifts the result into Kotlin types.
 */
package uniffi.addressing_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class UniffiAddressingClient : Disposable, AutoCloseable, UniffiAddressingClientInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The free action is registered with the shared cleaner here, and cleanable.clean() is how
        // destroy and callWithPointer trigger it.
        this.cleanable = UniffiLib.Companion.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     *
     * @param noPointer Placeholder value to tell this constructor apart from the others.
     */
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The pointer is null at this point, so the registered action's run does nothing.
        this.cleanable = UniffiLib.Companion.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * A value of 0 means destroyed, and callWithPointer refuses to start at that value.
     */
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false,true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is still in flight the count stays above zero here, and that call's
                // finally block frees the object instead. For example, the count goes 1 to 2 when
                // a call starts, 2 to 1 on destroy, and 1 to 0 when the call ends.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // A second close or destroy is harmless, because the compareAndSet in destroy lets only
        // the first one decrement.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // This check stops c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Frees the native object; it holds only the pointer, not the client.
    class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, as built by the NoPointer constructor, makes cleanup a no-op.
            pointer?.let { ptr ->
                val handler = UniffiNullRustCallStatusErrorHandler
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_free_uniffiaddressingclient(ptr, status)
                uniffiCheckCallStatus(handler, status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val status = UniffiRustCallStatus()
        // The pointer!! call throws NullPointerException on an instance built with NoPointer.
        val clone = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_clone_uniffiaddressingclient(pointer!!, status)
        uniffiCheckCallStatus(handler, status)
        return clone
    }

    /**
     * The result is a map from group key to that group's endpoints, lifted from the native return
     * value.
     */
    override fun endpointGroups(): Map<String, List<UniffiEndpoint>>
        = FfiConverterMapStringSequenceTypeUniffiEndpoint.lift(
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_endpoint_groups(
            it,
            _status)
        uniffiCheckCallStatus(handler, _status)
        value
    }
    )

    override fun endpoints(`groupKey`: kotlin.String): List<UniffiEndpoint>
        = FfiConverterSequenceTypeUniffiEndpoint.lift(
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_endpoints(
            it,
            FfiConverterString.lower(`groupKey`),_status)
        uniffiCheckCallStatus(handler, _status)
        value
    }
    )

    override fun envelope(): UniffiEnvelope?
        = FfiConverterOptionalTypeUniffiEnvelope.lift(
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_envelope(
            it,
            _status)
        uniffiCheckCallStatus(handler, _status)
        value
    }
    )

    /**
     * There is no result to lift, so only the status check can signal failure.
     */
    override fun forceResolve()
        = 
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_force_resolve(
            it,
            _status)
        uniffiCheckCallStatus(handler, _status)
    }

    override fun `reportEndpointFailure`(`groupKey`: kotlin.String, `host`: kotlin.String, `port`: kotlin.UShort, `kind`: UniffiFailureKind, `message`: kotlin.String)
        = 
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_report_endpoint_failure(
            it,
            FfiConverterString.lower(`groupKey`),FfiConverterString.lower(`host`),FfiConverterUShort.lower(`port`),FfiConverterTypeUniffiFailureKind.lower(`kind`),FfiConverterString.lower(`message`),_status)
        uniffiCheckCallStatus(handler, _status)
    }

    /**
     * The native Boolean result is lifted, and its meaning is set by the native side.
     */
    override fun onNetworkChanged(): kotlin.Boolean
        = FfiConverterBoolean.lift(
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_on_network_changed(
            it,
            _status)
        uniffiCheckCallStatus(handler, _status)
        value
    }
    )

    override fun verifyEntriesNow(): kotlin.Boolean
        = FfiConverterBoolean.lift(
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_verify_entries_now(
            it,
            _status)
        uniffiCheckCallStatus(handler, _status)
        value
    }
    )

    override fun state(): UniffiClientState
        = FfiConverterTypeUniffiClientState.lift(
    callWithPointer {
        val handler = UniffiNullRustCallStatusErrorHandler
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_method_uniffiaddressingclient_state(
            it,
            _status)
        uniffiCheckCallStatus(handler, _status)
        value
    }
    )

    /**
     * The native constructor runs first, and its returned pointer is passed to the primary Pointer
     * constructor, which registers cleanup.
     */
    constructor(`appId`: kotlin.String, `initConfigB64`: kotlin.String, `persistence`: UniffiPersistence, `listener`: UniffiListener, `sink`: UniffiLogSink?, `attributes`: UniffiClientAttributes?) :
        this(kotlin.run {
    // Construction uses the init error handler, unlike the methods, which all use the null
    // handler.
    val handler = UniffiInitException.ErrorHandler
    val _status = UniffiRustCallStatus()
    val created = UniffiLib.INSTANCE.uniffi_addressing_ffi_fn_constructor_uniffiaddressingclient_new(
        FfiConverterString.lower(`appId`),FfiConverterString.lower(`initConfigB64`),FfiConverterTypeUniffiPersistence.lower(`persistence`),FfiConverterTypeUniffiListener.lower(`listener`),FfiConverterOptionalTypeUniffiLogSink.lower(`sink`),FfiConverterOptionalTypeUniffiClientAttributes.lower(`attributes`),_status)
    uniffiCheckCallStatus(handler, _status)
    created
})

    companion object
}
