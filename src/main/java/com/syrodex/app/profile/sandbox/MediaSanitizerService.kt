/*
 * Runs sanitizing jobs for this app over Binder. A TX_RUN transaction carries two file
 * descriptors: the request is read from the first and the encoded response is written to the
 * second. The work runs on a worker thread, so onTransact returns at once. The busy flag allows
 * one job at a time, and overlapping calls get a status 2 answer instead of queuing. TX_DIE and
 * unbinding both kill the process.
 */
package com.syrodex.app.profile.sandbox

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.BufferedInputStream
import java.util.concurrent.atomic.AtomicBoolean

class MediaSanitizerService : Service() {

    /**
     * Set by compareAndSet when a job is accepted and cleared in that job's finally block.
     */
    private val busy = AtomicBoolean(false)

    private val binder = object : Binder() {
        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int,
        ): Boolean {
            if (code != TX_RUN && code != TX_DIE) {
                return super.onTransact(code, data, reply, flags)
            }
            // Only callers from this app may drive the sanitizer.
            if (Binder.getCallingUid() != applicationInfo.uid) return false
            // Throws SecurityException if the parcel was not written with this interface token.
            data.enforceInterface(DESCRIPTOR)
            if (code == TX_DIE) {
                Process.killProcess(Process.myPid())
                return true
            }

            var input: ParcelFileDescriptor? = null
            var output: ParcelFileDescriptor? = null
            // Each read is guarded on its own, so a missing descriptor becomes null rather than an
            // exception. If either descriptor is absent, both are closed and the call still
            // reports success.
            runCatching { input = data.readFileDescriptor() }
            runCatching { output = data.readFileDescriptor() }
            val pin = input
            val pout = output
            if (pin == null || pout == null) {
                closeQuietly(pin)
                closeQuietly(pout)
                return true
            }
            // A second job while one is running gets a status 2 response from a short-lived
            // thread, and its input is closed unread.
            if (!busy.compareAndSet(false, true)) {
                Thread({
                    answer(
                        pin,
                        pout,
                        SanitizerWire.Response(2, 0, 0, null),
                    )
                }, "syrodex-sanitizer-busy")
                    .start()
                return true
            }
            Thread({
                // A request that cannot be read or parsed becomes a status 1 response instead of
                // an exception.
                val request = runCatching {
                    SanitizerWire.readRequest(
                        BufferedInputStream(
                            ParcelFileDescriptor.AutoCloseInputStream(pin),
                            65536,
                        ),
                    )
                }.getOrNull()
                try {
                    write(
                        pout,
                        if (request == null) {
                            SanitizerWire.Response(1, 0, 0, null)
                        } else {
                            ImageSanitizer.handle(request, AndroidImageCodec())
                        },
                    )
                } finally {
                    // This runs even if handle throws, so a failed job never blocks later ones.
                    busy.set(false)
                }
            }, "syrodex-sanitizer").start()
            return true
        }
    }

    private fun answer(
        input: ParcelFileDescriptor,
        output: ParcelFileDescriptor,
        r: SanitizerWire.Response,
    ) {
        closeQuietly(input)
        write(output, r)
    }

    /**
     * Closing the stream also closes the descriptor, which gives the reader end of stream. If
     * encoding or writing fails, the descriptor is closed directly.
     */
    private fun write(output: ParcelFileDescriptor, r: SanitizerWire.Response) {
        runCatching {
            ParcelFileDescriptor.AutoCloseOutputStream(output).use {
                it.write(SanitizerWire.encodeResponse(r))
                it.flush()
            }
        }.onFailure { closeQuietly(output) }
    }

    private fun closeQuietly(p: ParcelFileDescriptor?) {
        runCatching { p?.close() }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        // The process dies once the last client unbinds, so nothing decoded is kept between
        // bindings.
        Process.killProcess(Process.myPid())
        return false
    }

    companion object {
        const val DESCRIPTOR = "com.syrodex.app.profile.sandbox.IMediaSanitizer"
        /**
         * TX_RUN starts a job and TX_DIE, the next code, kills the process.
         */
        const val TX_RUN = Binder.FIRST_CALL_TRANSACTION
        const val TX_DIE = Binder.FIRST_CALL_TRANSACTION + 1
    }
}
