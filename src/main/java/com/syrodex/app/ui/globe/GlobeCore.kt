package com.syrodex.app.ui.globe

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.asinh
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Cœur du globe 3D, en projection ORTHOGRAPHIQUE : décodage du .kzgl, projection et
 * dé-projection, choix des niveaux de points, hit-test, vol (fly-to), glissement et
 * rotation au repos.
 *
 * Accès binaires : accesseurs u16/u32/f32 sur un [ByteBuffer] little-endian ;
 * CRC32 → [java.util.zip.CRC32].
 */

// ───────────────────────── CŒUR (pur, indépendant de la plateforme) ─────────────────────────

object GlobeCore {
    private const val D2R = PI / 180.0
    private const val R2D = 180.0 / PI

    // Format .kzgl
    const val VERSION = 1
    const val HEADER_SIZE = 32
    const val REGION_SIZE = 32
    const val LEVEL_SIZE = 40
    const val MAX_LEVEL_POINTS = 20_000_000

    // Rendu
    const val R1_FACTOR = 0.46
    /**
     * This must be changed together with R1_FACTOR, since flyPath and flyAt convert between zoom
     * and view width with it.
     */
    const val VIEW_WIDTH_Z1 = 2.1739130434782608 // 1 / R1_FACTOR
    const val MIN_SPACING = 2.5
    const val FADE_FROM = 0.7
    const val NO_REGION_ZOOM = 4.0
    const val PULSE_MS = 1600.0

    // Interaction
    const val DRAG_SLOP_ANDROID = 8.0
    const val DRAG_SLOP_DESKTOP = 6.0
    const val HIT_RADIUS_ANDROID = 24.0
    const val HIT_RADIUS_DESKTOP = 22.0
    const val HIT_MIN_DEPTH = 0.05
    const val LAT_CLAMP = 80.0

    // Animations et rotation au repos
    const val FLY_MS = 1000.0
    const val UNZOOM_MS = 400.0
    const val IDLE_DELAY_MS = 4000.0
    const val REFOCUS_IDLE_MS = 8000.0
    const val IDLE_DT_MAX = 0.1
    const val IDLE_SPEED = 3.0

    val HOME = GView(lat = 38.0, lon = 12.0, zoom = 1.0)

    val FLY_RHO = sqrt(2.0)

    fun easeInOutCubic(t: Double): Double =
        if (t < 0.5) 4.0 * t * t * t else 1.0 - (-2.0 * t + 2.0).pow(3.0) / 2.0

    fun easeOutCubic(t: Double): Double = 1.0 - (1.0 - t).pow(3.0)

    /** Vecteur unitaire 3D (x, y, z) d'un point donné en degrés. */
    fun unitVector(latDeg: Double, lonDeg: Double): DoubleArray {
        val lat = latDeg * D2R
        val lon = lonDeg * D2R
        val cl = cos(lat)
        return doubleArrayOf(cos(lon) * cl, cl * sin(lon), sin(lat))
    }

