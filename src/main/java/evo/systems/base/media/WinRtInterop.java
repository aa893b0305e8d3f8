/*
 * Calls Windows Runtime objects from Java through JNA, with combase and shcore loaded once when
 * the class initializes. activationFactory obtains a class factory from a runtime class name, and
 * invoke reads an object's vtable to call a method by slot index with the object as its first
 * argument. The typed getters append an output reference, turn negative HRESULTs into
 * WinRtException and return the value. awaitObject and awaitCompletion poll an operation's
 * IAsyncInfo until it ends, and readStream copies a random-access stream into a byte array. A
 * thread calls initializeThread before any WinRT use, and pointers from activationFactory,
 * getObject, vectorAt and awaitObject are owned by the caller and returned with release.
 */
package evo.systems.base.media;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * The narrow Windows Runtime COM invocation layer.
 *
 * <p>WinRT calls are COM calls; this class invokes them as stdcall function pointers at
 * fixed vtable offsets.
 */
final class WinRtInterop {

    private static final String COMBASE_LIBRARY = "combase";
    private static final String SHCORE_LIBRARY = "shcore";

    private static final int RO_INIT_MULTITHREADED = 1;
    /**
     * These hex literals exceed Integer.MAX_VALUE, so Java stores them as negative ints, which is
     * why failure is tested simply as hresult < 0.
     */
    private static final int RPC_E_CHANGED_MODE = 0x80010106;
    private static final int E_ABORT = 0x80004004;
    private static final int E_TIMEOUT = 0x800705B4;
    private static final int S_OK = 0;

    /** IUnknown. */
    private static final int QUERY_INTERFACE = 0;
    /**
     * IUnknown lays out QueryInterface, AddRef and Release in slots 0 to 2.
     */
    private static final int RELEASE = 2;

    /** IAsyncInfo, reached via QueryInterface from every operation result. */
    private static final int ASYNC_INFO_STATUS = 7;
    /**
     * WinRT interfaces inherit IInspectable, so their own methods start after six inherited slots:
     * Status is 7, ErrorCode 8 and Cancel 9.
     */
    private static final int ASYNC_INFO_ERROR_CODE = 8;
    private static final int ASYNC_INFO_CANCEL = 9;

    /** IAsyncOperation&lt;T&gt;. */
    private static final int ASYNC_OPERATION_GET_RESULTS = 8;

    /** IVectorView&lt;T&gt;. */
    private static final int VECTOR_VIEW_GET_AT = 6;
    /**
     * GetAt and Size are the first two IVectorView methods after the six inherited slots.
     */
    private static final int VECTOR_VIEW_SIZE = 7;

    /** IStream. */
    private static final int STREAM_READ = 3;

    /** AsyncStatus values. */
    private static final int ASYNC_STARTED = 0;
    private static final int ASYNC_COMPLETED = 1;
    /**
     * Status 2, canceled, has no constant here; awaitCompletion reports it and any other
     * unexpected value as E_ABORT.
     */
    private static final int ASYNC_ERROR = 3;

    /** Completion poll interval. */
    private static final long ASYNC_POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(5);

    /** Size of each IStream::Read request. */
    private static final int STREAM_CHUNK_BYTES = 64 * 1024;

    private static final Guid.GUID IID_ASYNC_INFO = new Guid.GUID("{00000036-0000-0000-C000-000000000046}");
    private static final Guid.GUID IID_STREAM = new Guid.GUID("{0000000C-0000-0000-C000-000000000046}");

    /**
     * Loading runs once during class initialization, so on a system lacking these libraries the
     * first use of this class fails with an error.
     */
    private static final Combase COMBASE = Native.load(COMBASE_LIBRARY, Combase.class);
    private static final Shcore SHCORE = Native.load(SHCORE_LIBRARY, Shcore.class);

    private WinRtInterop() {
        // static bridge only
    }

