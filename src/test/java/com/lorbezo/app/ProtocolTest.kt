/*
 * Checks the protocol rules the jobs rely on, by driving the watch's notifications and writes
 * directly: line framing, command chunking around the MTU exchange, scan matching, joined Wi-Fi
 * pages and failed links.
 */
package com.lorbezo.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothStatusCodes
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: lines, command writes, finding the watch, Wi-Fi pages, failed links. */
class ProtocolTest : WatchTest() {
    @Test
    fun repliesSplitOverNotificationsAndTwoLinesInOneAreRead() {
        val watch = connect()
        // "BPM:9" and "3\n" join into BPM:93, and the rest of that notification holds a second
        // whole line, REC:1.
        watch.notify(watch.telemetry, "BPM:9".toByteArray())
        watch.notify(watch.telemetry, "3\nREC:1\n".toByteArray())
        val status = "NET_STATUS:router Café\n".toByteArray()
        // Byte 22 falls inside the two-byte UTF-8 é, so bytes must be joined before decoding.
        watch.notify(watch.media, status.copyOfRange(0, 22))
        watch.notify(watch.media, status.copyOfRange(22, status.size))
        settle()
        compose.onNodeWithText("93").assertExists()
        compose.onNodeWithText("● Gravação ativa").assertExists()
        compose.onNodeWithText("REC:1").assertExists()
        compose.onNodeWithText("router Café").assertExists()
    }

    @Test
    fun commandsGoIn20ByteChunksBeforeTheMtuAndWholeAfter() {
        // Only 300 ms of looper time, so the first save is written before the MTU is raised.
        val watch = connect(millis = 300)
        compose.onNodeWithText("SSID").performScrollTo().performTextInput("Rede do Escritorio")
        tap("Salvar SSID + senha")
        // "NET_SAVE:router", a tab, the 18-character SSID and a tab make 35 bytes: a full 20-byte
        // write the watch treats as continued, then 15.
        assertEquals(listOf(20, 15), watch.writes.map { it.size })
        assertEquals("Rede do Escritorio" to "", watch.saved["router"])
        settle(300)
        tap("Salvar SSID + senha")
        // Once the MTU is up, the same 35 bytes go in one write.
        assertEquals(listOf(20, 15, 35), watch.writes.map { it.size })

        val stack = shadowOf(shadowOf(watch.device).bluetoothGatts.last())
        // The refused save adds nothing to writes, and the next save still goes out.
        stack.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        tap("Salvar SSID + senha")
        stack.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        tap("Salvar SSID + senha")
        assertEquals("a refused write holds no later one back", listOf(20, 15, 35, 35), watch.writes.map { it.size })
    }

    @Test
    fun scanFindsTheWatchByItsServiceUuidAlone() {
        // With no name, the advertisement carries only the 128-bit service UUID.
        connect(LorbeZoWatch(name = null, bonded = false))
        compose.onNodeWithText("LorbeZo conectado e pronto!").assertExists()
    }

    @Test
    fun wifiPagesAreJoinedWithEachSsidOnce() {
        val networks = listOf(WifiNetwork("Casa", -48, false), WifiNetwork("Loja", -60, true),
            WifiNetwork("Casa", -71, false))
        connect(LorbeZoWatch(networks = networks))
        tap("Escanear redes")
        compose.onNodeWithText("Casa  (-48 dBm)").assertExists()
        compose.onNodeWithText("Loja  (-60 dBm) • aberta").assertExists()
        // The second page repeats Casa; only its first entry, at -48 dBm, is listed.
        compose.onNodeWithText("Casa  (-71 dBm)").assertDoesNotExist()
    }

    @Test
    fun aFailedLinkIsToldAndLeftClosed() {
        connect(LorbeZoWatch(connectStatus = BluetoothGatt.GATT_FAILURE))
        // The watch reports GATT_FAILURE, whose value is the 257 shown.
        compose.onNodeWithText("Erro na conexão Bluetooth (código 257).").assertExists()
        compose.onNodeWithText("Conectar dispositivo").assertExists()

        // A random service UUID leaves discovery without the LorbeZo service.
        connect(LorbeZoWatch(serviceUuid = UUID.randomUUID()))
        compose.onNodeWithText("Erro: serviço LorbeZo não encontrado.").assertExists()
        compose.onNodeWithText("Conectar dispositivo").assertExists()
    }
}
