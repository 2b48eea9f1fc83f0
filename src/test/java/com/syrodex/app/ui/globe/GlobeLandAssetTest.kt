/*
 * Checks that the globe asset shipped with the app loads through GlobeAsset and decodes through
 * GlobeCore, that its points lie on the unit sphere, and that one changed byte makes header
 * decoding throw.
 */
package com.syrodex.app.ui.globe

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shipped globe-land.bin, read the way the VPN screen reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlobeLandAssetTest {
    @Test
    fun theShippedGlobeRoundTripsThroughTheLoader() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val data = GlobeAsset.load(ctx)
        assertNotNull(data)
        // Reads the same asset as raw bytes, so the loader's result can be compared with a direct
        // decode.
        val bytes = ctx.assets.open(GlobeAsset.FILE).use { it.readBytes() }
        val decoded = GlobeCore.decodeGlobe(bytes)
        assertEquals(data!!.totalPoints, decoded.totalPoints)
        val xyz = GlobeCore.decodeLevel(decoded, 0)
        // Level 0 is flat x, y, z triples; each triple must have a squared length within 1e-3 of
        // 1.
        for (i in xyz.indices step 3) {
            assertTrue(abs(xyz[i] * xyz[i] + xyz[i + 1] * xyz[i + 1] + xyz[i + 2] * xyz[i + 2] - 1f) < 1e-3f)
        }
        // toByte wraps on overflow, for example 127 becomes -128, so the last byte always changes.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        try {
            GlobeCore.decodeHeader(bytes)
            fail("a changed byte must fail the CRC")
        } catch (_: GlobeFormatException) {
        }
    }
}
