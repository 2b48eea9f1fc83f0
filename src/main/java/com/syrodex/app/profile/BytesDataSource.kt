/*
 * Serves an in-memory byte array to platform media readers through positional reads.
 */
package com.syrodex.app.profile

import android.media.MediaDataSource

// BytesDataSource exposes a ByteArray as a MediaDataSource.
class BytesDataSource(private val data: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) return -1
        // Clamps to the bytes left: size 10 at position 95 of 100 copies 5.
        val n = minOf(size.toLong(), data.size - position).toInt()
        System.arraycopy(data, position.toInt(), buffer, offset, n)
        return n
    }
    override fun getSize(): Long = data.size.toLong()
    override fun close() {}
}
