package com.syrodex.app.ui.profile

import android.graphics.Bitmap
import android.net.Uri
import com.syrodex.app.profile.VideoTranscoder

/** Image de la vidéo à l'instant de couverture choisi dans l'éditeur. */
internal fun videoFlowCover(
    transcoder: VideoTranscoder,
    uri: Uri,
    result: EditorResult,
): Bitmap? = transcoder.frameAt(uri, result.coverMs)
