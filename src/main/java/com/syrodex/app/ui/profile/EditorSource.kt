/*
 * Editor input is either a photo bitmap or a video uri with its transcoder probe and first frame.
 */
package com.syrodex.app.ui.profile

import android.graphics.Bitmap
import android.net.Uri
import com.syrodex.app.profile.VideoTranscoder

sealed class EditorSource {
  class Photo(
      val bitmap: Bitmap
  ) : EditorSource()

  class Video(
      val uri: Uri,
      val probe: VideoTranscoder.Probe,
      val firstFrame: Bitmap
  ) : EditorSource()
}
