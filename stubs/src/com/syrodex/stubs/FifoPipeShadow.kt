// Stand-in for the kernel pipe behind ParcelFileDescriptor.createPipe() under Robolectric, which backs
// a "pipe" with a plain temp file (a reader sees EOF before anything is written). This shadow makes a
// named FIFO (mkfifo) instead, so reads block and EOF comes when the write ends close, as with a pipe.
// With FdParcelShadow, a FIFO end written into a Parcel arrives as a second descriptor of that FIFO
// (reopened by path), the way the binder hands a duplicated descriptor to the receiving side.
// Use both: @Config(shadows = [FifoPipeShadow::class, FdParcelShadow::class]).
package com.syrodex.stubs

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class FifoPipeShadow : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var real: ParcelFileDescriptor

    /** The descriptor this object was built on, when it came out of a Parcel. */
    private fun received(): RandomAccessFile? {
        val f = ParcelFileDescriptor::class.java.getDeclaredField("mFd").apply { isAccessible = true }
        val fd = f.get(real) as? FileDescriptor ?: return null
        return delivered[fd]
    }

    @Implementation
    override fun getFileDescriptor(): FileDescriptor = received()?.fd ?: super.getFileDescriptor()

    // A FIFO end is closed here: the framework's own close reaches java.io internals that the JVM
    // keeps closed to reflection.
    private var closedEnd = false

    @Implementation
    override fun close() {
        if (closedEnd) return
        val raf = received()
            ?: (ShadowParcelFileDescriptor::class.java.getDeclaredField("file").apply { isAccessible = true }
                .get(this) as? RandomAccessFile)?.takeIf { ends.containsKey(it.fd) }
            ?: return super.close()
        closedEnd = true
        ends.remove(raf.fd); delivered.remove(raf.fd)
        raf.close()
        // Tells the framework's leak guard the descriptor was closed.
        val guard = ParcelFileDescriptor::class.java.getDeclaredField("mGuard").apply { isAccessible = true }.get(real)
        guard?.javaClass?.getMethod("close")?.invoke(guard)
    }

    companion object {
        private class End(val path: File, val mode: String)

        private val ends = ConcurrentHashMap<FileDescriptor, End>()
        private val delivered = ConcurrentHashMap<FileDescriptor, RandomAccessFile>()

        /** A second descriptor of the FIFO end [fd] (null when [fd] is no FIFO end). */
        fun reopen(fd: FileDescriptor): FileDescriptor? {
            val end = ends[fd] ?: return null
            val raf = RandomAccessFile(end.path, end.mode)
            delivered[raf.fd] = raf
            return raf.fd
        }

        // Declared as Any: a ParcelFileDescriptor[] return would clash with the parent shadow's
        // static of the same JVM signature. Robolectric matches by name and parameters.
        @JvmStatic
        @Implementation
        fun createPipe(): Any {
            val fifo = File(System.getProperty("java.io.tmpdir"), "syrodex-fifo-" + UUID.randomUUID())
            check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
            fifo.deleteOnExit()
            // The write end opens read-write, which does not block on a FIFO; the read end then finds
            // a writer and opens at once. EOF reaches a reader when every write end is closed.
            val w = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
            val r = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
            ends[w.fileDescriptor] = End(fifo, "rw")
            ends[r.fileDescriptor] = End(fifo, "r")
            return arrayOf(r, w)
        }
    }
}
