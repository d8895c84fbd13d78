/*
 * Drives each job of the app through MainActivity's screen, finding controls by their Portuguese
 * texts. Most tests call connect, which grants the Bluetooth permissions, taps the connect button
 * and advances the main looper so the watch's posted GATT callbacks run. The tests then act
 * through the returned watch, whose fields (recording, samples, saved, mode) record which commands
 * arrived.
 */
package com.lorbezo.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Each job of the app, from MainActivity, with the watch stand-in in reach. */
class JobsTest : WatchTest() {
    @Test
    fun connectAsksForThePermissionsThenFindsTheWatchByScan() {
        // Not bonded, so only the scan can find it; permissions are not yet granted, so the tap
        // first requests them.
        val watch = LorbeZoWatch(bonded = false)
        tap("Conectar dispositivo")
        assertTrue(shadowOf(compose.activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.BLUETOOTH_SCAN))
        answerPermissions(granted = true)
        settle(1000)
        compose.onNodeWithText("LorbeZo conectado e pronto!").assertExists()
        compose.onNodeWithText("Desconectar").assertExists()
        assertTrue(shadowOf(watch.device).bluetoothGatts.isNotEmpty())
    }

    @Test
    fun disconnectByTheButtonOrByTheWatchResetsTheScreen() {
        val watch = connect()
        tap("Iniciar")
        tap("Desconectar")
        assertReset()
        // The same watch is reused, as its connection interceptor stays on the device.
        connect(watch)
        tap("Iniciar")
        // settle runs this posted disconnection; the screen must reset just as it did for the
        // button.
        watch.dropLink()
        settle()
        assertReset()
    }

    private fun assertReset() {
        compose.onNodeWithText("Dispositivo desconectado").assertExists()
        compose.onNodeWithText("○ Gravação parada").assertExists()
        compose.onNodeWithText("Iniciar").assertIsNotEnabled()
        compose.onNodeWithText("Conectar dispositivo").assertExists()
    }

    @Test
    fun heartRateShowsInItsCard() {
        val watch = connect()
        watch.sendBpm(72)
        settle()
        // The card shows only the number from "BPM:72".
        compose.onNodeWithText("72").assertExists()
        compose.onNodeWithText("Dados recebidos do ESP32").assertExists()
    }

    @Test
    fun lastTelemetryLineShows() {
        val watch = connect()
        watch.sendBpm(64)
        settle()
        compose.onNodeWithText("BPM:64").assertExists()
    }

    @Test
    fun recordingStartsStopsClearsAndFollowsTheWatch() {
        val watch = connect()
        tap("Iniciar")
        assertTrue(watch.recording)
        compose.onNodeWithText("● Gravação ativa").assertExists()
        watch.sendBpm(70)
        watch.sendBpm(71)
        tap("Parar")
        assertEquals(false, watch.recording)
        compose.onNodeWithText("○ Gravação parada").assertExists()
        tap("Limpar gravação")
        assertTrue(watch.samples.isEmpty())
        // CLEAR is answered with the count taken before clearing: the two readings, 70 and 71,
        // sent while recording.
        compose.onNodeWithText("OK CLEAR 2", substring = true).assertExists()
        // An unprompted REC:1 turns the screen back to active, so the indicator follows the watch,
        // not only the buttons.
        watch.notify(watch.telemetry, "REC:1\n".toByteArray())
        settle()
        compose.onNodeWithText("● Gravação ativa").assertExists()
    }

    @Test
    fun wifiScanListsTheNetworksAndFillsTheSsid() {
        connect()
        tap("Escanear redes")
        compose.onNodeWithText("Redes Wi-Fi lidas").assertExists()
        // Three networks at two per page come as NET_LIST:1/2 and NET_LIST:2/2; open ones get "•
        // aberta".
        compose.onNodeWithText("Casa  (-48 dBm)").assertExists()
        compose.onNodeWithText("Cafe Livre  (-67 dBm) • aberta").assertExists()
        tap("Vizinho  (-80 dBm)")
        // Vizinho came on page two, so both pages were joined.
        compose.onNodeWithText("SSID").assert(hasText("Vizinho"))
    }

