/*
 * Holds one transient message in Compose state and draws it as an overlay. Calling show stores the
 * text, duration and a bumped counter, and because these are observable state, a composed Host
 * recomposes and restarts its timer keyed on the counter. It clears the text once that timer ends,
 * unless another show call came first.
 */
package com.syrodex.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Small toast host for transient messages. New calls replace the current
 * message instead of queueing.
 */
class Toaster {
    var text: String? by mutableStateOf(null)
        private set
    var ms: Long by mutableStateOf(2600L)
        private set
    private var seq by mutableStateOf(0)

    fun show(t: String, duration: Long = 2600L) {
        // Long messages are cut to 300 characters.
        text = t.take(300)
        ms = duration
        // The counter rises even when the text is unchanged, so repeating a message within 2600 ms
        // restarts the timer and keeps it visible 2600 ms after the second call.
        seq += 1
    }

    /** Draws the current message as a bottom-centred overlay within `modifier`. */
    @Composable
    fun Host(modifier: Modifier = Modifier) {
        // With no message, Host emits nothing, and the timer effect leaves composition and is
        // cancelled.
        val show = text ?: return
        val current = seq
        LaunchedEffect(current) {
            // The duration is read when the effect starts, so it is the value from the show call
            // that bumped the counter.
            delay(ms)
            // Only clear if no newer message arrived meanwhile.
            if (seq == current) text = null
        }
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp, bottom = 96.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = Color(0xE61D1D1F),
                shadowElevation = 6.dp,
            ) {
                Text(
                    show,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}