    /**
     * Initializes the calling thread's multithreaded WinRT apartment.
     *
     * <p>A thread already initialized in another apartment mode ({@code RPC_E_CHANGED_MODE})
     * is accepted; any other failure throws.
     */
    static void initializeThread() {
        int hresult = COMBASE.RoInitialize(RO_INIT_MULTITHREADED);
        if (hresult < 0 && hresult != RPC_E_CHANGED_MODE) {
            throw new WinRtException(OPERATION_INITIALIZE, hresult);
        }
    }

    /**
     * Thrown for any HRESULT failure, carrying the operation name and the HRESULT in hex.
     */
    static final class WinRtException extends RuntimeException {
        WinRtException(String operation, int hresult) {
            // With E_TIMEOUT and "IVectorView.Size", this renders as "IVectorView.Size failed
            // hresult=0x800705B4"; %08X prints a negative int as its unsigned bit pattern.
            super(String.format(Locale.ROOT, HRESULT_FORMAT, operation, hresult));
        }
    }

    private static final String HRESULT_FORMAT = "%s failed hresult=0x%08X";
    private static final String OPERATION_QUERY_INTERFACE = "QueryInterface";
    /**
     * The trailing space separates the runtime class name that activationFactory appends.
     */
    private static final String OPERATION_ACTIVATION = "RoGetActivationFactory ";
    private static final String OPERATION_CREATE_STRING = "WindowsCreateString";
    private static final String OPERATION_INITIALIZE = "RoInitialize";
    private static final String OPERATION_STREAM = "CreateStreamOverRandomAccessStream";
    private static final String OPERATION_STREAM_READ = "IStream.Read";
    private static final String OPERATION_VECTOR_SIZE = "IVectorView.Size";
    private static final String OPERATION_VECTOR_GET_AT = "IVectorView.GetAt";

    /**
     * Activates a WinRT class factory.
     */
    static Pointer activationFactory(String runtimeClass, Guid.GUID interfaceId) {
        PointerByReference hstring = new PointerByReference();
        // The length is Java's UTF-16 unit count, which is what WindowsCreateString expects; if
        // creation fails, check throws before the try, so no string is deleted.
        check(COMBASE.WindowsCreateString(new WString(runtimeClass), runtimeClass.length(), hstring),
                OPERATION_CREATE_STRING);
        try {
            PointerByReference factory = new PointerByReference();
            check(COMBASE.RoGetActivationFactory(hstring.getValue(), interfaceId, factory),
                    OPERATION_ACTIVATION + runtimeClass);
            return factory.getValue();
        } finally {
            // The HSTRING is deleted whether activation succeeds or throws, while the returned
            // factory belongs to the caller.
            COMBASE.WindowsDeleteString(hstring.getValue());
        }
    }

    /**
     * Calls a COM method at a vtable offset and returns its HRESULT.
     *
     * <p>Callers own argument order and output-pointer types.
     */
    static int invoke(Pointer object, int vtableIndex, Object... arguments) {
        // A COM object begins with a pointer to its vtable, so the method address sits at
        // vtableIndex times the pointer size; on 64-bit, slot 7 is at byte 56.
        Pointer vtable = object.getPointer(0);
        Pointer method = vtable.getPointer((long) vtableIndex * Native.POINTER_SIZE);
        // ALT_CONVENTION selects stdcall, the COM calling convention on 32-bit Windows.
        Function function = Function.getFunction(method, Function.ALT_CONVENTION);
        Object[] invocation = new Object[arguments.length + 1];
        // COM methods take the interface pointer as a hidden first argument, so the object is
        // placed before the caller's arguments.
        invocation[0] = object;
        System.arraycopy(arguments, 0, invocation, 1, arguments.length);
        return function.invokeInt(invocation);
    }

    /**
     * Calls a COM method and requires success.
     */
    static void call(Pointer object, int vtableIndex, String operation, Object... arguments) {
        check(invoke(object, vtableIndex, arguments), operation);
    }

