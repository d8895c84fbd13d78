/*
 * Hosts a single Compose screen for a Bluetooth LE sensor device, with connection control,
 * heart-rate display, recording commands, Wi-Fi setup and a debug log. UI state lives in
 * remembered state holders inside LorbeZoApp. A BleManager listener writes device events into that
 * state, and the buttons send text commands back through the same manager. Connecting checks
 * runtime permissions first: it either starts a scan at once or asks the user, and the permission
 * callback starts the scan. Leaving the composition disconnects the manager.
 */
package com.lorbezo.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared palette for the screen: background, accents, card fill, primary and secondary text; every
 * card and label below picks from these constants.
 */
private val Fundo = Color(0xFF080D19)
private val Azul = Color(0xFF168BFF)
private val AzulClaro = Color(0xFF45C8FF)
private val Cartao = Color(0xFF111D30)
private val Texto = Color(0xFFEAF4FF)
private val Secundario = Color(0xFF8EA6C2)

/**
 * Entry activity; it only installs the Compose content, so all state and Bluetooth handling belong
 * to LorbeZoApp's composition.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LorbeZoApp() }
    }
}

/**
 * Picks the runtime permissions that BLE scanning and connecting need on the running OS level.
 * Android 12 (API 31, VERSION_CODES.S) and later use the dedicated Bluetooth permissions; older
 * versions require fine location for scans. The same array is both checked and requested, so the
 * two paths stay in step.
 */
private fun requiredBlePermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * True only when every permission from requiredBlePermissions is granted; one denied entry makes
 * the whole check fail, and conectar then launches the request dialog.
 */
private fun hasBlePermissions(context: Context): Boolean {
    return requiredBlePermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}