    @Test
    fun wifiStatusShowsTheWatchsReply() {
        connect()
        tap("Status")
        compose.onNodeWithText("modo auto; router -; hotspot -").assertExists()
    }

    @Test
    fun wifiSaveSendsTheSlotTheTrimmedSsidAndThePassword() {
        val watch = connect()
        // The first Hotspot control picks the save slot; the second sets the mode.
        tap("Hotspot")
        compose.onNodeWithText("SSID").performScrollTo().performTextInput("  Minha Rede ")
        tap("Salvar SSID + senha")
        assertEquals("Minha Rede" to "", watch.saved["hotspot"])
        tap("Rede 1")
        compose.onNodeWithText("SSID").performTextReplacement("x".repeat(40))
        compose.onNodeWithText("Senha (vazia se rede aberta)").performTextInput(" p".repeat(40))
        tap("Salvar SSID + senha")
        // The 40-character SSID is cut to 32; the 80-character password keeps its first 63
        // characters, leading space included.
        assertEquals("x".repeat(32) to " p".repeat(40).take(63), watch.saved["router"])
    }

    @Test
    fun wifiModeButtonsSetTheWatchsMode() {
        val watch = connect()
        // Index 1 skips the slot selector that shows the same text.
        tap("Hotspot", 1)
        assertEquals("hotspot", watch.mode)
        tap("Auto")
        assertEquals("auto", watch.mode)
        tap("Rede 1", 1)
        assertEquals("router", watch.mode)
    }

    @Test
    fun debugLogKeepsTimedLinesCopiesAndClears() {
        val watch = connect()
        compose.onNodeWithText("LorbeZo pronto.", substring = true).assertExists()
        // Ninety lines overflow the log, which keeps the newest 80, linha 10 to 89.
        repeat(90) { watch.notify(watch.media, "linha $it\n".toByteArray()) }
        settle()
        val log = compose.onNodeWithText("linha 89", substring = true)
        val lines = log.fetchSemanticsNode().config[SemanticsProperties.Text]
            .joinToString().lines()
        assertEquals(80, lines.size)
        // Each line is stamped HH:MM:SS, and all are linha lines, so "LorbeZo pronto." was dropped
        // too.
        assertTrue(lines.all { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d linha \\d+")) })
        tap("Copiar log")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets exactly the shown lines, joined by newlines.
        assertEquals(lines.joinToString("\n"), clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap("Limpar log")
        compose.onNodeWithText("Toque em Conectar dispositivo").assertExists()
    }

    @Test
    fun harmlessMistakesAreTold() {
        // Neither bonded nor advertising, so no scan finds it.
        val watch = LorbeZoWatch(bonded = false, inReach = false)
        tap("Conectar dispositivo")
        answerPermissions(granted = false)
        compose.onNodeWithText("Permissões Bluetooth não concedidas.").assertExists()

        shadowOf(watch.adapter).setEnabled(false)
        // connect grants the permissions, so the disabled-adapter check is reached.
        connect(watch)
        compose.onNodeWithText("Ative o Bluetooth do celular.").assertExists()

        shadowOf(watch.adapter).setEnabled(true)
        connect(watch)
        compose.onNodeWithText("Procurando LorbeZo...").assertExists()
        // Fifteen seconds of looper time let the scan end without a result.
        settle(15000)
        compose.onNodeWithText("Nenhum LorbeZo encontrado.").assertExists()
    }

    @Test
    fun blankSsidKeepsSaveDisabled() {
        connect()
        // Whitespace alone counts as a blank SSID once trimmed.
        compose.onNodeWithText("SSID").performScrollTo().performTextInput("   ")
        compose.onNodeWithText("Salvar SSID + senha").assertIsNotEnabled()
    }
}