    /**
     * Calls a COM getter that returns a newly owned interface pointer.
     */
    static Pointer getObject(Pointer object, int vtableIndex, String operation, Object... arguments) {
        PointerByReference out = new PointerByReference();
        // The out reference goes last because COM getters return their value through a trailing
        // pointer parameter.
        check(invoke(object, vtableIndex, append(arguments, out)), operation);
        return out.getValue();
    }

    /**
     * Reads an HSTRING getter into Java's UTF-16 representation.
     */
    static String getString(Pointer object, int vtableIndex, String operation) {
        PointerByReference out = new PointerByReference();
        check(invoke(object, vtableIndex, (Object) out), operation);
        Pointer hstring = out.getValue();
        // A null HSTRING is WinRT's empty string, so it maps to "" and needs no delete.
        if (hstring == null) {
            return "";
        }
        try {
            IntByReference length = new IntByReference();
            Pointer buffer = COMBASE.WindowsGetStringRawBuffer(hstring, length);
            if (buffer == null || length.getValue() <= 0) {
                return "";
            }
            // The raw buffer holds UTF-16 units, and the length counts units rather than bytes.
            return new String(buffer.getCharArray(0, length.getValue()));
        } finally {
            // The getter hands back an owned HSTRING, so it is deleted once copied.
            COMBASE.WindowsDeleteString(hstring);
        }
    }

    static int getInt(Pointer object, int vtableIndex, String operation) {
        IntByReference out = new IntByReference();
        check(invoke(object, vtableIndex, out), operation);
        return out.getValue();
    }

    static long getLong(Pointer object, int vtableIndex, String operation) {
        LongByReference out = new LongByReference();
        check(invoke(object, vtableIndex, out), operation);
        return out.getValue();
    }

    static boolean getBoolean(Pointer object, int vtableIndex, String operation) {
        ByteByReference out = new ByteByReference();
        check(invoke(object, vtableIndex, out), operation);
        // A WinRT boolean is one byte, so it is read through a byte reference and any non-zero
        // value counts as true.
        return out.getValue() != 0;
    }

    /** IVectorView&lt;T&gt;::Size. */
    static int vectorSize(Pointer vectorView) {
        return getInt(vectorView, VECTOR_VIEW_SIZE, OPERATION_VECTOR_SIZE);
    }

    /** IVectorView&lt;T&gt;::GetAt. */
    static Pointer vectorAt(Pointer vectorView, int index) {
        return getObject(vectorView, VECTOR_VIEW_GET_AT, OPERATION_VECTOR_GET_AT, index);
    }

    /**
     * Waits for an IAsyncOperation&lt;T&gt; and returns its result.
     *
     * @throws WinRtException with {@code E_TIMEOUT} when the deadline expires
     */
    static Pointer awaitObject(Pointer asyncOperation, long timeoutMillis, String operation) {
        awaitCompletion(asyncOperation, timeoutMillis, operation);
        return getObject(asyncOperation, ASYNC_OPERATION_GET_RESULTS, operation);
    }