@Composable
fun LorbeZoApp() {
    val context = LocalContext.current

    // Screen state follows; each holder is remembered so it survives recomposition, and the
    // BleManager listener and the button handlers are the only writers.
    val status = remember { mutableStateOf("Dispositivo desconectado") }
    val conectado = remember { mutableStateOf(false) }
    val gravando = remember { mutableStateOf(false) }
    val bpm = remember { mutableIntStateOf(0) }
    val ultimaTelemetria = remember { mutableStateOf("Aguardando dados do sensor") }
    val wifiStatus = remember { mutableStateOf("Wi-Fi: sem informação") }
    // Wi-Fi networks reported by the device; it is cleared before a new scan and filled page by
    // page, or replaced whole when the full list arrives.
    val redes = remember { mutableStateListOf<WifiNetwork>() }
    val debugLog = remember { mutableStateListOf<String>() }
    val clipboard = LocalClipboardManager.current

    // Mantém no máximo as 80 linhas mais recentes do log.
    fun logDebug(debugLog: SnapshotStateList<String>, msg: String) {
        // A new formatter is built on each call and stamps the device-local wall time, e.g.
        // "14:03:27 connected".
        val hora = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        debugLog.add("$hora $msg")

        // Drops the oldest entries from the front; after the 81st add, index 0 is removed and 80
        // remain.
        while (debugLog.size > 80) {
            debugLog.removeAt(0)
        }
    }

    // Keyed on context, so a different context builds a new manager and listener; each callback
    // only copies event data into the state above, which triggers recomposition.
    val bleManager = remember(context) {
        BleManager(
            context = context,
            listener = object : BleManager.Listener {
                override fun onLog(message: String) {
                    logDebug(debugLog, message)
                }

                override fun onStatusChanged(message: String) {
                    status.value = message
                }

                // On a disconnect, recording is also marked stopped and the status text is reset,
                // overwriting whatever status message arrived before it.
                override fun onConnectionStateChanged(isConnected: Boolean) {
                    conectado.value = isConnected

                    if (!isConnected) {
                        gravando.value = false
                        status.value = "Dispositivo desconectado"
                    }
                }

                override fun onRecordingStateChanged(isRecording: Boolean) {
                    gravando.value = isRecording
                }

                override fun onBpmChanged(value: Int) {
                    bpm.intValue = value
                }

                override fun onTelemetryChanged(value: String) {
                    ultimaTelemetria.value = value
                }

                override fun onWifiStatusChanged(value: String) {
                    wifiStatus.value = value
                }

                // Merges one page into the list, keeping only entries whose SSID is not present
                // yet; e.g. a page of A and B when A is already listed adds just B.
                override fun onWifiListPageReceived(entries: List<WifiNetwork>, totalPages: Int) {
                    for (entry in entries) {
                        if (redes.none { it.ssid == entry.ssid }) redes.add(entry)
                    }
                }

                // The complete list replaces anything gathered from partial pages, so stale or
                // duplicate entries from paging do not survive.
                override fun onWifiListReady(networks: List<WifiNetwork>) {
                    redes.clear()
                    redes.addAll(networks)
                    status.value = "Redes Wi-Fi lidas"
                }
            }
        )
    }

    // Routes the manager's debug callback into the same capped log; when the effect leaves
    // composition or the manager key changes, the old manager is disconnected.
    DisposableEffect(bleManager) {
        bleManager.onDebug = { logDebug(debugLog, it) }
        onDispose { bleManager.disconnect() }
    }

    // Registered during composition so it can be launched from a click; the result arrives in this
    // callback after the system dialog closes.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.all { it }

        // The scan starts only if every requested permission came back true; if the result map is
        // empty, all() yields true and the scan still starts.
        if (granted) {
            bleManager.startScan()
        } else {
            status.value = "Permissões Bluetooth não concedidas."
        }
    }

    // Handles the main connect button as a toggle. When connected, it disconnects and sets the
    // state to disconnected right away instead of waiting for the listener. Otherwise it scans if
    // permissions are already granted, or launches the request and leaves the scan to the launcher
    // callback.
    fun conectar(
        context: Context,
        bleManager: BleManager,
        permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        debugLog: SnapshotStateList<String>,
        conectado: MutableState<Boolean>,
        gravando: MutableState<Boolean>,
        status: MutableState<String>
    ) {
        // Logs the permission state before branching, so the debug panel shows why a tap did or
        // did not start a scan.
        logDebug(debugLog, "Toque em conectar | permissoes BLE concedidas=${hasBlePermissions(context)}")

        // Disconnect path: both flags are cleared here, and the listener's later connection
        // callback sets the same values again.
        if (conectado.value) {
            bleManager.disconnect()
            conectado.value = false
            gravando.value = false
            status.value = "Desconectando..."
            return
        }

        if (hasBlePermissions(context)) {
            bleManager.startScan()
        } else {
            permissionLauncher.launch(requiredBlePermissions())
        }
    }

    MaterialTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Fundo
        ) {
            // The whole column scrolls, because the cards and the growing debug text can be taller
            // than the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = "LORBEZO",
                    color = AzulClaro,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 4.sp
                )

                Text(
                    text = "MONITORAMENTO INTELIGENTE",
                    color = Secundario,
                    fontSize = 10.sp,
                    letterSpacing = 2.sp
                )

                Spacer(modifier = Modifier.height(32.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Cartao)
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "CONEXÃO BLUETOOTH",
                            color = Secundario,
                            fontSize = 12.sp
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Shows the latest status from the manager or from conectar; accent color
                        // only while connected.
                        Text(
                            text = status.value,
                            color = if (conectado.value) AzulClaro else Texto,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Label and action both follow conectado, so the same button connects or
                        // disconnects.
                        Button(
                            onClick = {
                                conectar(
                                    context = context,
                                    bleManager = bleManager,
                                    permissionLauncher = permissionLauncher,
                                    debugLog = debugLog,
                                    conectado = conectado,
                                    gravando = gravando,
                                    status = status
                                )
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Azul)
                        ) {
                            Text(
                                text = if (conectado.value) {
                                    "Desconectar"
                                } else {
                                    "Conectar dispositivo"
                                }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(22.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Cartao)
                ) {
                    Column(
                        modifier = Modifier.padding(22.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "FREQUÊNCIA CARDÍACA",
                            color = Secundario,
                            fontSize = 12.sp,
                            letterSpacing = 1.sp
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        Row(
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // Only positive readings are shown; 0, the initial value, displays
                            // "--" so no reading is never shown as a real rate.
                            Text(
                                text = if (bpm.intValue > 0) "${bpm.intValue}" else "--",
                                color = AzulClaro,
                                fontSize = 58.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Text(
                                text = " BPM",
                                color = Secundario,
                                fontSize = 14.sp,
                                modifier = Modifier.padding(bottom = 12.dp)
                            )
                        }

                        // The caption uses the same bpm > 0 test as the number above, so the two
                        // always agree.
                        Text(
                            text = if (bpm.intValue > 0) {
                                "Dados recebidos do ESP32"
                            } else {
                                "Aguardando dados do sensor"
                            },
                            color = Secundario,
                            fontSize = 11.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Cartao)
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "MONITORAMENTO",
                            color = Secundario,
                            fontSize = 12.sp,
                            letterSpacing = 1.sp
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        Text(
                            text = if (gravando.value) "● Gravação ativa" else "○ Gravação parada",
                            color = if (gravando.value) AzulClaro else Texto,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Recording is marked active only if sendCommand reports success; a
                            // failed send leaves the button enabled so the user can retry.
                            Button(
                                onClick = {
                                    if (bleManager.sendCommand("START")) gravando.value = true
                                },
                                modifier = Modifier.weight(1f),
                                enabled = conectado.value && !gravando.value,
                                colors = ButtonDefaults.buttonColors(containerColor = Azul)
                            ) {
                                Text("Iniciar")
                            }

                            // Mirror of Iniciar: enabled only while recording, and the flag is
                            // cleared only after STOP is sent successfully.
                            OutlinedButton(
                                onClick = {
                                    if (bleManager.sendCommand("STOP")) gravando.value = false
                                },
                                modifier = Modifier.weight(1f),
                                enabled = conectado.value && gravando.value
                            ) {
                                Text("Parar")
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // Sends CLEAR whenever connected, whatever the recording state; no local
                        // state changes here.
                        OutlinedButton(
                            onClick = { bleManager.sendCommand("CLEAR") },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = conectado.value
                        ) {
                            Text("Limpar gravação")
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Disabled while disconnected; each callback maps one user action to one text
                // command sent through the manager.
                WifiCard(
                    enabled = conectado.value,
                    wifiStatus = wifiStatus.value,
                    networks = redes,
                    onScan = {
                        redes.clear()
                        bleManager.sendCommand("NET_SCAN")
                    },
                    onStatus = {
                        bleManager.sendCommand("NET_STATUS")
                    },
                    onSave = { slot, ssid, pass ->
                        // Campos separados por TAB.
                        bleManager.sendCommand("NET_SAVE:$slot\t$ssid\t$pass")
                    },
                    onUse = { modo ->
                        bleManager.sendCommand("NET_USE:$modo")
                    }
                )

                Spacer(modifier = Modifier.height(14.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Cartao)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "DEBUG",
                            color = Secundario,
                            fontSize = 12.sp,
                            letterSpacing = 1.sp
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Copies the whole visible log, one entry per line, as plain text.
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(debugLog.joinToString("\n")))
                                }
                            ) {
                                Text("Copiar log")
                            }

                            OutlinedButton(
                                onClick = { debugLog.clear() }
                            ) {
                                Text("Limpar log")
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // While the log is empty, a hint to tap connect is shown instead;
                        // otherwise the entries appear oldest first, at most 80 lines because of
                        // logDebug.
                        Text(
                            text = if (debugLog.isEmpty()) {
                                "Toque em Conectar dispositivo"
                            } else {
                                debugLog.joinToString("\n")
                            },
                            color = Secundario,
                            fontSize = 10.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                Text(
                    text = "ÚLTIMA TELEMETRIA",
                    color = AzulClaro,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )

                // Raw text of the last telemetry message from the listener; it keeps its initial
                // waiting text until the first message arrives.
                Text(
                    text = ultimaTelemetria.value,
                    color = Secundario,
                    fontSize = 10.sp
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = "LORBEZO • PROTÓTIPO",
                    color = Secundario,
                    fontSize = 10.sp,
                    letterSpacing = 2.sp
                )
            }
        }
    }
}
