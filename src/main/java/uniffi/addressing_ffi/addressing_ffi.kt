/*
 * Binds Kotlin to the native addressing library through JNA. Kotlin values are lowered to FFI
 * types or serialized big-endian into RustBuffers, passed to UniffiLib's entry points, and lifted
 * back. uniffiCheckCallStatus turns the status of each call into a return or an exception. Records
 * are built from the primitive converters in a fixed field order that both sides must share.
 * Listener, persistence and log-sink objects cross as handles in a UniffiHandleMap, and the native
 * side calls back through vtables that are registered when UniffiLib.INSTANCE first loads.
 */
package uniffi.addressing_ffi

// The scaffolding of the addressing_ffi binding: the JNA view of the native library, call status
// handling, the FFI converters of the built-in and compound types, and the callback interfaces.

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Moves values of type [KotlinType] across the FFI as [FfiType]. */
interface FfiConverter<KotlinType, FfiType> {
    /**
     * Allocates the size given by allocationSize, writes the value and records the bytes actually
     * written as len. For example, the string "ab" is allocated 4 + 2*3 = 10 bytes, but len
     * becomes 6.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            // Every read and write in this binding assumes big-endian order, so the order is set
            // on the view explicitly.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // len, not capacity, tells the native side how many bytes to read.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Reads one value, requires that this consumes the whole buffer, and frees the buffer whether
     * reading succeeds or fails. The caller must not touch rbuf afterwards.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            // Leftover bytes mean the two sides disagree on the layout, so the method throws
            // instead of returning a partly read value.
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    /**
     * lift and lower convert a whole value to or from its FFI form, while read and write move the
     * value inside a buffer that is being parsed or filled. allocationSize must be at least the
     * number of bytes write puts.
     */
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}

/** A converter whose values cross the FFI serialized in a RustBuffer. */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * These values cross as RustBuffers, so lift and lower are the whole-buffer forms of read and
     * write.
     */
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/**
 * Status codes shared with the native side: success, a declared error, or an unexpected error such
 * as a panic.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/** Outcome of one native call: a code and, for errors, the serialized error. */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    // JNA lays the struct out in the order that FieldOrder names, so the fields must match the
    // native layout.
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    // The by-value form passes the struct itself instead of a pointer to it.
    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS
    fun isError(): Boolean = code == UNIFFI_CALL_ERROR
    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}

/**
 * Thrown for panics, unknown status codes, bad handles, and errors from calls that declare no
 * error type.
 */
class InternalException(message: String) : kotlin.Exception(message)

/** Turns the error buffer of a failed call into the call's declared exception type. */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * Returns on success. A declared error is lifted by errorHandler and thrown. A panic becomes
 * InternalException, carrying the message when the buffer is not empty. Any other code is also an
 * internal error.
 */
internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // Both error handlers here free the error buffer while lifting it.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // The native side put the panic message in the error buffer, if it could.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

/** For calls that declare no error: any error status is an internal error. */
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * Frees the error buffer without reading it, because a call with no declared error has no type
     * to read it as.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

// Runs a Kotlin callback called from the native side, writing its outcome into the call status.
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // Writes the return value only when the call succeeds. Any Exception becomes an
    // unexpected-error status with its toString as the message. Throwables that are not Exceptions
    // are not caught.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/** Holds the Kotlin objects handed to the native side, by handle. */
internal class UniffiHandleMap<T : Any> {
    /**
     * ConcurrentHashMap and AtomicLong let inserts, lookups and removals happen on any thread.
     */
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    val size: Int
        get() = map.size

    /**
     * Each insert takes the next counter value (0, 1, 2, and so on). The same object inserted
     * twice gets two handles, and each must be removed separately.
     */
    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(1)
        map.put(handle, obj)
        return handle
    }

    /**
     * An unknown or already removed handle throws InternalException instead of returning null.
     */
    fun get(handle: Long): T {
        return map.get(handle) ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    }

    fun remove(handle: Long): T {
        return map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
    }
}

/**
 * A system property uniffi.component.<name>.libraryOverride replaces the library name. Without it,
 * the name addressing_ffi goes to JNA.
 */
private fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "addressing_ffi"
}

