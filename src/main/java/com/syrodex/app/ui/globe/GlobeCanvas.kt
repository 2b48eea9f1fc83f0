/*
 * Draws an interactive globe of VPN exits on a Compose Canvas. GlobeController holds the view
 * state (rotation, zoom, focus flight) in dp. Touch events are converted from px to dp before they
 * reach it, and drawing converts its dp results back to px with the density. The land dot data
 * loads once on IO; until it is ready, only the ocean disc, the rim and the markers are drawn. A
 * ticking loop advances the controller and bumps a frame counter that the draw block reads, which
 * is what makes each step redraw.
 */
package com.syrodex.app.ui.globe

import android.graphics.Paint
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.syrodex.app.contract.VpnExit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Le globe des sorties : la terre en points ([GlobeAsset]), les sorties en pastilles
 * ([GlobeArt]), piloté par un [GlobeController] (vol vers [focus], glissement, dérive). Un appui
 * sur une pastille appelle [onExit]. Les coordonnées du contrôleur sont en dp.
 */
@Composable
fun GlobeCanvas(
    exits: List<VpnExit>,
    connected: String?,
    connecting: String?,
    selected: String?,
    focus: String?,
    colors: GlobeColors,
    label: String,
    onExit: (VpnExit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The controller is created once per composition and keeps its view across recompositions;
    // only exits, focus and size are pushed into it.
    val controller = remember {
        GlobeController(hitRadius = GlobeCore.HIT_RADIUS_ANDROID, dragSlop = GlobeCore.DRAG_SLOP_ANDROID)
    }
    var load by remember { mutableStateOf<GlobeLoad>(GlobeLoad.Loading) }
    var frame by remember { mutableIntStateOf(0) }
    // The pointerInput block below is keyed on Unit and never restarts, so it reads the latest
    // exits and callback through these updated states rather than the values captured at first
    // composition.
    val currentExits by rememberUpdatedState(exits)
    val currentOnExit by rememberUpdatedState(onExit)

    // Keyed on Unit, the asset load runs once. A null result switches to Failed, and the globe
    // then draws without land.
    LaunchedEffect(Unit) {
        val data = withContext(Dispatchers.IO) { GlobeAsset.load(context) }
        load = if (data != null) GlobeLoad.Ready(data) else GlobeLoad.Failed
    }
    // The controller's exits are rebuilt in the same order as exits on every recomposition, so an
    // index it returns refers to the same entry in currentExits.
    controller.exits = exits.map { GExit(it.id, it.lat, it.lon) }
    // Restarts whenever focus changes: a non-null id starts a flight to that exit, and null
    // releases the focus.
    LaunchedEffect(focus) {
        val now = SystemClock.uptimeMillis().toDouble()
        if (focus != null) controller.focus(focus, now) else controller.unfocus(now)
    }
    // The ticking effect below is keyed on pulsing, so the loop restarts when a connection starts
    // or ends and picks up the new rate choice.
    val pulsing = connected != null || connecting != null
    // Frames at 30 fps while the view moves or a marker pulses, else a slow check for drift and snap.
    LaunchedEffect(pulsing) {
        // Each pass advances the controller to the current time and bumps frame to force a redraw.
        // It then waits the short frame delay while the controller needs frames or a marker
        // pulses, and 250ms otherwise.
        while (true) {
            val r = controller.tick(SystemClock.uptimeMillis().toDouble())
            frame++
            delay(if (r.needsFrame || pulsing) GlobeArt.LOW_RATE_MS.toLong() else 250L)
        }
    }

    // The land buffers are allocated once the data is ready, sized from LandFrame.maxLevelPoints,
    // and reused by build() on every draw.
    val land = remember(load) { (load as? GlobeLoad.Ready)?.data?.let { LandFrame(LandFrame.maxLevelPoints(it)) } }
    // A round stroke cap makes each drawn point a round dot whose diameter is the stroke width.
    val paint = remember { Paint().apply { isAntiAlias = true; strokeCap = Paint.Cap.ROUND } }

    Canvas(
        modifier
            .semantics { contentDescription = label }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Positions are divided by density to get dp. For example, a touch at x =
                    // 300px on a density-3 screen reaches the controller as 100dp.
                    val d = awaitFirstDown()
                    val k = density
                    controller.pointerDown(d.position.x / k.toDouble(), d.position.y / k.toDouble(), SystemClock.uptimeMillis().toDouble())
                    frame++
                    while (true) {
                        val ev = awaitPointerEvent()
                        // The gesture follows only the first pointer; if its change is missing
                        // from an event, the loop ends.
                        val c = ev.changes.firstOrNull { it.id == d.id } ?: break
                        val now = SystemClock.uptimeMillis().toDouble()
                        if (!c.pressed) {
                            // Releasing calls pointerUp, which returns the index of a tapped
                            // marker. getOrNull makes any index outside the list, including a
                            // non-tap result, fire no callback.
                            val i = controller.pointerUp(c.position.x / k.toDouble(), c.position.y / k.toDouble(), now)
                            currentExits.getOrNull(i)?.let { currentOnExit(it) }
                            break
                        }
                        controller.pointerMove(c.position.x / k.toDouble(), c.position.y / k.toDouble(), now)
                        c.consume()
                        frame++
                    }
                }
            },
    ) {
        // Read so that every published frame redraws.
        @Suppress("UNUSED_VARIABLE") val shown = frame
        val k = density
        val w = size.width / k.toDouble()
        val h = size.height / k.toDouble()
        // The size is pushed in dp on every draw, before view is read, so projection uses the
        // current canvas size.
        controller.setSize(w, h)
        val view = controller.view
        drawRect(colors.bg)
        // The globe radius comes in dp, is scaled by zoom, then converted to px. For example, a
        // 120dp base radius at zoom 1.5 and density 2 gives 360px.
        val r = (GlobeCore.baseRadius(w, h) * view.zoom * k).toFloat()
        drawCircle(colors.ocean, r, center)
        drawCircle(colors.rim, r, center, style = Stroke(1f * k))
        val data = (load as? GlobeLoad.Ready)?.data
        if (data != null && land != null) {
            land.build(data, view, w, h, k)
            drawIntoCanvas { canvas ->
                for (bins in listOf(land.base, land.fade)) {
                    paint.strokeWidth = (bins.radiusDp * 2 * k).toFloat()
                    // Points are grouped into alpha buckets so each bucket draws in one drawPoints
                    // call with a single paint colour; empty buckets are skipped.
                    for (b in 0 until GlobeArt.BUCKETS) {
                        if (bins.counts[b] == 0) continue
                        paint.color = colors.land.copy(alpha = (GlobeArt.bucketAlpha(b) * bins.alphaMul).toFloat()).toArgb()
                        // Android's drawPoints takes a count of float values, two per point, so
                        // counts[b] counts floats in pts[b].
                        canvas.nativeCanvas.drawPoints(bins.pts[b], 0, bins.counts[b], paint)
                    }
                }
            }
        }
        val now = SystemClock.uptimeMillis().toDouble()
        for (e in exits) {
            val p = GlobeCore.project(view, w, h, e.lat, e.lon)
            // edgeAlpha fades markers by depth. At zero or below, the marker is skipped entirely,
            // so exits on the far side are neither drawn nor faded.
            val edge = GlobeArt.edgeAlpha(p.depth).toFloat()
            if (edge <= 0f) continue
            val at = Offset((p.x * k).toFloat(), (p.y * k).toFloat())
            val mark = GlobeArt.markOf(e.id, e.up, connected, connecting, selected)
            val color = when (mark) {
                GlobeArt.Mark.CONNECTED -> colors.on
                GlobeArt.Mark.DOWN -> colors.down.copy(alpha = GlobeArt.DOWN_ALPHA)
                else -> colors.exit
            }
            // A halo in the background colour is drawn first, under the dot, to set it apart from
            // the land. Both layers are multiplied by edge; for example, a colour alpha of 0.6 at
            // edge 0.5 draws at 0.3.
            drawCircle(colors.bg.copy(alpha = GlobeArt.HALO_ALPHA * edge), GlobeArt.HALO_R * k, at)
            drawCircle(color.copy(alpha = color.alpha * edge), GlobeArt.DOT_R * k, at)
            // The ring kind comes from the same id and connection state as the mark. The pulse
            // radius and alpha come from the current time, and the loop above keeps frames flowing
            // while pulsing.
            when (GlobeArt.ringOf(e.id, e.up, connected, connecting, selected)) {
                GlobeArt.Ring.PULSE -> {
                    val pulse = GlobeArt.pulseAt(now)
                    drawCircle(color.copy(alpha = (pulse.alpha * edge).toFloat()), (pulse.r * k).toFloat(), at, style = Stroke(GlobeArt.PULSE_W * k))
                }
                GlobeArt.Ring.SELECTION -> drawCircle(color.copy(alpha = edge), GlobeArt.RING_R * k, at, style = Stroke(GlobeArt.RING_W * k))
                GlobeArt.Ring.NONE -> Unit
            }
        }
    }
}
