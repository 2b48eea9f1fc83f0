/*
 * Runs UpdateChecker against a local HTTPS StubServer started once for the class. startServer
 * points the JVM trust store and UpdateChecker.origin at that server, and stopServer restores
 * them. One test wraps the real HTTP client to alter the update manifest, then checks that
 * download ends in error, keeps no file and leaves nothing to install. The other unpublishes the
 * update for one check.
 */
package com.syrodex.app.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.vpn.HttpResult
import com.syrodex.app.vpn.UrlConnectionHttp
import com.syrodex.app.vpn.VpnHttp
import com.syrodex.stubs.StubServer
import com.syrodex.stubs.nextRelease
import com.syrodex.stubs.updatePublished
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Check, download and install against the stand-in update origin (HTTPS, self-signed localhost). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun wrongSha256OrSizeIsRefused() = runBlocking {
        // Two changes to the manifest: a wrong digest of 64 hex zeros, and a size one byte too
        // large.
        for (tamper in listOf<(JSONObject) -> Unit>(
            { it.put("sha256", "0".repeat(64)) },
            { it.put("size", it.getLong("size") + 1) },
        )) {
            val real = UrlConnectionHttp()
            // Forwards each request to the real client, then edits the parsed JSON of the response
            // in place, so the checker sees the changed manifest.
            val http = object : VpnHttp {
                override suspend fun request(method: String, url: String, body: JSONObject?, timeoutMs: Int): HttpResult =
                    real.request(method, url, body, timeoutMs).also { r -> r.json?.let(tamper) }
            }
            val checker = UpdateChecker(
                AndroidUpdatePlatform(app), http, server.httpsUrl, {},
                CoroutineScope(SupervisorJob() + Dispatchers.Default), HttpsApkDownloader(),
            )
            // The changed fields only matter once the file is downloaded, so the check still
            // reports an update.
            assertEquals("available", checker.check().state)
            checker.download()
            assertEquals("error", checker.status.value.state)
            assertEquals(UpdateMessages.CORRUPT, checker.status.value.message)
            // The rejected download leaves no APK under files/updates, named after the release's
            // versionCode.
            assertFalse(File(app.filesDir, "updates/Syrodex-${nextRelease.versionCode}.apk").exists())
            checker.install()
            // With nothing valid downloaded, install starts no activity.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun notPublished() = runBlocking {
        // The server is shared by the whole class, so the flag is put back in finally even if an
        // assertion fails.
        server.updatePublished = false
        try {
            // The default constructor uses UpdateChecker.origin, which startServer set to the stub
            // server.
            val status = UpdateChecker(app).check()
            assertEquals("error", status.state)
            assertEquals(UpdateMessages.NOT_PUBLISHED, status.message)
        } finally {
            server.updatePublished = true
        }
    }

    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer().start()
            // The app's default trust (ServerTrust.DEFAULT) reads the JVM trust store on first use.
            val store = server.trustStoreFile(File.createTempFile("update-trust", ".jks"))
            System.setProperty("javax.net.ssl.trustStore", store.path)
            // The password must match the one trustStoreFile used to write the store.
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            UpdateChecker.origin = server.httpsUrl
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
            // The origin and the trust properties are process-wide, so they are reset for the
            // classes that run next.
            UpdateChecker.origin = UpdateChecker.DEFAULT_ORIGIN
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