    /** Distance angulaire (degrés) entre deux points, formule de haversine. */
    fun angDistDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = lat1 * D2R
        val p2 = lat2 * D2R
        val sLat = sin((p2 - p1) / 2.0)
        val sLon = sin((lon2 - lon1) * D2R / 2.0)
        // Rounding can push the haversine term just above 1, which asin cannot take.
        return 2.0 * asin(min(1.0, sqrt(sLat * sLat + cos(p1) * cos(p2) * sLon * sLon))) * R2D
    }

    // ───── Décodage du .kzgl ─────
    /** CRC32 des octets [start, end) de [u8]. */
    fun crc32(u8: ByteArray, start: Int, end: Int): Long {
        val c = CRC32()
        if (end > start) c.update(u8, start, end - start)
        return c.value
    }

    /** Lit un varint à [pos] ; renvoie (valeur, position suivante). */
    fun readVarint(u8: ByteArray, pos: Int, end: Int): Pair<Long, Int> {
        val cur = Cursor(u8, pos)
        return cur.varint(end) to cur.p
    }

    /**
     * The id is a NUL-padded 12-byte field. Each byte becomes the char with the same code, 0 to
     * 255.
     */
    private fun readId(u8: ByteArray, off: Int): String {
        val sb = StringBuilder()
        for (i in 0 until 12) {
            val b = u8[off + i].toInt() and 0xFF
            if (b == 0) break
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    // Accesseurs à offset absolu ; l'ordre des octets est celui du buffer (LITTLE_ENDIAN).
    private fun u16(dv: ByteBuffer, pos: Int): Int = dv.getShort(pos).toInt() and 0xFFFF
    private fun u32(dv: ByteBuffer, pos: Int): Long = dv.getInt(pos).toLong() and 0xFFFFFFFFL
    private fun f32(dv: ByteBuffer, pos: Int): Double = dv.getFloat(pos).toDouble()

    /** Lit l'en-tête et les tables (régions, niveaux) du .kzgl, SANS décoder aucun point. */
    fun decodeHeader(input: ByteArray): GlobeData {
        if (input.size < HEADER_SIZE) throw GlobeFormatException("globe: fichier tronqué")
        val dv = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN)
        if (input[0].toInt() != 0x4B || input[1].toInt() != 0x5A || input[2].toInt() != 0x47 || input[3].toInt() != 0x4C) {
            throw GlobeFormatException("globe: signature KZGL absente")
        }
        val version = u16(dv, 4)
        if (version != VERSION) throw GlobeFormatException("globe: version $version inconnue")
        val nRegions = u16(dv, 6)
        val nLevels = u16(dv, 8)
        val total = u32(dv, 12)
        val declaredSize = u32(dv, 16)
        val crc = u32(dv, 20)
        // An exact size is required, so trailing or missing bytes are both rejected.
        if (declaredSize != input.size.toLong()) {
            throw GlobeFormatException("globe: taille annoncée $declaredSize ≠ ${input.size}")
        }
        // The region and level tables must fit before any record is read. Each product stays
        // within Int because both counts are 16-bit.
        val tablesEnd = HEADER_SIZE.toLong() + nRegions * REGION_SIZE + nLevels * LEVEL_SIZE
        if (tablesEnd > input.size) throw GlobeFormatException("globe: tables tronquées")
        // CRC32 EN PREMIER — avant de lire les tables.
        if (crc32(input, HEADER_SIZE, input.size) != crc) throw GlobeFormatException("globe: CRC32 faux")

        var p = HEADER_SIZE
        val regions = ArrayList<Region>(nRegions)
        for (i in 0 until nRegions) {
            regions.add(Region(readId(input, p), f32(dv, p + 12), f32(dv, p + 16), f32(dv, p + 20)))
            p += REGION_SIZE
        }
        val levels = ArrayList<Level>(nLevels)
        for (i in 0 until nLevels) {
            var regionIndex = input[p].toInt() and 0xFF
            val rowCount = u16(dv, p + 2)
            val count = u32(dv, p + 4)
            val dataOffset = u32(dv, p + 8)
            val dataLength = u32(dv, p + 12)
            val spacing = f32(dv, p + 16)
            val capLat = f32(dv, p + 20)
            val capLon = f32(dv, p + 24)
            val capRadius = f32(dv, p + 28)
            // 255 = niveau sans région
            if (regionIndex == 255) regionIndex = -1
            // A level mapped to −1 passes this check.
            if (regionIndex >= nRegions) throw GlobeFormatException("globe: région $regionIndex inconnue")
            // Both values are unsigned 32-bit held in Long, so the sum cannot overflow. Once it is
            // checked against input.size, the later toInt() calls are exact.
            if (dataOffset + dataLength > input.size) throw GlobeFormatException("globe: couche $i hors fichier")
            // Bounding count keeps FloatArray(3·count) within Int range: at most 60 million
            // floats.
            if (count > MAX_LEVEL_POINTS) throw GlobeFormatException("globe: couche $i trop grande")
            levels.add(
                Level(
                    regionIndex, rowCount, count.toInt(), dataOffset.toInt(), dataLength.toInt(),
                    spacing, capLat, capLon, capRadius,
                )
            )
            p += LEVEL_SIZE
        }
        return GlobeData(version, regions, levels, total, input, dv)
    }

    /** Positions 3D unitaires (x, y, z) d'un niveau, décodées à la demande et mises en cache
     *  dans le niveau. Chaque rangée : lat, lon0, pas (f32), nombre de plages, puis pour chaque
     *  plage (saut, longueur) en varint. */
    fun decodeLevel(h: GlobeData, index: Int): FloatArray {
        val lv = h.levels[index]
        lv.xyz?.let { return it } // déjà décodé
        val u8 = h.u8
        val dv = h.dv
        val out = FloatArray(3 * lv.count)
        var w = 0
        val cur = Cursor(u8, lv.dataOffset)
        val end = lv.dataOffset + lv.dataLength
        for (r in 0 until lv.rowCount) {
            // Each row starts with three f32 values: lat, lon0 and step.
            if (cur.p + 12 > end) throw GlobeFormatException("globe: ligne tronquée")
            val lat = f32(dv, cur.p); val lon0 = f32(dv, cur.p + 4); val step = f32(dv, cur.p + 8)
            cur.p += 12
            val nRuns = cur.varint(end)
            val latRad = lat * D2R
            val cl = cos(latRad)
            val zLevel = sin(latRad)
            // Le pas en longitude est appliqué par rotation incrémentale : pas de sin/cos par point.
            val stepRad = step * D2R
            val cosS = cos(stepRad)
            val sinS = sin(stepRad)
            // Runs are delta-coded. Each start is the gap after the previous run's end. Runs
            // (2,3),(1,4) give point indices 2,3,4 and then 6,7,8,9, leaving the offset at 10.
            var mOffset = 0L
            for (run in 0 until nRuns) {
                val start = cur.varint(end)
                val length = cur.varint(end)
                mOffset += start
                // The 3L keeps a corrupt run length from overflowing Int before it is compared
                // with the array size.
                if (w + 3L * length > out.size) throw GlobeFormatException("globe: trop de points")
                val lon0Rad = (lon0 + mOffset * step) * D2R
                var cosLon = cos(lon0Rad)
                var sinLon = sin(lon0Rad)
                var i = 0
                while (i < length) {
                    out[w++] = (cl * cosLon).toFloat()
                    out[w++] = (cl * sinLon).toFloat()
                    out[w++] = zLevel.toFloat()
                    // This is the angle-addition step that advances the longitude by one step.
                    // nextCos holds the new cosine because the sine update still needs the old
                    // one. Rounding error builds up along a run, and each run restarts from an
                    // exact cos/sin.
                    val nextCos = cosLon * cosS - sinLon * sinS
                    sinLon = sinLon * cosS + cosLon * sinS
                    cosLon = nextCos
                    i++
                }
                mOffset += length
            }
        }
        if (w != out.size) throw GlobeFormatException("globe: nombre de points faux")
        if (cur.p != end) throw GlobeFormatException("globe: octets en trop dans la couche")
        // The cache is filled only after every check passes. A throw leaves xyz null, so the next
        // call decodes again.
        return out.also { lv.xyz = it }
    }

    /** Décodage complet : tous les niveaux, puis vérification du total de points. */
    fun decodeGlobe(input: ByteArray): GlobeData {
        val h = decodeHeader(input)
        var sum = 0L
        for (i in h.levels.indices) sum += decodeLevel(h, i).size / 3
        if (sum != h.totalPoints) throw GlobeFormatException("globe: total de points faux")
        return h
    }

    // ───── Projection orthographique ─────
    fun baseRadius(w: Double, h: Double): Double = min(w, h) * R1_FACTOR

    /**
     * The three triples are the local east direction, the local north direction and the unit
     * vector of the view center. They are orthonormal, so projecting is three dot products.
     */
    fun viewBasis(latDeg: Double, lonDeg: Double): ViewBasis {
        val lat = latDeg * D2R
        val lon = lonDeg * D2R
        val sla = sin(lat); val cla = cos(lat)
        val slo = sin(lon); val clo = cos(lon)
        return ViewBasis(
            -slo, clo, 0.0,
            -sla * clo, -sla * slo, cla,
            cla * clo, cla * slo, sla,
        )
    }

    fun project(view: GView, w: Double, h: Double, latDeg: Double, lonDeg: Double): ScreenPoint {
        val b = viewBasis(view.lat, view.lon)
        val r = baseRadius(w, h) * view.zoom
        val u = unitVector(latDeg, lonDeg)
        val x = u[0] * b.ex + u[1] * b.ey + u[2] * b.ez
        val y = u[0] * b.nx + u[1] * b.ny + u[2] * b.nz
        val z = u[0] * b.fx + u[1] * b.fy + u[2] * b.fz
        // Screen y grows downward, hence the minus. Depth is the cosine to the view center and is
        // positive on the visible face.
        return ScreenPoint(w / 2 + x * r, h / 2 - y * r, z)
    }

    /** Inverse de [project] : null hors du disque. */
    fun unproject(view: GView, w: Double, h: Double, sx: Double, sy: Double): LatLon? {
        val r = baseRadius(w, h) * view.zoom
        val a = (sx - w / 2) / r
        val b2 = (h / 2 - sy) / r
        val d = a * a + b2 * b2
        if (d > 1) return null
        // On the unit sphere the depth follows from the screen offsets.
        val c = sqrt(1 - d)
        val bs = viewBasis(view.lat, view.lon)
        val x = bs.ex * a + bs.nx * b2 + bs.fx * c
        val y = bs.ey * a + bs.ny * b2 + bs.fy * c
        // Unprojecting uses the transposed basis, which is the inverse of an orthonormal matrix.
        val z = a * bs.ez + b2 * bs.nz + c * bs.fz
        return LatLon(asin(clamp(z, -1.0, 1.0)) * R2D, atan2(y, x) * R2D)
    }

    /** Projection en lot : même calcul que [project] par point, base et rayon calculés une
     *  seule fois. Les points de la face cachée ou hors écran (marge [margin] en pixels) sont
     *  écartés. Écrit dans [out] x, y en pixels puis profondeur·0,7 + 0,3 ; retourne le
     *  nombre de points écrits. */
    fun projectPoints(
        xyz: FloatArray,
        view: GView,
        w: Double,
        h: Double,
        margin: Double,
        out: FloatArray,
    ): Int {
        // out must hold 3 floats for every input point in the worst case.
        val b = viewBasis(view.lat, view.lon)
        val r = baseRadius(w, h) * view.zoom
        val cx = w / 2
        val cy = h / 2
        val n = xyz.size / 3
        var w2 = 0
        var i = 0
        for (point in 0 until n) {
            val ux = xyz[i].toDouble()
            val uy = xyz[i + 1].toDouble()
            val uz = xyz[i + 2].toDouble()
            i += 3
            val fz = ux * b.fx + uy * b.fy + uz * b.fz
            if (fz <= 0) continue // face cachée
            // The east vector from viewBasis always has a zero z component, so uz is left out of
            // sx.
            val sx = cx + (ux * b.ex + uy * b.ey) * r
            if (sx < -margin || sx > w + margin) continue
            val sy = cy - (ux * b.nx + uy * b.ny + uz * b.nz) * r
            if (sy < -margin || sy > h + margin) continue
            out[w2++] = sx.toFloat()
            out[w2++] = sy.toFloat()
            // Depth (0 ; 1] is mapped to (0.3 ; 1], so points near the limb keep some weight.
            out[w2++] = (fz * 0.7 + 0.3).toFloat()
        }
        return w2 / 3
    }

    /** Angle max (degrés) entre le centre de la vue et un coin de l'écran ; 90 si le coin
     *  est hors du disque. */
    fun viewRadiusDeg(w: Double, h: Double, zoom: Double): Double {
        val r = baseRadius(w, h) * zoom
        // rho is half the screen diagonal in pixels. For w=1000, h=500, zoom 4: r = 920, rho ≈
        // 559, giving about 37.4°.
        val rho = sqrt(w * w + h * h) * 0.5
        return if (rho >= r) 90.0 else asin(rho / r) * R2D
    }

    /** Le disque du niveau contient-il toute la vue (rayon [rho] autour du centre) ? */
    private fun covers(lv: Level, view: GView, rho: Double): Boolean {
        if (lv.capRadius >= 180) return true // couverture mondiale
        // By the triangle inequality, the whole view disc lies in the cap when center distance
        // plus view radius fits inside it.
        return angDistDeg(view.lat, view.lon, lv.capLat, lv.capLon) + rho <= lv.capRadius
    }

    /** Choix des niveaux à dessiner. Niveau principal : le plus FIN dont l'écart à l'écran reste
     *  ≥ [MIN_SPACING] et dont le disque contient la vue ; à défaut, le plus lâche des niveaux
     *  mondiaux. Niveau en fondu : le plus lâche des niveaux plus fins que le principal, d'écart
     *  à l'écran dans [MIN_SPACING·FADE_FROM ; MIN_SPACING[, qui contient la vue ; son opacité
     *  croît avec cet écart. */
    fun chooseLevels(levels: List<Level>, view: GView, w: Double, h: Double): LevelChoice {
        // This converts a spacing in degrees into pixels at the view center. For w=h=1000 at zoom
        // 1, r = 460, so 0.5° is about 4.0 px, which is at least MIN_SPACING.
        val scale = D2R * (baseRadius(w, h) * view.zoom)
        val rho = viewRadiusDeg(w, h, view.zoom)
        var primary = -1
        for (i in levels.indices) {
            val lv = levels[i]
            if (lv.spacing * scale < MIN_SPACING) continue
            if (!covers(lv, view, rho)) continue
            if (primary < 0 || lv.spacing < levels[primary].spacing) primary = i
        }
        // If no level has capRadius ≥ 180, the primary stays −1. An empty list also yields (−1,
        // −1, 0).
        if (primary < 0) {
            // Aucun niveau ne convient : repli sur le plus lâche des niveaux mondiaux.
            for (i in levels.indices) {
                if (levels[i].capRadius < 180) continue
                if (primary < 0 || levels[i].spacing > levels[primary].spacing) primary = i
            }
            return LevelChoice(primary, -1, 0.0)
        }
        var s = -1
        for (i in levels.indices) {
            val lv = levels[i]
            val ls = lv.spacing * scale
            if (ls >= MIN_SPACING || ls < MIN_SPACING * FADE_FROM) continue
            if (!(lv.spacing < levels[primary].spacing)) continue
            if (!covers(lv, view, rho)) continue
            if (s < 0 || lv.spacing > levels[s].spacing) s = i
        }
        // The fade band is [1.75 ; 2.5[ px. A spacing of 2.125 px gives alpha (2.125 − 1.75) /
        // 0.75 = 0.5.
        val alpha = if (s >= 0) clamp(
            (levels[s].spacing * scale - MIN_SPACING * FADE_FROM) /
                (MIN_SPACING * (1 - FADE_FROM)), 0.0, 1.0,
        ) else 0.0
        return LevelChoice(primary, s, alpha)
    }

    /** Taille de la pastille à l'écran : 0,36·écart, bornée à [0,6 ; 2]. */
    fun dotRadius(spacingPx: Double): Double = clamp(spacingPx * 0.36, 0.6, 2.0)

    /** Écart (pixels) entre deux points d'un niveau au zoom `zoom` — la grandeur que
     *  [chooseLevels] compare à [MIN_SPACING]. */
    fun levelSpacingPx(level: Level, w: Double, h: Double, zoom: Double): Double =
        level.spacing * baseRadius(w, h) * zoom * D2R

    /** Indice de la sortie visible la plus proche du toucher (distance écran) dans
     *  [hitRadius], ou −1. */
    fun hitTest(view: GView, w: Double, h: Double, exits: List<GExit>, px: Double, py: Double, hitRadius: Double): Int {
        var best = -1; var bestD = 0.0
        val r2 = hitRadius * hitRadius
        for (i in exits.indices) {
            val p = project(view, w, h, exits[i].lat, exits[i].lon)
            // Points near the limb are excluded because their projections are squeezed together.
            if (p.depth <= HIT_MIN_DEPTH) continue
            val d = (p.x - px) * (p.x - px) + (p.y - py) * (p.y - py)
            if (d > r2) continue
            // Squared distances avoid a sqrt. On a tie the lowest index wins.
            if (best < 0 || d < bestD) { bestD = d; best = i }
        }
        return best
    }

    /** Vue cible pour une sortie : centrée dessus, zoom de cadrage de sa région (même id, sinon
     *  une région à ≤ 1°), sinon [NO_REGION_ZOOM]. */
    fun focusTarget(exit: GExit, regions: List<Region>): GView {
        // An id match wins over proximity. Among nearby regions, list order decides.
        val r = regions.firstOrNull { it.id == exit.id }
            ?: regions.firstOrNull { angDistDeg(it.lat, it.lon, exit.lat, exit.lon) <= 1.0 }
        return GView(
            lat = exit.lat, lon = wrap180(exit.lon),
            zoom = if (r != null) focusZoom(r.focusHalfSpan) else NO_REGION_ZOOM,
        )
    }

    /** Chemin de vol entre deux vues : grand cercle pour la position, largeur de vue lissée
     *  (paramètre ρ = [FLY_RHO]). */
    fun flyPath(from: GView, to: GView): FlyPath {
        val a = unitVector(from.lat, from.lon)
        val b = unitVector(to.lat, to.lon)
        val omega = acos(clamp(a[0] * b[0] + a[1] * b[1] + a[2] * b[2], -1.0, 1.0))
        // VIEW_WIDTH_Z1 / zoom is the shorter screen side measured in globe radii. With focusZoom,
        // 0.92 = 2·R1_FACTOR, so a region's full span 2·halfSpan fills that side. For example,
        // halfSpan 10° gives zoom ≈ 6.23.
        val u0 = VIEW_WIDTH_Z1 / from.zoom
        val u1 = VIEW_WIDTH_Z1 / to.zoom
        val rhoR = FLY_RHO
        val rho2 = rhoR * rhoR
        val rho4 = rho2 * rho2
        // Arc quasi nul : homothétie pure, sans panoramique.
        val still = omega < 1e-6
        val r0: Double
        val uEnd: Double // longueur du chemin
        if (still) {
            r0 = 0.0
            // This is negative when zooming in (u1 < u0). flyAt then gets u = u0·exp(s) shrinking
            // from u0 to exactly u1.
            uEnd = ln(u1 / u0) / rhoR
        } else {
            // r0 and uEnd place both ends on the smooth zoom-pan curve for arc omega and view
            // widths u0, u1. uEnd is the total path parameter that flyAt scales by the eased time.
            r0 = -asinh((u1 * u1 - u0 * u0 + rho4 * omega * omega) / (2 * u0 * rho2 * omega))
            uEnd = (-asinh((u1 * u1 - u0 * u0 - rho4 * omega * omega) / (2 * u1 * rho2 * omega)) - r0) / rhoR
        }
        return FlyPath(from.copy(), to.copy(), a, b, omega, u0, u1, still, r0, uEnd)
    }

    fun flyAt(path: FlyPath, t: Double): GView {
        if (t <= 0) return path.from.copy()
        if (t >= 1) return path.to.copy()
        val te = easeInOutCubic(t)
        val a = path.s * te
        val u: Double // largeur de vue à l'instant te
        val s: Double
        var xi = te // position normalisée le long de l'arc [0,1]
        if (path.still) {
            s = FLY_RHO * a
            u = path.w0 * exp(s)
        } else {
            s = path.r0 + FLY_RHO * a
            val c = cosh(path.r0)
            val rhoOmega = FLY_RHO * FLY_RHO * path.omega
            xi = path.w0 / rhoOmega * (tanh(s) * c - sinh(path.r0))
            u = path.w0 * c / cosh(s)
        }
        // Rounding can push the arc fraction slightly outside [0, 1], which would overshoot the
        // slerp.
        val xi0 = clamp(xi, 0.0, 1.0)
        val lat: Double
        val lon: Double
        if (path.omega < 1e-6) { // arc quasi nul : pas de panoramique
            lat = path.to.lat
            lon = path.to.lon
        } else if (path.omega > PI - 0.001) { // quasi antipodes : slerp dégénère → interpolation linéaire
            lat = path.from.lat + (path.to.lat - path.from.lat) * xi0
            lon = path.from.lon + wrap180(path.to.lon - path.from.lon) * xi0
        } else {
            val sOmega = sin(path.omega)
            val w0 = sin((1 - xi0) * path.omega) / sOmega
            val w1 = sin(xi0 * path.omega) / sOmega
            val m = doubleArrayOf(
                w0 * path.a[0] + w1 * path.b[0],
                w0 * path.a[1] + w1 * path.b[1],
                w0 * path.a[2] + w1 * path.b[2],
            )
            lat = asin(clamp(m[2], -1.0, 1.0)) * R2D
            lon = atan2(m[1], m[0]) * R2D
        }
        // This inverts width = VIEW_WIDTH_Z1 / zoom. The floor at 1 stops a long flight from
        // zooming out past the whole globe.
        return GView(lat, wrap180(lon), max(1.0, VIEW_WIDTH_Z1 / u))
    }

    fun dragView(view: GView, w: Double, h: Double, dx: Double, dy: Double): GView {
        val r = baseRadius(w, h) * view.zoom
        // One pixel is 1/r radian at the center. For r=460, a 46 px drag moves about 5.7°.
        val lat = clamp(view.lat + dy / r * R2D, -LAT_CLAMP, LAT_CLAMP)
        val lon = wrap180(view.lon - dx / r * R2D)
        return GView(lat, lon, view.zoom)
    }

    fun idleStep(view: GView, dtSec: Double): GView {
        // A long gap between frames, such as a paused app, advances at most 0.1 s, which is 0.3°.
        val dt = clamp(dtSec, 0.0, IDLE_DT_MAX)
        return GView(view.lat, wrap180(view.lon - dt * IDLE_SPEED), view.zoom)
    }

    fun clamp(v: Double, lo: Double, hi: Double): Double {
        if (v < lo) return lo
        if (v > hi) return hi
        return v
    }

    /** Zoom de cadrage d'une région de demi-étendue [halfSpanDeg] (degrés). */
    fun focusZoom(halfSpanDeg: Double): Double = 1.0 / (halfSpanDeg * 0.92 * D2R)

    /** Ramène une longitude dans ]−180 ; 180]. */
    fun wrap180(lon: Double): Double {
        // The double modulo handles negative input. 190 gives −170, and both −180 and 540 give
        // 180.
        val x = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
        return if (x == -180.0) 180.0 else x
    }

    /** Lecteur de varints (7 bits par octet, 5 octets au plus) dans [u8], borné par `end`. */
    private class Cursor(val u8: ByteArray, var p: Int) {
        /**
         * This is little-endian base 128, low seven bits first. The value is accumulated with a
         * multiplier rather than a shift. Bytes 0xAC 0x02 give 44 + 2·128 = 300. Five bytes cap
         * the result below 2^35.
         */
        fun varint(end: Int): Long {
            var shift = 0L
            var mul = 1L
            var i = 0
            while (i < 5) {
                if (p >= end) throw GlobeFormatException("globe: varint tronqué")
                val b = u8[p++].toInt() and 0xFF
                shift += (b and 0x7F) * mul
                if ((b and 0x80) == 0) return shift // 5 octets de 7 bits = 35 bits au plus
                mul *= 128L
                i++
            }
            throw GlobeFormatException("globe: varint trop long")
        }
    }
} // — CŒUR —
