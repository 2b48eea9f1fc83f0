/*
 * Turns pan and zoom gestures into crop updates: each transform event derives a new ProfileCrop
 * from the current one and writes it to crop.
 */
package com.syrodex.app.ui.profile

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.syrodex.app.profile.ProfileCrop

/**
 * Коллбэк жестов кадрирования.
 * [current] — текущий кадр; [crop] — куда пишется результат жеста.
 */
class CropGestureHandler(
    private val current: State<ProfileCrop>,
    private val crop: MutableState<ProfileCrop?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Rotation, the fourth argument, is ignored. Each event reads current.value afresh, so
        // results build on what current holds at that moment.
        detectTransformGestures { centroid, pan, zoom, _ ->
            crop.value = current.value.gesture(pan.x, pan.y, zoom, centroid.x, centroid.y)
        }
    }
}
