package com.syrodex.app.ui.screens

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.data.UiVpn
import com.syrodex.app.ui.globe.GlobeCanvas
import com.syrodex.app.ui.globe.GlobeColors
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.vpn.VpnExits
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * L'onglet VPN : le globe des sorties, la sortie choisie, l'état (titre, IP publique, message),
 * le bouton connecter/déconnecter et la liste des sorties. L'accord Android (VpnService) est
 * demandé avant la connexion quand il manque.
 */
@Composable
fun VpnScreen(backend: UiBackend) {
    val scope = rememberCoroutineScope()
    val vpn by backend.vpn.collectAsState()
    val selected by backend.vpnExit.collectAsState()
    val exits by backend.vpnExits.collectAsState()
    // The exit clicked and not yet reached by the real state.
    var pending by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var afterConsent by remember { mutableStateOf<String?>(null) }
    val s = UiRules.vpnEffective(vpn ?: UiVpn(exit = selected ?: VpnExits.DEFAULT_ID), pending)

    LaunchedEffect(Unit) { refreshVpnExits(backend) }
    LaunchedEffect(notice) {
        if (notice != null) { delay(UiRules.EXIT_NOTICE_MS); notice = null }
    }

    fun connect(exit: String) {
        pending = exit
        failure = null
        scope.launch {
            try {
                backend.vpnConnect(exit)
            } catch (e: Exception) {
                failure = e.message ?: "Connexion impossible. Réessaie dans un instant."
            } finally {
                pending = null
            }
        }
    }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val exit = afterConsent
        afterConsent = null
        if (r.resultCode == Activity.RESULT_OK && exit != null) connect(exit)
    }
    fun connectAsked(exit: String) {
        val intent = try { backend.vpnPrepareIntent() } catch (_: Exception) { null }
        if (intent == null) { connect(exit); return }
        afterConsent = exit
        consent.launch(intent)
    }
    fun onExit(e: VpnExit) {
        when (UiRules.exitClickAction(e, s)) {
            "connect" -> connectAsked(e.id)
            "unavailable" -> notice = "${e.city} : ${UiRules.exitAvailability(e)}"
        }
    }

    val current = VpnExits.find(exits, s.exit)
    val connected = s.exit.takeIf { s.state == "connected" }
    val connecting = s.exit.takeIf { s.state == "connecting" }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GlobeCanvas(
            exits = exits,
            connected = connected,
            connecting = connecting,
            selected = selected,
            focus = connected ?: connecting ?: selected,
            colors = GlobeColors.of(isSystemInDarkTheme(), MaterialTheme.colorScheme.background),
            label = UiRules.globeLabel(s.state, current),
            onExit = ::onExit,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        )
        Text(UiRules.vpnTitle(s), style = MaterialTheme.typography.titleMedium)
        Text(UiRules.vpnPlace(current), style = MaterialTheme.typography.bodyLarge)
        UiRules.vpnRoute(current).takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        if (s.state == "connected" && s.ipAfter != null) Text("IP publique : ${s.ipAfter}", style = MaterialTheme.typography.bodyMedium)
        (failure ?: UiRules.vpnMessage(s))?.let { Text(it, color = if (s.state == "error" || failure != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (UiRules.vpnActive(s)) scope.launch {
                    try { backend.vpnDisconnect() } catch (e: Exception) { failure = e.message }
                } else connectAsked(selected ?: s.exit)
            },
            enabled = backend.vpnAvailable,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(UiRules.vpnButton(s)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (chip in UiRules.VPN_CHIPS) AssistChip(onClick = {}, label = { Text(chip) })
        }
        Text(UiRules.VPN_HINT, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        HorizontalDivider()
        if (exits.isEmpty()) Text(UiRules.EXITS_EMPTY)
        for (e in exits) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = UiRules.exitSelectable(e)) { onExit(e) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(UiRules.vpnPlace(e), Modifier.weight(1f))
                Text(
                    UiRules.exitAvailability(e),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
