package com.syrodex.app.ui.globe

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * Pilote d'état du globe : vue, cible de focalisation, vol animé vers la cible, dézoom au
 * glissement, retour vers la cible après inactivité, puis dérive lente au repos. En mouvement
 * réduit : aucune animation ni dérive.
 *
 * [tick] est appelé à chaque trame d'animation ; il avance la vue si elle vole/dérive et
 * renvoie l'état à peindre.
 */
class GlobeController(
    reducedMotion: Boolean = false,
    val hitRadius: Double = 22.0,
    val dragSlop: Double = 6.0,
    width: Double = 300.0,
    height: Double = 300.0,
) {

    private sealed class Anim(val start: Double, val dur: Double) {
        class Fly(val path: FlyPath, start: Double, dur: Double) : Anim(start, dur)
        class Unzoom(val z0: Double, start: Double, dur: Double) : Anim(start, dur)
    }

    private class Down(val x: Double, val y: Double, var lastX: Double, var lastY: Double, var dragging: Boolean)

    /** [w]/[h] = taille de la zone du globe. */
    var w: Double = width
        private set
    var h: Double = height
        private set

    var reducedMotion: Boolean = reducedMotion
        private set

    var exits: List<GExit> = emptyList()
        set(list) {
            // The list is copied so that later changes to a mutable list held by the caller do not
            // change hit tests.
            field = list.toList()
        }
    var regions: List<Region> = emptyList()
        set(list) {
            field = list.toList()
        }

    /** Vue courante. */
    var view: GView = GlobeCore.HOME.copy()
        private set

    var focusId: String? = null
        private set

    private var anim: Anim? = null
    private var down: Down? = null
    /**
     * Starting at -infinity makes the idle time infinite, so drift can begin on the first tick.
     */
    private var lastInteraction: Double = Double.NEGATIVE_INFINITY
    // Dernière fin d'animation (vol ou dézoom) : l'inactivité se mesure aussi depuis elle.
    private var lastAnimEnd: Double = Double.NEGATIVE_INFINITY
    /**
     * Null until the first tick, so the first dt is 0 and idleStep does not jump.
     */
    private var lastTick: Double? = null

    /** Incrémenté à chaque changement de la vue ou de la taille. */
    var version: Int = 0
        private set

    val animating: Boolean get() = anim != null

    /** Le doigt est bien sur le globe (entre l'appui et le lever), qu'il glisse ou non. */
    val pointerIsDown: Boolean get() = down != null
    val dragging: Boolean get() = down?.dragging == true

    fun setSize(width: Double, height: Double) {
        if (width == w && height == h) return
        w = width; h = height; version++
    }

    fun setReducedMotion(on: Boolean, now: Double) {
        reducedMotion = on
        if (on && anim != null) finishAnim(now)
    }

    private fun exit(id: String): GExit? = exits.firstOrNull { it.id == id }

    private fun target(): GView? {
        val id = focusId
        if (id == null) return GlobeCore.HOME.copy()
        // An unknown id gives null, and goTo then leaves the view unchanged.
        val e = exit(id) ?: return null
        return GlobeCore.focusTarget(e, regions)
    }

    private fun goTo(target: GView?, now: Double) {
        if (target == null) return
        if (reducedMotion) {
            // With reduced motion the view jumps straight to the target. lastAnimEnd restarts the
            // snap delay from now.
            anim = null; view = target.copy(); lastAnimEnd = now; version++
        } else anim = Anim.Fly(GlobeCore.flyPath(view, target), now, FLY_MS)
    }

    /** Achève l'animation en cours tout de suite et fige la vue à son état final. */
    private fun finishAnim(now: Double) {
        val a = anim ?: return
        view = when (a) {
            is Anim.Fly -> GlobeCore.flyAt(a.path, 1.0)
            is Anim.Unzoom -> GView(view.lat, view.lon, 1.0)
        }
        anim = null
        lastAnimEnd = now
        version++
    }

    // ---- API de focalisation ----

    fun focus(id: String, now: Double) {
        if (focusId == id) return
        focusId = id
        goTo(target(), now)
    }

    fun unfocus(now: Double) {
        if (focusId == null) return
        focusId = null
        goTo(target(), now)
    }

    // ---- Pointeur (survol / glissement / appui) ----

    fun pointerDown(x: Double, y: Double, now: Double) {
        lastInteraction = now
        // A touch stops a fly but lets an unzoom run on.
        if (anim is Anim.Fly) { anim = null; lastAnimEnd = now }  // le toucher arrête le vol
        down = Down(x, y, x, y, false)
    }

    fun pointerMove(x: Double, y: Double, now: Double) {
        val d = down ?: return
        lastInteraction = now
        if (!d.dragging) {
            val ddx = x - d.x; val ddy = y - d.y
            // Squared distances avoid a sqrt. With slop 6, a drag starts only after the finger
            // moves more than 6 px.
            if (ddx * ddx + ddy * ddy > dragSlop * dragSlop) {
                // Resetting to the press point makes the first drag step include the distance
                // covered inside the slop.
                d.dragging = true; d.lastX = d.x; d.lastY = d.y
                if (view.zoom > 1.0) {
                    if (reducedMotion) view = GView(view.lat, view.lon, 1.0)
                    else anim = Anim.Unzoom(view.zoom, now, UNZOOM_MS)
                }
            } else return
        }
        view = GlobeCore.dragView(view, w, h, x - d.lastX, y - d.lastY)
        d.lastX = x; d.lastY = y
        version++
    }

    /** Renvoie l'index de la sortie touchée ou -1. */
    fun pointerUp(x: Double, y: Double, now: Double): Int {
        val d = down ?: return -1
        lastInteraction = now
        val wasDrag = d.dragging
        down = null
        // A drag never counts as a tap.
        if (wasDrag) return -1
        return GlobeCore.hitTest(view, w, h, exits, x, y, hitRadius)
    }

    fun pointerCancel(now: Double) { down = null; lastInteraction = now }

    /** Renvoie l'index de la sortie sous le pointeur, ou -1 pendant un glissement. */
    fun hover(x: Double, y: Double): Int {
        if (down?.dragging == true) return -1
        return GlobeCore.hitTest(view, w, h, exits, x, y, hitRadius)
    }

    /** Avance l'état d'une trame d'animation. */
    fun tick(now: Double): TickResult {
        val dt = lastTick?.let { (now - it) / 1000.0 } ?: 0.0
        lastTick = now

        val a = anim
        if (a != null) {
            val tt = (now - a.start) / a.dur
            if (tt >= 1.0) finishAnim(now)
            else when (a) {
                is Anim.Fly -> { view = GlobeCore.flyAt(a.path, tt); version++ }
                is Anim.Unzoom -> {
                    val u = GlobeCore.easeOutCubic(maxOf(0.0, tt))
                    // Zoom is interpolated geometrically, z = z0^(1-u). For example z0 = 4 and u =
                    // 0.5 give 2. z0 is always above 1 here, so ln is defined.
                    val z = exp(ln(a.z0) * (1 - u))
                    view = GView(view.lat, view.lon, z); version++
                }
            }
        } else if (down == null) {
            val idle = now - maxOf(lastInteraction, lastAnimEnd)
            // Drift only happens when unfocused at zoom 1. In any other state, after SNAP_DELAY
            // the view flies back if it is off target.
            if (focusId == null && view.zoom == 1.0) {
                if (!reducedMotion && idle >= IDLE_DELAY) { view = GlobeCore.idleStep(view, dt); version++ }
            } else if (idle >= SNAP_DELAY && offTarget()) {
                goTo(target(), now)
            }
        }
        return TickResult(view, version, needsFrame())
    }

    private fun offTarget(): Boolean {
        val t = target() ?: return false
        // When unfocused, only the zoom matters, and any drifted lat/lon counts as on target.
        return if (focusId == null) view.zoom != 1.0
        else abs(t.zoom - view.zoom) > 1e-9 || GlobeCore.angDistDeg(t.lat, t.lon, view.lat, view.lon) > 1e-6
    }

    fun needsFrame(): Boolean {
        if (anim != null || down != null) return true
        // Frames keep coming while waiting for the snap delay, and during drift unless reduced
        // motion is on.
        return if (focusId == null && view.zoom == 1.0) !reducedMotion else offTarget()
    }

    companion object {
        private const val FLY_MS = 1000.0
        private const val UNZOOM_MS = 400.0
        private const val IDLE_DELAY = 4000.0      // ms d'inactivité min avant la dérive
        private const val SNAP_DELAY = 8000.0      // ms d'inactivité min avant le retour vers la cible
    }
}
