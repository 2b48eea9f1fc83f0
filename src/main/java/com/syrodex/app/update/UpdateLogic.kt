package com.syrodex.app.update

import com.syrodex.app.contract.UpdateInfo
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.floor

/**
 * Framework-free update logic: validation of the published document and the
 * trusted download URL, versioning policy and checksum/size verification. Only
 * depends on `org.json`. Anything abnormal is refused, never coerced.
 */
object UpdateLogic {

    /**
     * 200 MiB, that is 209,715,200 bytes; parseInfo refuses any published size above it, and
     * refuses a size of 0.
     */
    const val MAX_APK_BYTES: Long = 200L * 1024 * 1024
    const val PART_SUFFIX: String = ".part"

    // versionName charset: anything else → invalid document (never coerced).
    private val VERSION_RE = Regex("^[0-9A-Za-z][0-9A-Za-z.+-]{0,31}$")
    /**
     * Only lowercase hex is accepted, the same form sha256Hex produces, so verify can compare raw
     * bytes without normalising case.
     */
    private val SHA256_RE = Regex("^[0-9a-f]{64}$")
    // Trusted url = the trusted https origin + exactly `/download/<name>.apk`.
    private val APK_PATH_RE = Regex("^/download/[A-Za-z0-9][A-Za-z0-9._-]{0,99}\\.apk$")
    /**
     * The 15-digit cap keeps every number below 10^15, so the Long conversions in
     * parseContentRange cannot overflow.
     */
    private val CONTENT_RANGE_RE = Regex("^bytes (\\d{1,15})-(\\d{1,15})/(\\d{1,15})$")

    /**
     * Validates the published update document against [baseOrigin]. All five
     * fields must be present, typed and well-formed; a Double accepts only
     * integral values (1.9 is invalid) and the input [JSONObject] is never
     * mutated. Throws [UpdateException] (fixed French message).
     */
    fun parseInfo(json: JSONObject?, baseOrigin: String): UpdateInfo {
        fun fail(): Nothing = throw UpdateException(UpdateMessages.INVALID)
        // Every field is read before any check, but each check calls fail(), so the first bad
        // field ends parsing.
        if (json == null) fail()
        val version = json.opt("version") as? String
        val versionCode = integral(json.opt("versionCode"))
        val url = json.opt("url") as? String
        val sha256 = json.opt("sha256") as? String
        val size = integral(json.opt("size"))

        if (version == null || !VERSION_RE.matches(version)) fail()
        // Zero, negative values and anything above Int.MAX_VALUE are refused, not truncated.
        if (versionCode == null || versionCode !in 1L..Int.MAX_VALUE) fail()
        if (url == null || !isAllowedUrl(url, baseOrigin)) fail()
        if (sha256 == null || !SHA256_RE.matches(sha256)) fail()
        if (size == null || size !in 1L..MAX_APK_BYTES) fail()

        return UpdateInfo(version, versionCode, url, sha256, size)
    }

    /**
     * The published URL must originate from the exact configured origin
     * (https, same host, same effective port) and reference only
     * `/download/<name>.apk` — no credentials, query or fragment. An
     * unparseable URL is rejected.
     */
    fun isAllowedUrl(url: String, baseOrigin: String): Boolean {
        // Over-long strings are refused before URI parsing is attempted.
        if (url.length > 300) return false
        val u: URI
        val base: URI
        try {
            u = URI(url)
            base = URI(baseOrigin)
        } catch (e: Exception) {
            return false
        }
        if (u.scheme != "https" || base.scheme != "https") return false
        // No userinfo, ever.
        if (u.rawUserInfo != null) return false
        if (u.rawQuery != null || u.rawFragment != null) return false
        val host = u.host?.lowercase() ?: return false
        // The host is null for URIs with no server-based authority, and such URIs are refused.
        // Hosts are compared case-insensitively.
        if (host != base.host?.lowercase()) return false
        if (effectivePort(u) != effectivePort(base)) return false
        val path = u.rawPath ?: return false
        return APK_PATH_RE.matches(path)
    }

    // URI.getPort() is -1 when the port is elided; https then means 443.
    private fun effectivePort(u: URI): Int = if (u.port == -1) 443 else u.port

    /** Newer than the installed versionCode (strictly greater). */
    fun isNewer(info: UpdateInfo, installedVersionCode: Long): Boolean =
        info.versionCode > installedVersionCode

    // An integral JSON number as Long (null when fractional/non-numeric). A
    // Double must be finite, integral and below 1e15 in magnitude.
    private fun integral(v: Any?): Long? = when (v) {
        is Int -> v.toLong()
        is Long -> v
        is Double -> if (abs(v) <= Double.MAX_VALUE && v == floor(v) && abs(v) < 1e15) v.toLong() else null
        is BigDecimal -> try {
            // Throws for a nonzero fractional part or a value outside the Long range. For example,
            // 1.0 gives 1, while 1.5 gives null.
            v.longValueExact()
        } catch (e: ArithmeticException) {
            null
        }
        is BigInteger -> if (v.bitLength() < 63) v.toLong() else null
        else -> null
    }

    // --- APK staging: name, checksum, verification -------------------------

    /** Staging name derived from the versionCode only: one file per
     *  versionCode. */
    fun fileName(info: UpdateInfo): String = "Syrodex-${info.versionCode}.apk"

    /** Streaming SHA-256 over the complete content. */
    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            // The loop ends only at end of stream. The stream is not closed here, so the caller
            // owns it.
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        // Each byte becomes two lowercase hex digits, even when negative (-1 gives "ff"), so the
        // result is always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256Hex(file: File): String = file.inputStream().use { sha256Hex(it) }

    /**
     * True only when the staged file matches the published size exactly and its
     * SHA-256 equals the published lowercase-hex digest (constant-time compare).
     * A size or hash mismatch means corruption or tampering.
     */
    fun verify(file: File, info: UpdateInfo): Boolean {
        // Checking the length first avoids hashing a file that cannot match.
        if (!file.isFile || file.length() != info.size) return false
        val actual = sha256Hex(file).toByteArray(Charsets.US_ASCII)
        val expected = info.sha256.toByteArray(Charsets.US_ASCII)
        return MessageDigest.isEqual(actual, expected)
    }

    /**
     * Strict `Content-Range` syntax: `bytes <s>-<e>/<t>` with exactly those
     * separators, all numbers decimal ASCII and 1..15 digits.
     * `s <= e < t` is additionally required.
     */
    fun parseContentRange(value: String?): ContentRange? {
        // A null value, or one that does not match after trimming, gives null rather than an
        // exception.
        val m = value?.trim()?.let { CONTENT_RANGE_RE.matchEntire(it) } ?: return null
        val range = ContentRange(
            start = m.groupValues[1].toLong(),
            end = m.groupValues[2].toLong(),
            total = m.groupValues[3].toLong(),
        )
        // The end is inclusive. "bytes 0-99/100" is accepted, while "bytes 0-100/100" and "bytes
        // 5-4/100" are refused.
        if (range.start > range.end || range.end >= range.total) return null
        return range
    }

    /**
     * end is inclusive, so the chunk length is end - start + 1.
     */
    data class ContentRange(val start: Long, val end: Long, val total: Long)

    /** Download progress, integer 0..100. */
    fun percent(done: Long, total: Long): Int =
        if (total <= 0 || done <= 0) 0 else ((done.coerceAtMost(total) * 100) / total).toInt()
}
