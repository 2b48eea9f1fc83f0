package com.syrodex.app.profile.sandbox

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The trusted [SanitizerConnector] that binds [MediaSanitizerService]. The bytes travel over a pair of
 * pipes in both directions; only the pipe descriptors cross the binder. Bind, wait and transact failures
 * release the binding/pipes and return null; on a timeout the service is told to abandon the work and
 * the session is closed.
 */
class BinderSanitizer(context: Context) : SanitizerConnector {
    /**
     * The binding is tied to the application context rather than the caller's.
     */
    private val app = context.applicationContext

    override fun open(timeoutMs: Long): SanitizerSession? {
        val latch = CountDownLatch(1)
        val ref = AtomicReference<IBinder?>(null)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                ref.set(service); latch.countDown()
            }
            // A disconnect does not release the latch, so open keeps waiting for a reconnect or
            // the timeout.
            override fun onServiceDisconnected(name: ComponentName?) { ref.set(null) }
            override fun onBindingDied(name: ComponentName?) { ref.set(null); latch.countDown() }
            // A null binding releases the latch with ref still null, so open unbinds and returns
            // null.
            override fun onNullBinding(name: ComponentName?) { latch.countDown() }
        }
        val intent = Intent(app, MediaSanitizerService::class.java)
        val bound = try { app.bindService(intent, conn, Context.BIND_AUTO_CREATE) } catch (_: Throwable) { false }
        // The connection is unbound even when bindService returns false, as Android requires.
        if (!bound) { try { app.unbindService(conn) } catch (_: Throwable) {} ; return null }
        val binder = try {
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) ref.get() else null
        } catch (_: InterruptedException) { null }
        if (binder == null) { try { app.unbindService(conn) } catch (_: Throwable) {} ; return null }
        return Session(binder, conn)
    }

    private fun quiet(p: ParcelFileDescriptor?) { if (p != null) try { p.close() } catch (_: Throwable) {} }

    /** A bound sanitizer; each [exchange] uses a fresh pair of pipes. */
    private inner class Session(private val binder: IBinder, private val conn: ServiceConnection) : SanitizerSession {
        @Volatile private var closed = false

        @Throws(IOException::class)
        override fun exchange(request: ByteArray, maxResponse: Int, timeoutMs: Long): ByteArray? {
            val reqPipe = ParcelFileDescriptor.createPipe() // [0] read to service, [1] write by us
            val resPipe = ParcelFileDescriptor.createPipe() // [0] read by us, [1] write to service
            val resRead = AtomicReference<ByteArray?>(null)
            val latch = CountDownLatch(1)
            // Closing our ends on binder death unblocks the reader and writer, so exchange returns
            // before the full timeout.
            val dyingR = IBinder.DeathRecipient { quiet(resPipe[0]); quiet(reqPipe[1]); latch.countDown() }
            try {
                binder.linkToDeath(dyingR, 0)
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken("com.syrodex.app.profile.sandbox.IMediaSanitizer")
                    data.writeFileDescriptor(reqPipe[0].fileDescriptor)
                    data.writeFileDescriptor(resPipe[1].fileDescriptor)
                    // One-way: transact returns at once, and the only result is what arrives on
                    // resPipe. Code 2 is sent by kill.
                    binder.transact(1, data, null, IBinder.FLAG_ONEWAY)
                } finally { data.recycle() }
                // Our process must drop its copy of the response write end, or the reader never
                // sees EOF.
                quiet(reqPipe[0]); quiet(resPipe[1]) // the service's ends have been handed over: release ours

                // writer: stream the request, then signal EOF so the service's reader stops
                Thread({
                    // Writing on a separate thread stops a service that never reads from blocking
                    // exchange on a full pipe.
                    try { ParcelFileDescriptor.AutoCloseOutputStream(reqPipe[1]).use { it.write(request) } }
                    catch (_: Throwable) { quiet(reqPipe[1]) }
                }, "syrodex-sanitizer-w").start()

                // reader: a response larger than maxResponse is discarded so a malicious service can't OOM us.
                // A failed, empty or oversized read releases the latch without storing a value.
                Thread({
                    try {
                        ParcelFileDescriptor.AutoCloseInputStream(resPipe[0]).use { ins ->
                            val baos = ByteArrayOutputStream()
                            val buf = ByteArray(65536); var total = 0
                            var n: Int
                            while (ins.read(buf).also { n = it } >= 0) {
                                total += n
                                // Example: with maxResponse 8 MiB, the read that pushes total past
                                // 8,388,608 discards everything and stops.
                                if (total > maxResponse) { baos.reset(); break }
                                baos.write(buf, 0, n)
                            }
                            // An empty response stores nothing, so exchange returns null.
                            if (total in 1..maxResponse) resRead.set(baos.toByteArray())
                        }
                    } catch (_: Throwable) {
                        // leave resRead null; still release the await below
                    } finally { latch.countDown() }
                }, "syrodex-sanitizer-r").start()

                // An interrupt here is caught below and also ends in kill.
                if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                    // timed out: tell the service to abandon the work and drop the binding
                    kill(); return null
                }
                return resRead.get() // null unless the response was non-empty and fit maxResponse
            } catch (_: Throwable) {
                kill()
                return null
            } finally {
                try { binder.unlinkToDeath(dyingR, 0) } catch (_: Throwable) {}
                // Descriptors already closed are closed again; quiet swallows the error.
                quiet(reqPipe[0]); quiet(reqPipe[1]); quiet(resPipe[0]); quiet(resPipe[1])
            }
        }

        private fun kill() {
            val d = Parcel.obtain()
            try { d.writeInterfaceToken("com.syrodex.app.profile.sandbox.IMediaSanitizer"); binder.transact(2, d, null, IBinder.FLAG_ONEWAY) }
            catch (_: Throwable) {} finally { d.recycle() }
            close()
        }

        /**
         * The closed flag makes close idempotent, since both kill and the caller may call it.
         */
        override fun close() { if (!closed) { closed = true; try { app.unbindService(conn) } catch (_: Throwable) {} } }
    }
}
