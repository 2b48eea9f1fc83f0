/*
 * Builds the app's vector icons from SVG path text on a 24-unit square shown at 24dp. Helper
 * functions turn circles and rounded rectangles into path text. Each shape goes into a Part that
 * says whether to fill or stroke it and how thick, and build turns a list of Parts into an
 * ImageVector. Each icon is a lazy property, so it is parsed and built on first read and then
 * reused, and the lower-case aliases read those same properties.
 */
package com.syrodex.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The syrodex icon kit: one outline style, 24px grid, round caps/joins.
 * Only the hangup and more glyphs are filled; everything else is stroked.
 */
object KIcons {

    // Toothed outline of the gear mark, in 24px grid units.
    const val GEAR_PATH =
        "M10.05 4.66L10.34 2.34A9.8 9.8 0 0 1 13.66 2.34L13.95 4.66A7.6 7.6 0 0 1 15.81 5.43L17.66 4A9.8 9.8 0 0 1 20 6.34L18.57 8.19A7.6 7.6 0 0 1 19.34 10.05L21.66 10.34A9.8 9.8 0 0 1 21.66 13.66L19.34 13.95A7.6 7.6 0 0 1 18.57 15.81L20 17.66A9.8 9.8 0 0 1 17.66 20L15.81 18.57A7.6 7.6 0 0 1 13.95 19.34L13.66 21.66A9.8 9.8 0 0 1 10.34 21.66L10.05 19.34A7.6 7.6 0 0 1 8.19 18.57L6.34 20A9.8 9.8 0 0 1 4 17.66L5.43 15.81A7.6 7.6 0 0 1 4.66 13.95L2.34 13.66A9.8 9.8 0 0 1 2.34 10.34L4.66 10.05A7.6 7.6 0 0 1 5.43 8.19L4 6.34A9.8 9.8 0 0 1 6.34 4L8.19 5.43A7.6 7.6 0 0 1 10.05 4.66Z"

    const val GEAR_RADIUS = 2.8f   // inner ring radius, in grid units
    /**
     * Default stroke width for every Part, in grid units, so an icon that passes no width is drawn
     * 1.8 units thick.
     */
    const val GEAR_WIDTH = 1.8f

    /**
     * Starts at the circle's leftmost point (cx - r, cy) and draws two relative half-circle arcs,
     * +2r and then -2r along x, because one SVG arc that starts and ends at the same point draws
     * nothing. For example, circle(12f, 12f, 2.8f) starts near x 9.2 and arcs about 5.6 units
     * right and back.
     */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0Z"

    /**
     * Goes clockwise from the top edge, after the top-left corner, with a quarter arc of radius rx
     * at each corner, so 2 * rx must not exceed w or h or the straight edges get negative lengths.
     * For example, rect(9f, 3f, 6f, 11f, 3f) gives top and bottom edges of length 0 and sides of
     * 5, which makes a pill shape.
     */
    private fun rect(x: Float, y: Float, w: Float, h: Float, rx: Float): String =
        "M${x + rx},${y}h${w - 2 * rx}a$rx,$rx 0 0 1 $rx,${rx}v${h - 2 * rx}" +
            "a$rx,$rx 0 0 1 ${-rx},${rx}h${-(w - 2 * rx)}a$rx,$rx 0 0 1 ${-rx},${-rx}" +
            "v${-(h - 2 * rx)}a$rx,$rx 0 0 1 $rx,${-rx}Z"

    /**
     * width is only read for stroked parts; a filled part ignores it.
     */
    private class Part(
        val d: String,
        val fill: Boolean = false,
        val width: Float = GEAR_WIDTH,
    )

