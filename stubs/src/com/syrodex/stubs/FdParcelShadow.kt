// Stand-in for the binder's descriptor passing in a Parcel under Robolectric (whose Parcel stores the
// raw fd number, which needs java.io opened to reflection). A descriptor written here is reopened
// through FifoPipeShadow and read back on the other side as that second descriptor. Pair with
// FifoPipeShadow.
package com.syrodex.stubs

import android.os.Parcel
import java.io.FileDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcel

@Implements(Parcel::class)
class FdParcelShadow : ShadowParcel() {
    companion object {
        private val inTransit = ConcurrentHashMap<Int, FileDescriptor>()
        private val ids = AtomicInteger()

        private fun parcelOp(name: String, vararg args: Any): Int {
            val types = args.map { if (it is Long) Long::class.javaPrimitiveType!! else Int::class.javaPrimitiveType!! }
            val m = ShadowParcel::class.java.getDeclaredMethod(name, *types.toTypedArray()).apply { isAccessible = true }
            return m.invoke(null, *args) as Int
        }

        // Unit, not the parent's long: the same JVM signature would clash with its static.
        @JvmStatic
        @Implementation
        fun nativeWriteFileDescriptor(ptr: Long, fd: FileDescriptor) {
            val id = ids.incrementAndGet()
            inTransit[id] = FifoPipeShadow.reopen(fd) ?: throw IllegalArgumentException("not a pipe end")
            parcelOp("nativeWriteInt", ptr, id)
        }

        @JvmStatic
        @Implementation
        fun nativeReadFileDescriptor(ptr: Long): Any? = inTransit.remove(parcelOp("nativeReadInt", ptr))
    }
}