/**
 * JNA binds each method of Lib to the library symbol of the same name.
 */
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * The native side calls this with a handle it no longer needs.
 */
internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(`handle`: Long)
}

// The native library's entry points. Loading it fails where the library is not there.
internal interface UniffiLib : Library {
    companion object {
        /**
         * Loaded on first use. The three callback vtables are registered right after loading, so
         * they are in place before any other call goes through INSTANCE.
         */
        internal val INSTANCE: UniffiLib by lazy {
            loadIndirect<UniffiLib>(componentName = "addressing_ffi").also { lib: UniffiLib ->
                uniffiCallbackInterfaceUniffiListener.register(lib)
                uniffiCallbackInterfaceUniffiLogSink.register(lib)
                uniffiCallbackInterfaceUniffiPersistence.register(lib)
            }
        }

        // The Cleaner for the whole library
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * The native side writes each call's outcome into the trailing status argument.
     */
    fun uniffi_addressing_ffi_fn_clone_uniffiaddressingclient(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_addressing_ffi_fn_free_uniffiaddressingclient(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * Native objects cross as Pointers, strings and records as RustBuffers, and callback objects
     * such as persistence and listener as Long handles.
     */
    fun uniffi_addressing_ffi_fn_constructor_uniffiaddressingclient_new(`appId`: RustBuffer.ByValue, `initConfigB64`: RustBuffer.ByValue, `persistence`: Long, `listener`: Long, `sink`: RustBuffer.ByValue, `attributes`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_endpoint_groups(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_endpoints(`ptr`: Pointer, `groupKey`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_envelope(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_force_resolve(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * The Byte result holds a boolean in FfiConverterBoolean's form: 0 is false and anything else
     * is true.
     */
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_on_network_changed(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Byte
    /**
     * The port crosses as a Short, the form FfiConverterUShort lowers to. For example, port 65535
     * becomes -1 and lifts back to 65535.
     */
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_report_endpoint_failure(`ptr`: Pointer, `groupKey`: RustBuffer.ByValue, `host`: RustBuffer.ByValue, `port`: Short, `kind`: RustBuffer.ByValue, `message`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_state(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_addressing_ffi_fn_method_uniffiaddressingclient_verify_entries_now(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Byte
    /**
     * Gives the native side the table of Kotlin callbacks for one interface.
     */
    fun uniffi_addressing_ffi_fn_init_callback_vtable_uniffilistener(`vtable`: UniffiVTableCallbackInterfaceUniffiListener): Unit
    fun uniffi_addressing_ffi_fn_init_callback_vtable_uniffilogsink(`vtable`: UniffiVTableCallbackInterfaceUniffiLogSink): Unit
    fun uniffi_addressing_ffi_fn_init_callback_vtable_uniffipersistence(`vtable`: UniffiVTableCallbackInterfaceUniffiPersistence): Unit
    fun ffi_addressing_ffi_rustbuffer_alloc(`size`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_addressing_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
}

/** An object that owns native resources and frees them on [destroy]. */
interface Disposable {
    fun destroy()
}

/** Tells the constructor that builds an object with no native pointer apart from the others. */
object NoPointer

/** Frees native objects once their Kotlin wrapper is unreachable or cleaned explicitly. */
interface UniffiCleaner {
    /**
     * register returns this. clean runs the task at most once, whether it is called directly or
     * triggered when the object becomes unreachable.
     */
    interface Cleanable {
        fun clean()
    }

    /**
     * cleanUpTask must not refer to value; otherwise value stays reachable and the task never runs
     * on its own.
     */
    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object {
        fun create(): UniffiCleaner = JavaLangRefCleaner()
    }
}

private class JavaLangRefCleaner : UniffiCleaner {
    /**
     * One cleaner thread serves every object registered through this instance.
     */
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}

private class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

/**
 * Unsigned 16-bit values travel in a signed Short with the same bits: 40000 is sent as -25536 and
 * lifted back as 40000.
 */
public object FfiConverterUShort : FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort = value.toUShort()
    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())
    override fun lower(value: UShort): Short = value.toShort()
    override fun allocationSize(value: UShort) = 2UL
    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}

public object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int): Int = value
    override fun read(buf: ByteBuffer): Int = buf.getInt()
    override fun lower(value: Int): Int = value
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte reads as true, and writes send only 0 or 1.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0
    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())
    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    // Strings travel as UTF-8 bytes in a RustBuffer, which is freed once read.
    override fun lift(value: RustBuffer.ByValue): String {
        // Reads len bytes from the start of the buffer, then frees it in finally, even if decoding
        // fails.
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    /**
     * Inside a buffer, a string is a 4-byte byte count followed by that many UTF-8 bytes. For
     * example, "hé" is the count 3 and then 3 bytes.
     */
    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    /**
     * A lone surrogate makes encode throw a CharacterCodingException.
     */
    fun toUtf8(value: String): ByteBuffer {
        // Malformed text fails rather than being replaced.
        return Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }
    }

    /**
     * The buffer holds only the UTF-8 bytes, with no length prefix, and is allocated at exactly
     * the encoded byte count.
     */
    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // The size is a guess at the worst case (3 bytes a UTF-16 unit) plus the 4-byte length.
    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // A 10-character ASCII string reserves 34 bytes but writes 14, and lowerIntoRustBuffer
        // then sets len to 14.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    /**
     * Encodes once, then writes the byte count (bytes, not characters) and the bytes.
     */
    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}

/**
 * A 4-byte length followed by the raw bytes; for example, [7, 8] takes 6 bytes.
 */
public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/** An optional value: one byte 0 (none) or 1 followed by the value. */
public open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * Any nonzero tag byte reads as present, and the inner value follows it.
     */
    override fun read(buf: ByteBuffer): T? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return inner.read(buf)
    }

    /**
     * An optional Int takes 1 byte when null and 5 bytes when set.
     */
    override fun allocationSize(value: T?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + inner.allocationSize(value)
        }
    }

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

/** A sequence: a 4-byte count followed by the items. */
public open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * Reads the count, then exactly that many items in order; a count of 0 gives an empty list.
     */
    override fun read(buf: ByteBuffer): List<T> {
        val len = buf.getInt()
        return List<T>(len) {
            inner.read(buf)
        }
    }

    override fun allocationSize(value: List<T>): ULong {
        val sizeForLength = 4UL
        // Sums each item's size. For example, strings of 2 and 3 characters reserve 4 + (4 + 6) +
        // (4 + 9) = 27 bytes.
        val sizeForItems = value.map { inner.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            inner.write(it, buf)
        }
    }
}

/**
 * Optional and list converters for the element types that the records and calls use, each wrapping
 * its element converter.
 */
public object FfiConverterOptionalInt : FfiConverterOptional<Int>(FfiConverterInt)
public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
public object FfiConverterOptionalTypeUniffiRecoveryKind : FfiConverterOptional<UniffiRecoveryKind>(FfiConverterTypeUniffiRecoveryKind)
public object FfiConverterOptionalTypeUniffiDohConfig : FfiConverterOptional<UniffiDohConfig>(FfiConverterTypeUniffiDohConfig)
public object FfiConverterOptionalTypeUniffiClientPolicy : FfiConverterOptional<UniffiClientPolicy>(FfiConverterTypeUniffiClientPolicy)
public object FfiConverterOptionalTypeUniffiBootstrapSet : FfiConverterOptional<UniffiBootstrapSet>(FfiConverterTypeUniffiBootstrapSet)
public object FfiConverterOptionalTypeUniffiEnvelope : FfiConverterOptional<UniffiEnvelope>(FfiConverterTypeUniffiEnvelope)
public object FfiConverterOptionalTypeUniffiClientAttributes : FfiConverterOptional<UniffiClientAttributes>(FfiConverterTypeUniffiClientAttributes)
public object FfiConverterSequenceTypeUniffiEndpoint : FfiConverterSequence<UniffiEndpoint>(FfiConverterTypeUniffiEndpoint)
public object FfiConverterSequenceTypeUniffiResolverEntry : FfiConverterSequence<UniffiResolverEntry>(FfiConverterTypeUniffiResolverEntry)
public object FfiConverterSequenceTypeUniffiRecoveryName : FfiConverterSequence<UniffiRecoveryName>(FfiConverterTypeUniffiRecoveryName)
public object FfiConverterSequenceTypeUniffiBootstrapNode : FfiConverterSequence<UniffiBootstrapNode>(FfiConverterTypeUniffiBootstrapNode)

/** A map: a 4-byte count followed by each key and its value. */
public object FfiConverterMapStringSequenceTypeUniffiEndpoint : FfiConverterRustBuffer<Map<String, List<UniffiEndpoint>>> {
    // Keys and values alternate after the count; when a key repeats, the later value wins.
    override fun read(buf: ByteBuffer): Map<String, List<UniffiEndpoint>> {
        val len = buf.getInt()
        return buildMap<String, List<UniffiEndpoint>>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterSequenceTypeUniffiEndpoint.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, List<UniffiEndpoint>>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) +
                FfiConverterSequenceTypeUniffiEndpoint.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    // Writes entries in the map's iteration order, and read accepts any order.
    override fun write(value: Map<String, List<UniffiEndpoint>>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens around (k, v) destructure the entry.
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterSequenceTypeUniffiEndpoint.write(v, buf)
        }
    }
}

/** An enum without data: its 1-based variant index as a 4-byte int. */
public open class FfiConverterEnum<T : Enum<T>>(private val values: Array<T>) : FfiConverterRustBuffer<T> {
    /**
     * Index 1 maps to the first constant, so reading 2 for UniffiClientState gives RESOLVING. A 0,
     * or any number past the last constant, throws RuntimeException.
     */
    override fun read(buf: ByteBuffer): T = try {
        values[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: T) = 4UL

    override fun write(value: T, buf: ByteBuffer) {
        // Sends ordinal + 1, so reordering or inserting constants changes what crosses the FFI.
        buf.putInt(value.ordinal + 1)
    }
}

/**
 * values() is in declaration order, and the native side's variant numbers must follow that order.
 */
public object FfiConverterTypeUniffiClientState : FfiConverterEnum<UniffiClientState>(UniffiClientState.values())
public object FfiConverterTypeUniffiFailureKind : FfiConverterEnum<UniffiFailureKind>(UniffiFailureKind.values())
public object FfiConverterTypeUniffiRecoveryKind : FfiConverterEnum<UniffiRecoveryKind>(UniffiRecoveryKind.values())
public object FfiConverterTypeUniffiLogLevel : FfiConverterEnum<UniffiLogLevel>(UniffiLogLevel.values())

public object FfiConverterTypeUniffiClientPolicy : FfiConverterRustBuffer<UniffiClientPolicy> {
    /**
     * Reads refreshIntervalSecs and then failureThreshold, the same order write uses.
     */
    override fun read(buf: ByteBuffer): UniffiClientPolicy {
        return UniffiClientPolicy(
            FfiConverterOptionalInt.read(buf),
            FfiConverterOptionalInt.read(buf),
        )
    }

    /**
     * For example, refreshIntervalSecs = 300 with a null failureThreshold reserves 5 + 1 = 6
     * bytes.
     */
    override fun allocationSize(value: UniffiClientPolicy) = (
        FfiConverterOptionalInt.allocationSize(value.refreshIntervalSecs) +
            FfiConverterOptionalInt.allocationSize(value.failureThreshold)
        )

    override fun write(value: UniffiClientPolicy, buf: ByteBuffer) {
        FfiConverterOptionalInt.write(value.refreshIntervalSecs, buf)
        FfiConverterOptionalInt.write(value.failureThreshold, buf)
    }
}

public object FfiConverterTypeUniffiBootstrapNode : FfiConverterRustBuffer<UniffiBootstrapNode> {
    /**
     * The order on the wire is host, ip, port, protocol, and the constructor takes the values
     * positionally in that order.
     */
    override fun read(buf: ByteBuffer): UniffiBootstrapNode {
        return UniffiBootstrapNode(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: UniffiBootstrapNode) = (
        FfiConverterOptionalString.allocationSize(value.host) +
            FfiConverterOptionalString.allocationSize(value.ip) +
            FfiConverterInt.allocationSize(value.port) +
            FfiConverterString.allocationSize(value.protocol)
        )

    override fun write(value: UniffiBootstrapNode, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.host, buf)
        FfiConverterOptionalString.write(value.ip, buf)
        FfiConverterInt.write(value.port, buf)
        FfiConverterString.write(value.protocol, buf)
    }
}

public object FfiConverterTypeUniffiBootstrapSet : FfiConverterRustBuffer<UniffiBootstrapSet> {
    /**
     * The domains list and then the ips list, each a counted sequence of nodes.
     */
    override fun read(buf: ByteBuffer): UniffiBootstrapSet {
        return UniffiBootstrapSet(
            FfiConverterSequenceTypeUniffiBootstrapNode.read(buf),
            FfiConverterSequenceTypeUniffiBootstrapNode.read(buf),
        )
    }

    override fun allocationSize(value: UniffiBootstrapSet) = (
        FfiConverterSequenceTypeUniffiBootstrapNode.allocationSize(value.domains) +
            FfiConverterSequenceTypeUniffiBootstrapNode.allocationSize(value.ips)
        )

    override fun write(value: UniffiBootstrapSet, buf: ByteBuffer) {
        FfiConverterSequenceTypeUniffiBootstrapNode.write(value.domains, buf)
        FfiConverterSequenceTypeUniffiBootstrapNode.write(value.ips, buf)
    }
}

public object FfiConverterTypeUniffiClientAttributes : FfiConverterRustBuffer<UniffiClientAttributes> {
    override fun read(buf: ByteBuffer): UniffiClientAttributes {
        // Five optional strings in the order region, isp, version, channel, deviceId, the same
        // order write uses.
        return UniffiClientAttributes(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: UniffiClientAttributes) = (
        FfiConverterOptionalString.allocationSize(value.region) +
            FfiConverterOptionalString.allocationSize(value.isp) +
            FfiConverterOptionalString.allocationSize(value.version) +
            FfiConverterOptionalString.allocationSize(value.channel) +
            FfiConverterOptionalString.allocationSize(value.deviceId)
        )

    override fun write(value: UniffiClientAttributes, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.region, buf)
        FfiConverterOptionalString.write(value.isp, buf)
        FfiConverterOptionalString.write(value.version, buf)
        FfiConverterOptionalString.write(value.channel, buf)
        FfiConverterOptionalString.write(value.deviceId, buf)
    }
}

/** An endpoint of a group, as the native client resolved it. */
data class UniffiEndpoint(
    var `protocol`: kotlin.String,
    var `host`: kotlin.String?,
    var `ip`: kotlin.String?,
    var `port`: kotlin.Int,
    var `priority`: kotlin.Int,
    var `weight`: kotlin.Int,
    var `ttlSecs`: kotlin.Int?,
) {
    companion object
}

/** The envelope's client policy; both values are optional. */
data class UniffiClientPolicy(
    var `refreshIntervalSecs`: kotlin.Int?,
    var `failureThreshold`: kotlin.Int?,
) {
    companion object
}

/** DNS-over-HTTPS resolvers and the names to recover through them. */
data class UniffiDohConfig(
    var `resolvers`: List<UniffiResolverEntry>,
    var `recoveryNames`: List<UniffiRecoveryName>,
) {
    companion object
}

data class UniffiRecoveryName(
    var `domain`: kotlin.String,
    var `kind`: UniffiRecoveryKind?,
) {
    companion object
}

/** The DNS record a recovery name is looked up as. */
enum class UniffiRecoveryKind {
    A,
    TXT,
    ;

    companion object
}

/** Where the native client is: not yet resolved, resolving, serving endpoints, or failed. */
enum class UniffiClientState {
    IDLE,
    RESOLVING,
    READY,
    FAILED,
    ;

    companion object
}

/** Why an endpoint attempt failed. */
enum class UniffiFailureKind {
    CONNECTION,
    PROTOCOL,
    OTHER,
    ;

    companion object
}

/**
 * On the wire, TRACE is variant 1 and ERROR is variant 5.
 */
enum class UniffiLogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    ;

    companion object
}

/** Why the native client could not be created. */
sealed class UniffiInitException(message: String) : kotlin.Exception(message) {

    class InvalidConfig(message: String) : UniffiInitException(message)

    class Internal(message: String) : UniffiInitException(message)

    /**
     * Lifting reads the variant and message from the error buffer and frees it.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<UniffiInitException> {
        override fun lift(error_buf: RustBuffer.ByValue): UniffiInitException = FfiConverterTypeUniffiInitError.lift(error_buf)
    }
}

public object FfiConverterTypeUniffiInitError : FfiConverterRustBuffer<UniffiInitException> {
    override fun read(buf: ByteBuffer): UniffiInitException {
        // Reads a variant number and then a message: 1 is InvalidConfig, 2 is Internal, and any
        // other number throws.
        return when (buf.getInt()) {
            1 -> UniffiInitException.InvalidConfig(FfiConverterString.read(buf))
            2 -> UniffiInitException.Internal(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * write sends only the 4-byte variant number, so this counts only those 4 bytes.
     */
    override fun allocationSize(value: UniffiInitException): ULong {
        return 4UL
    }

    override fun write(value: UniffiInitException, buf: ByteBuffer) {
        when (value) {
            is UniffiInitException.InvalidConfig -> {
                buf.putInt(1)
                Unit
            }
            is UniffiInitException.Internal -> {
                buf.putInt(2)
                Unit
            }
        }
    }
}

/** The methods the addressing client offers. */
public interface UniffiAddressingClientInterface {
    fun endpointGroups(): Map<String, List<UniffiEndpoint>>
    fun endpoints(`groupKey`: kotlin.String): List<UniffiEndpoint>
    fun envelope(): UniffiEnvelope?
    fun forceResolve()
    fun onNetworkChanged(): kotlin.Boolean
    /**
     * The port is unsigned and crosses as the Short that FfiConverterUShort lowers it to.
     */
    fun `reportEndpointFailure`(`groupKey`: kotlin.String, `host`: kotlin.String, `port`: kotlin.UShort, `kind`: UniffiFailureKind, `message`: kotlin.String)
    fun state(): UniffiClientState
    fun verifyEntriesNow(): kotlin.Boolean

    companion object
}

/** Told of the client's state, endpoint and envelope changes. */
public interface UniffiListener {
    fun onStateChanged(`state`: UniffiClientState)
    fun onEndpointsChanged(`groups`: Map<kotlin.String, List<UniffiEndpoint>>)
    fun onEnvelopeUpdated(`envelope`: UniffiEnvelope)

    companion object
}

/** Keeps the client's state between runs, as bytes by key. */
public interface UniffiPersistence {
    /**
     * A null result, meaning nothing is stored under the key, crosses back as an optional byte
     * array.
     */
    fun load(`key`: kotlin.String): kotlin.ByteArray?
    fun store(`key`: kotlin.String, `value`: kotlin.ByteArray)
    fun remove(`key`: kotlin.String)

    companion object
}

/** Receives the client's log lines. */
public interface UniffiLogSink {
    fun log(`level`: UniffiLogLevel, `target`: kotlin.String, `message`: kotlin.String)

    companion object
}

/** A callback interface crosses the FFI as the handle of the Kotlin object in [handleMap]. */
public abstract class FfiConverterCallbackInterface<CallbackInterface : Any> : FfiConverter<CallbackInterface, Long> {
    /**
     * Each lower inserts the object and returns a new handle. The native side later releases the
     * handle through the vtable's uniffiFree, which removes it here.
     */
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    internal fun drop(handle: Long) {
        handleMap.remove(handle)
    }

    /**
     * Looks the object up without removing it, so the handle stays valid for later calls.
     */
    override fun lift(value: Long): CallbackInterface {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: CallbackInterface) = handleMap.insert(value)

    /**
     * A handle is an 8-byte Long.
     */
    override fun allocationSize(value: CallbackInterface) = 8UL

    /**
     * Writing goes through lower, so each write adds a map entry that only a later free or drop
     * removes.
     */
    override fun write(value: CallbackInterface, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/**
 * Each callback interface has its own handle map, so their handles are independent.
 */
public object FfiConverterTypeUniffiListener : FfiConverterCallbackInterface<UniffiListener>()
public object FfiConverterTypeUniffiPersistence : FfiConverterCallbackInterface<UniffiPersistence>()
public object FfiConverterTypeUniffiLogSink : FfiConverterCallbackInterface<UniffiLogSink>()
public object FfiConverterOptionalTypeUniffiLogSink : FfiConverterOptional<UniffiLogSink>(FfiConverterTypeUniffiLogSink)

/**
 * A callback that takes one RustBuffer argument and returns nothing. The listener methods and
 * Persistence.remove use this form.
 */
internal interface UniffiCallbackInterfaceRustBufferMethod : Callback {
    fun callback(`uniffiHandle`: Long, `arg`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * load returns a value, so it receives a RustBuffer to fill instead of a bare Pointer.
 */
internal interface UniffiCallbackInterfaceUniffiPersistenceMethod0 : Callback {
    fun callback(`uniffiHandle`: Long, `key`: RustBuffer.ByValue, `uniffiOutReturn`: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceUniffiPersistenceMethod1 : Callback {
    fun callback(`uniffiHandle`: Long, `key`: RustBuffer.ByValue, `value`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * The level, target and message each arrive as a RustBuffer.
 */
internal interface UniffiCallbackInterfaceUniffiLogSinkMethod0 : Callback {
    fun callback(`uniffiHandle`: Long, `level`: RustBuffer.ByValue, `target`: RustBuffer.ByValue, `message`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * The native side reads the vtable in this field order, which lists the methods in order and ends
 * with uniffiFree.
 */
@Structure.FieldOrder("onStateChanged", "onEndpointsChanged", "onEnvelopeUpdated", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniffiListener(
    @JvmField internal var `onStateChanged`: UniffiCallbackInterfaceRustBufferMethod? = null,
    @JvmField internal var `onEndpointsChanged`: UniffiCallbackInterfaceRustBufferMethod? = null,
    @JvmField internal var `onEnvelopeUpdated`: UniffiCallbackInterfaceRustBufferMethod? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * The init_callback_vtable entry point receives this form by value.
     */
    class UniffiByValue(
        `onStateChanged`: UniffiCallbackInterfaceRustBufferMethod? = null,
        `onEndpointsChanged`: UniffiCallbackInterfaceRustBufferMethod? = null,
        `onEnvelopeUpdated`: UniffiCallbackInterfaceRustBufferMethod? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceUniffiListener(`onStateChanged`, `onEndpointsChanged`, `onEnvelopeUpdated`, `uniffiFree`), Structure.ByValue
}

@Structure.FieldOrder("load", "store", "remove", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniffiPersistence(
    @JvmField internal var `load`: UniffiCallbackInterfaceUniffiPersistenceMethod0? = null,
    @JvmField internal var `store`: UniffiCallbackInterfaceUniffiPersistenceMethod1? = null,
    @JvmField internal var `remove`: UniffiCallbackInterfaceRustBufferMethod? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `load`: UniffiCallbackInterfaceUniffiPersistenceMethod0? = null,
        `store`: UniffiCallbackInterfaceUniffiPersistenceMethod1? = null,
        `remove`: UniffiCallbackInterfaceRustBufferMethod? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceUniffiPersistence(`load`, `store`, `remove`, `uniffiFree`), Structure.ByValue
}

@Structure.FieldOrder("log", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniffiLogSink(
    @JvmField internal var `log`: UniffiCallbackInterfaceUniffiLogSinkMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `log`: UniffiCallbackInterfaceUniffiLogSinkMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceUniffiLogSink(`log`, `uniffiFree`), Structure.ByValue
}

// Put the implementation in an object so we don't pollute the top-level namespace
internal object uniffiCallbackInterfaceUniffiListener {
    /**
     * Looks up the listener by its handle, lifts the state and calls the listener; failures from
     * the call go into the call status.
     */
    internal object `onStateChanged` : UniffiCallbackInterfaceRustBufferMethod {
        override fun callback(`uniffiHandle`: Long, `arg`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            // An unknown handle throws here, before uniffiTraitInterfaceCall, so the failure does
            // not go into the status.
            val uniffiObj = FfiConverterTypeUniffiListener.handleMap.get(uniffiHandle)
            // The state's buffer is read as a 4-byte variant number and freed by
            // liftFromRustBuffer.
            val makeCall = { -> uniffiObj.`onStateChanged`(FfiConverterTypeUniffiClientState.lift(`arg`)) }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object `onEndpointsChanged` : UniffiCallbackInterfaceRustBufferMethod {
        override fun callback(`uniffiHandle`: Long, `arg`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniffiListener.handleMap.get(uniffiHandle)
            // The map is lifted inside the call, so a malformed buffer becomes an unexpected-error
            // status instead of escaping to native code.
            val makeCall = { -> uniffiObj.`onEndpointsChanged`(FfiConverterMapStringSequenceTypeUniffiEndpoint.lift(`arg`)) }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object `onEnvelopeUpdated` : UniffiCallbackInterfaceRustBufferMethod {
        override fun callback(`uniffiHandle`: Long, `arg`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniffiListener.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`onEnvelopeUpdated`(FfiConverterTypeUniffiEnvelope.lift(`arg`)) }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    /**
     * Drops the object once the native side releases its handle; an unknown handle throws
     * InternalException.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeUniffiListener.handleMap.remove(handle)
        }
    }

    /**
     * This object holds the table and the callback objects in it for as long as the process runs,
     * so they stay reachable while the native side keeps them.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniffiListener.UniffiByValue(
        `onStateChanged`,
        `onEndpointsChanged`,
        `onEnvelopeUpdated`,
        uniffiFree,
    )

    // Registers the vtable with the native library.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_addressing_ffi_fn_init_callback_vtable_uniffilistener(vtable)
    }
}

internal object uniffiCallbackInterfaceUniffiPersistence {
    /**
     * Lifts the key as a string, which frees its buffer, and writes the result into the out-return
     * struct as an optional byte array.
     */
    internal object `load` : UniffiCallbackInterfaceUniffiPersistenceMethod0 {
        override fun callback(`uniffiHandle`: Long, `key`: RustBuffer.ByValue, `uniffiOutReturn`: RustBuffer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniffiPersistence.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`load`(FfiConverterString.lift(`key`)) }
            // A null result lowers to the single tag byte 0. A stored [1, 2] lowers to the tag 1,
            // the length 2 and the two bytes, 7 bytes in all.
            val writeReturn = { value: kotlin.ByteArray? -> uniffiOutReturn.setValue(FfiConverterOptionalByteArray.lower(value)) }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object `store` : UniffiCallbackInterfaceUniffiPersistenceMethod1 {
        override fun callback(`uniffiHandle`: Long, `key`: RustBuffer.ByValue, `value`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniffiPersistence.handleMap.get(uniffiHandle)
            // Both the key and value buffers are lifted, and freed, before store runs.
            val makeCall = { -> uniffiObj.`store`(FfiConverterString.lift(`key`), FfiConverterByteArray.lift(`value`)) }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object `remove` : UniffiCallbackInterfaceRustBufferMethod {
        override fun callback(`uniffiHandle`: Long, `arg`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniffiPersistence.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`remove`(FfiConverterString.lift(`arg`)) }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeUniffiPersistence.handleMap.remove(handle)
        }
    }

    /**
     * The entries follow the persistence vtable's FieldOrder: load, store, remove, uniffiFree.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniffiPersistence.UniffiByValue(
        `load`,
        `store`,
        `remove`,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_addressing_ffi_fn_init_callback_vtable_uniffipersistence(vtable)
    }
}

internal object uniffiCallbackInterfaceUniffiLogSink {
    internal object `log` : UniffiCallbackInterfaceUniffiLogSinkMethod0 {
        /**
         * Lifts the level, target and message in order inside the call, and each lift frees its
         * buffer.
         */
        override fun callback(`uniffiHandle`: Long, `level`: RustBuffer.ByValue, `target`: RustBuffer.ByValue, `message`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniffiLogSink.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`log`(
                    FfiConverterTypeUniffiLogLevel.lift(`level`),
                    FfiConverterString.lift(`target`),
                    FfiConverterString.lift(`message`),
                )
            }
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeUniffiLogSink.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceUniffiLogSink.UniffiByValue(
        `log`,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_addressing_ffi_fn_init_callback_vtable_uniffilogsink(vtable)
    }
}
