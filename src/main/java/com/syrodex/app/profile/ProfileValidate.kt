package com.syrodex.app.profile

/** Acceptance checks for a received profile Complete: field and size caps,
 *  the SHA-256 digest, the JPEG/WebM shape, then (with a codec) a
 *  re-encode before acceptance. */
object ProfileValidate {

  /** An accepted photo or video: [jpeg] is the photo or the video's poster,
   *  [webm] the video clip. */
  class Accepted(
    val kind: String,
    val sha256: String,
    val jpeg: ByteArray,
    val webm: ByteArray?,
    val width: Int,
    val height: Int,
    val durationMs: Double?,
    val posterWidth: Int?,
    val posterHeight: Int?,
  )

  sealed class Result {
    class Ok(val accepted: Accepted) : Result()
    data class Refused(val reason: String) : Result()
  }

  private fun refuse(reason: String) = Result.Refused(reason)

  fun validate(c: ProfileProto.Complete, media: ProfileMedia?): Result {
    when {
      c.kind == "none" -> return refuse("field")
      // Null data or digest is a field refusal, checked before any size cap.
      c.data == null || c.sha256 == null -> return refuse("field")
    }
    val data: ByteArray
    when (c.kind) {
      "photo" -> {
        // The photo cap is 61440 bytes (60 KiB), and an empty photo is also a size refusal.
        if (c.data.isEmpty() || c.data.size > ProfileProto.PHOTO_MAX) return refuse("size")
        data = c.data
      }
      "video" -> {
        // The clip may be up to 409600 bytes (400 KiB) and the poster 1 to 40960 bytes (40 KiB).
        if (c.data.isEmpty() || c.data.size > ProfileProto.VIDEO_MAX) return refuse("size")
        if (c.poster == null ||
            c.poster.size !in 1..ProfileProto.POSTER_MAX) return refuse("size")
        data = c.data
      }
      else -> return refuse("field")
    }
    // The digest covers the received bytes before any parsing or re-encoding. The accepted sha256
    // stays the sender's even when the stored bytes are re-encoded.
    if (ProfileProto.sha256Hex(data) != c.sha256) return refuse("sha256")

    if (c.kind == "photo") {
      MediaCheck.checkJpeg(data)?.let { return refuse(it) }
      // Relies on a JPEG that passed checkJpeg always yielding info.
      val info = MediaCheck.jpegInfo(data)!!
      // With a codec the photo is re-encoded within the cap; without one
      // it is kept as received.
      val encoded = if (media != null)
        media.reencodeJpeg(
          data, info.width, info.height, ProfileProto.PHOTO_MAX
        ) ?: return refuse("jpeg")
      else data
      return Result.Ok(Accepted("photo", c.sha256, encoded, null,
        info.width, info.height, null, null, null))
    }

    // Video: container and shape first, then the poster.
    MediaCheck.checkWebm(data)?.let { return refuse(it) }
    val info = MediaCheck.webmInfo(data)!!
    // Only the first track's dimensions are used.
    val track = info.tracks[0]
    val poster = c.poster!!
    // Any poster shape fault is reported as "poster", not as the check's own reason.
    MediaCheck.checkJpeg(poster)?.let { return refuse("poster") }
    val posterInfo = MediaCheck.jpegInfo(poster)!!

    if (media == null) {
      // Without a codec the received clip and poster are kept as they are.
      return Result.Ok(Accepted("video", c.sha256, poster, data, track.width.toInt(),
        track.height.toInt(), info.durationMs, posterInfo.width, posterInfo.height))
    }

    // With a codec the clip is recoded and must pass the shape check.
    val recoded = when (val out = media.recodeVideo(
      data, track.width.toInt(), track.height.toInt())) {
      is VideoOut.Ok -> out.webm.takeIf { recodedShapeOk(it) } ?: return refuse("webm")
      VideoOut.Refused -> return refuse("webm")
      // No recoder on this device: accepted without a clip.
      VideoOut.Unavailable -> null
    }
    // The poster is re-encoded within 40960 bytes, while the recorded poster dimensions stay the
    // received ones.
    val poster320 = media.reencodeJpeg(
      poster, posterInfo.width, posterInfo.height, ProfileProto.POSTER_MAX
    ) ?: return refuse("poster")
    return Result.Ok(Accepted("video", c.sha256, poster320, recoded,
      track.width.toInt(), track.height.toInt(), info.durationMs, posterInfo.width, posterInfo.height))
  }

  // The recoded artifact must itself pass the receiver's shape rules:
  // within the byte cap, structurally valid, and a single 320x320 track.
  fun recodedShapeOk(webm: ByteArray): Boolean {
    // This is the same byte cap as for received clips.
    if (webm.isEmpty() || webm.size > ProfileProto.VIDEO_MAX) return false
    if (MediaCheck.checkWebm(webm) != null) return false
    val info = MediaCheck.webmInfo(webm) ?: return false
    val t = info.tracks?.singleOrNull() ?: return false
    // Must match the fixed square that the recoder produces.
    return t.width == 320L && t.height == 320L
  }
}
