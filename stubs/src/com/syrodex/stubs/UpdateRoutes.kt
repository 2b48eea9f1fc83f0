/* Part of the stand-in server (StubServer.kt): the update origin (/download/android.json and the APK). Not part of the app. */
package com.syrodex.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** A published release: its version name, versionCode and the APK's bytes. */
class UpdateRelease(val version: String, val versionCode: Int, val apk: ByteArray) {
    val fileName: String get() = "syrodex-$versionCode.apk"
    val sha256: String get() = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
}

/**
 * A real package file of this app with the manifest's versionCode + 1, packaged by aapt (as the pom
 * does: src/main/res, framework-res, the attributes that framework does not know left out), unsigned.
 * Built once, on the first request; run from the project directory.
 */
val nextRelease: UpdateRelease by lazy {
    val manifest = File("src/main/AndroidManifest.xml").readText()
    val code = Regex("""android:versionCode="(\d+)"""").find(manifest)!!.groupValues[1].toInt() + 1
    val name = Regex("""android:versionName="([^"]+)"""").find(manifest)!!.groupValues[1] + "-$code"
    val dir = Files.createTempDirectory("syrodex-update").toFile()
    val m = File(dir, "AndroidManifest.xml")
    m.writeText(
        manifest.replace(Regex("""\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*""""), "")
            .replace(Regex("""android:versionCode="\d+""""), """android:versionCode="$code"""")
            .replace(Regex("""android:versionName="[^"]+""""), """android:versionName="$name""""),
    )
    val apk = File(dir, "out.apk")
    val proc = ProcessBuilder(
        "aapt", "package", "-f", "-M", m.path, "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
    ).redirectErrorStream(true).start()
    val log = proc.inputStream.bufferedReader().readText()
    check(proc.waitFor() == 0) { "aapt failed: $log" }
    UpdateRelease(name, code, apk.readBytes()).also { dir.deleteRecursively() }
}

private val withdrawn = ConcurrentHashMap.newKeySet<StubServer>()

/** Whether this server's update origin publishes [nextRelease] (the default) or answers 404. */
var StubServer.updatePublished: Boolean
    get() = this !in withdrawn
    set(on) {
        if (on) withdrawn.remove(this) else withdrawn.add(this)
    }

fun Route.updateRoutes(server: StubServer) {
    get("/download/android.json") {
        if (!server.updatePublished) return@get call.respond(HttpStatusCode.NotFound)
        val r = nextRelease
        call.respondText(
            """{"version":"${r.version}","versionCode":${r.versionCode},""" +
                """"url":"${server.httpsUrl}/download/${r.fileName}","sha256":"${r.sha256}","size":${r.apk.size}}""",
            ContentType.Application.Json,
        )
    }
    get("/download/{name}") {
        if (!server.updatePublished || call.parameters["name"] != nextRelease.fileName) {
            return@get call.respond(HttpStatusCode.NotFound)
        }
        call.respondBytes(nextRelease.apk, ContentType("application", "vnd.android.package-archive"))
    }
}