    /**
     * Waits for an operation without reading a result.
     */
    static void awaitCompletion(Pointer asyncOperation, long timeoutMillis, String operation) {
        PointerByReference info = new PointerByReference();
        // Status, ErrorCode and Cancel live on IAsyncInfo rather than the operation, so a second
        // interface pointer is obtained here and released in the finally.
        check(invoke(asyncOperation, QUERY_INTERFACE, IID_ASYNC_INFO, info), OPERATION_QUERY_INTERFACE);
        Pointer asyncInfo = info.getValue();
        try {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            // Reading the status before the loop lets an already finished operation return without
            // sleeping.
            int status = getInt(asyncInfo, ASYNC_INFO_STATUS, operation);
            while (status == ASYNC_STARTED) {
                // Comparing the difference rather than the raw values stays correct if nanoTime
                // wraps around.
                if (System.nanoTime() - deadline >= 0) {
                    // The HRESULT of Cancel is ignored, and the timeout is reported either way.
                    invoke(asyncInfo, ASYNC_INFO_CANCEL);
                    throw new WinRtException(operation, E_TIMEOUT);
                }
                // Polls every 5 ms, so a 1000 ms timeout allows about 200 status reads.
                LockSupport.parkNanos(ASYNC_POLL_NANOS);
                status = getInt(asyncInfo, ASYNC_INFO_STATUS, operation);
            }
            if (status == ASYNC_COMPLETED) {
                return;
            }
            if (status == ASYNC_ERROR) {
                throw new WinRtException(operation, getInt(asyncInfo, ASYNC_INFO_ERROR_CODE, operation));
            }
            throw new WinRtException(operation, E_ABORT);
        } finally {
            release(asyncInfo);
        }
    }

    /**
     * Reads an IRandomAccessStream through a COM byte stream using only IStream::Read.
     */
    static byte[] readStream(Pointer randomAccessStream, int maximumBytes) {
        PointerByReference stream = new PointerByReference();
        // The WinRT stream is wrapped as a classic IStream so it can be read with a plain
        // synchronous Read.
        check(SHCORE.CreateStreamOverRandomAccessStream(randomAccessStream, IID_STREAM, stream), OPERATION_STREAM);
        Pointer iStream = stream.getValue();
        try {
            Memory chunk = new Memory(STREAM_CHUNK_BYTES);
            IntByReference bytesRead = new IntByReference();
            ByteArrayOutputStream output = new ByteArrayOutputStream(STREAM_CHUNK_BYTES);
            while (output.size() < maximumBytes) {
                // Each request asks for a full 64 KiB even when less budget remains, and the clamp
                // below drops the surplus.
                int hresult = invoke(iStream, STREAM_READ, chunk, STREAM_CHUNK_BYTES, bytesRead);
                check(hresult, OPERATION_STREAM_READ);
                // With maximumBytes 100,000, the first read keeps 65,536 and the second keeps
                // min(65,536, 34,464) = 34,464, after which the loop ends at the limit.
                int count = Math.min(bytesRead.getValue(), maximumBytes - output.size());
                // Zero bytes means the stream is exhausted.
                if (count <= 0) {
                    break;
                }
                output.write(chunk.getByteArray(0, count), 0, count);
                // A success code other than S_OK means the stream has no more data.
                if (hresult != S_OK) {
                    break;
                }
            }
            return output.toByteArray();
        } finally {
            // Only the IStream wrapper is released, and the random-access stream passed in stays
            // with the caller.
            release(iStream);
        }
    }

    static void release(Pointer object) {
        if (object != null) {
            // Null is skipped so cleanup code can pass a pointer that was never obtained.
            invoke(object, RELEASE);
        }
    }

    private static void check(int hresult, String operation) {
        // Only negative HRESULTs fail, so positive success codes such as S_FALSE pass.
        if (hresult < 0) {
            throw new WinRtException(operation, hresult);
        }
    }

    private static Object[] append(Object[] source, Object extra) {
        Object[] result = new Object[source.length + 1];
        System.arraycopy(source, 0, result, 0, source.length);
        result[source.length] = extra;
        return result;
    }

    private interface Combase extends Library {
        int RoInitialize(int initializeType);
        int RoGetActivationFactory(Pointer activatableClassId, Guid.GUID iid, PointerByReference factory);
        int WindowsCreateString(WString sourceString, int length, PointerByReference string);
        int WindowsDeleteString(Pointer string);
        Pointer WindowsGetStringRawBuffer(Pointer string, IntByReference length);
    }

    private interface Shcore extends Library {
        int CreateStreamOverRandomAccessStream(Pointer randomAccessStream, Guid.GUID iid, PointerByReference stream);
    }
}