    /**
     * The viewport equals the default size, so one grid unit is one dp at 24dp, and paths are
     * added in argument order, so later parts paint over earlier ones.
     */
    private fun build(name: String, vararg parts: Part): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            parts.forEach { p ->
                if (p.fill) {
                    // Filled parts get a solid black fill and no stroke.
                    addPath(
                        pathData = addPathNodes(p.d),
                        fill = SolidColor(Color.Black),
                    )
                } else {
                    // Stroked parts get a black stroke with no fill, and round caps and joins.
                    addPath(
                        pathData = addPathNodes(p.d),
                        stroke = SolidColor(Color.Black),
                        strokeLineWidth = p.width,
                        strokeLineCap = StrokeCap.Round,
                        strokeLineJoin = StrokeJoin.Round,
                    )
                }
            }
        }.build()

    /**
     * by lazy uses its default synchronized mode, so each icon is built once even if first read
     * from two threads.
     */
    val Chat: ImageVector by lazy {
        build("chat", Part("M4 5.5A2.5 2.5 0 0 1 6.5 3h11A2.5 2.5 0 0 1 20 5.5v8a2.5 2.5 0 0 1-2.5 2.5H9l-4.2 3.4A.5.5 0 0 1 4 19V5.5z"))
    }

    val Shield: ImageVector by lazy {
        build("shield", Part("M12 3l7 3v5.5c0 4.6-3 8.3-7 9.5-4-1.2-7-4.9-7-9.5V6l7-3z"), Part("M9 12l2 2 4-4"))
    }

    /** The gear mark: a toothed outline around a small center ring. */
    val Gear: ImageVector by lazy {
        // Both parts pass GEAR_WIDTH, which is also Part's default, so ring and teeth are stroked
        // equally.
        build(
            "gear",
            Part(circle(12f, 12f, GEAR_RADIUS), width = GEAR_WIDTH),
            Part(GEAR_PATH, width = GEAR_WIDTH),
        )
    }

    val Back: ImageVector by lazy {
        // Back, Plus, Send, X and the Search handle use 2.2 instead of the 1.8 default.
        build("back", Part("M15 5l-7 7 7 7", width = 2.2f))
    }

    val Plus: ImageVector by lazy {
        build("plus", Part("M12 5v14M5 12h14", width = 2.2f))
    }

    val Phone: ImageVector by lazy {
        build("phone", Part("M6.5 3.5h3l1.5 4-2 1.5a12 12 0 0 0 6 6l1.5-2 4 1.5v3a2 2 0 0 1-2 2A15.5 15.5 0 0 1 4.5 5.5a2 2 0 0 1 2-2z"))
    }

    val Video: ImageVector by lazy {
        build("video", Part(rect(3f, 6.5f, 13f, 11f, 2.5f)), Part("M16 10.5l5-2.5v8l-5-2.5"))
    }

    val Info: ImageVector by lazy {
        // "M12 8v.5" is a half-unit stroke that the round caps turn into a dot above the bar.
        build("info", Part(circle(12f, 12f, 9f)), Part("M12 11v5M12 8v.5", width = 2f))
    }

    val Send: ImageVector by lazy {
        build("send", Part("M12 19V6M6 12l6-6 6 6", width = 2.2f))
    }

    val Mic: ImageVector by lazy {
        build("mic", Part(rect(9f, 3f, 6f, 11f, 3f)), Part("M6 11a6 6 0 0 0 12 0M12 17v4"))
    }

    val MicOff: ImageVector by lazy {
        // Same pill and arc as Mic, plus one diagonal slash from (4,4) to (20,20).
        build("mic-off", Part(rect(9f, 3f, 6f, 11f, 3f)), Part("M6 11a6 6 0 0 0 12 0M12 17v4M4 4l16 16"))
    }

    val CamOff: ImageVector by lazy {
        // Same body and lens as Video, plus the same diagonal slash used by MicOff.
        build("cam-off", Part(rect(3f, 6.5f, 13f, 11f, 2.5f)), Part("M16 10.5l5-2.5v8l-5-2.5M4 4l16 16"))
    }

    val Hangup: ImageVector by lazy {
        build("hangup", Part("M3.5 13.5c4.8-4.5 12.2-4.5 17 0l-1.6 2.6-3.6-1.2v-2.4a9 9 0 0 0-6.6 0v2.4l-3.6 1.2z", fill = true))
    }

    val Copy: ImageVector by lazy {
        build("copy", Part(rect(8f, 8f, 12f, 12f, 2f)), Part("M16 8V6a2 2 0 0 0-2-2H6a2 2 0 0 0-2 2v8a2 2 0 0 0 2 2h2"))
    }

    val Lock: ImageVector by lazy {
        build("lock", Part(rect(5f, 10f, 14f, 11f, 2.5f)), Part("M8 10V7a4 4 0 0 1 8 0v3"))
    }

    val Hash: ImageVector by lazy {
        build("hash", Part("M9 4l-2 16M17 4l-2 16M4 9h16M4 15h16"))
    }

    val Group: ImageVector by lazy {
        build("group", Part(circle(9f, 8f, 3.2f)), Part(circle(16.5f, 9.5f, 2.4f)), Part("M3 19a6 6 0 0 1 12 0M14.5 15.5a4.5 4.5 0 0 1 6.5 3.5"))
    }

    val Warn: ImageVector by lazy {
        // The mark below the bar is a half-unit stroke drawn as a dot by the round caps, as in
        // Info.
        build("warn", Part("M12 4l9 16H3z"), Part("M12 10v4M12 17v.5", width = 2f))
    }

    val Screen: ImageVector by lazy {
        build("screen", Part(rect(3f, 4.5f, 18f, 12f, 2f)), Part("M8.5 20h7M12 16.5V20M12 13.5V8M9.5 10.2L12 7.7l2.5 2.5"))
    }

    val Timer: ImageVector by lazy {
        build("timer", Part(circle(12f, 13.5f, 7.5f)), Part("M12 9.5v4l2.5 2M9.5 3h5"))
    }

    val Trash: ImageVector by lazy {
        build("trash", Part("M4.5 7h15M9.5 7V4.8h5V7M6.5 7l.9 12a1.5 1.5 0 0 0 1.5 1.4h6.2a1.5 1.5 0 0 0 1.5-1.4l.9-12M10 11v5.5M14 11v5.5"))
    }

    val More: ImageVector by lazy {
        // Three filled dots of radius 1.7, centered 6.5 units apart on y 12.
        build("more", Part(circle(5.5f, 12f, 1.7f), fill = true), Part(circle(12f, 12f, 1.7f), fill = true), Part(circle(18.5f, 12f, 1.7f), fill = true))
    }

    val Search: ImageVector by lazy {
        // The lens and handle have their own widths, 2 and 2.2, instead of the default.
        build("search", Part(circle(10.5f, 10.5f, 6.5f), width = 2f), Part("M15.5 15.5L20 20", width = 2.2f))
    }

    val X: ImageVector by lazy {
        build("x", Part("M6 6l12 12M18 6L6 18", width = 2.2f))
    }

    val Speaker: ImageVector by lazy {
        build("speaker", Part("M4 9.5h3.5L12 5.5v13l-4.5-4H4z"), Part("M15.5 9a4 4 0 0 1 0 6M18 6.5a7.5 7.5 0 0 1 0 11"))
    }

    val Flip: ImageVector by lazy {
        build("flip", Part("M4 8.5h3.2l1.6-2.5h6.4l1.6 2.5H20v10H4z"), Part("M9 13.5a3 3 0 0 1 5.4-1.8M15 13.5a3 3 0 0 1-5.4 1.8M14.6 10.2v1.7h-1.7M9.4 16.8v-1.7h1.7"))
    }

    // Lower-case names used by the screens; each is the icon of the same name above (the JVM
    // getter is renamed, since getChat() is already the PascalCase one's).
    @get:JvmName("chatIcon") val chat get() = Chat
    /**
     * Each alias getter reads the lazy property it names, so it returns the same cached vector and
     * builds it if it is read first.
     */
    @get:JvmName("groupIcon") val group get() = Group
    @get:JvmName("hashIcon") val hash get() = Hash
    @get:JvmName("phoneIcon") val phone get() = Phone
    @get:JvmName("videoIcon") val video get() = Video
    @get:JvmName("trashIcon") val trash get() = Trash
    @get:JvmName("copyIcon") val copy get() = Copy
    @get:JvmName("searchIcon") val search get() = Search
    @get:JvmName("xIcon") val x get() = X
    @get:JvmName("sendIcon") val send get() = Send
    @get:JvmName("backIcon") val back get() = Back
    @get:JvmName("screenIcon") val screen get() = Screen
}
