/*
 * A Compose card edits the watch's Wi-Fi settings and hands all real work to the callbacks it is
 * given. It keeps the chosen slot, the SSID and the password in its own remembered state. Scan
 * results arrive through networks, and tapping one copies its SSID into the field. Save sends the
 * slot, the trimmed SSID and the raw password to onSave, and the three mode buttons send a fixed
 * string to onUse. The enabled flag gates every callback button, but not the network list, the
 * chips or the text fields.
 */
package com.lorbezo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Private palette used only by this card.
 */
private val WifiCartao = Color(0xFF111D30)
private val WifiTexto = Color(0xFFEAF4FF)
private val WifiSecundario = Color(0xFF8EA6C2)
private val WifiDestaque = Color(0xFF45C8FF)
private val WifiAzul = Color(0xFF168BFF)

data class WifiNetwork(val ssid: String, val rssi: Int, val open: Boolean)

/**
 * Card para configurar o Wi-Fi do relógio: digitalizar redes, salvar credenciais (slot
 * Router ou Hotspot), consultar status e definir qual rede usar.
 */
@Composable
fun WifiCard(
    enabled: Boolean,
    wifiStatus: String,
    networks: List<WifiNetwork>,
    onScan: () -> Unit,
    onStatus: () -> Unit,
    onSave: (slot: String, ssid: String, pass: String) -> Unit,
    onUse: (mode: String) -> Unit
) {
    // slot only ever holds "router" or "hotspot", and that exact string is passed unchanged to
    // onSave. This state survives recomposition but resets if the card leaves composition.
    var slot by remember { mutableStateOf("router") }
    var ssid by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // One color set is built here and shared by both text fields so they look the same.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = WifiTexto,
        unfocusedTextColor = WifiTexto,
        cursorColor = WifiDestaque,
        focusedBorderColor = WifiDestaque,
        unfocusedBorderColor = WifiSecundario,
        focusedLabelColor = WifiDestaque,
        unfocusedLabelColor = WifiSecundario
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = WifiCartao)
    ) {
        Column(Modifier.padding(20.dp)) {
            Text("WI-FI DO RELÓGIO", color = WifiSecundario, fontSize = 12.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // wifiStatus is shown exactly as the caller supplies it; the card never changes it.
            Text(wifiStatus, color = WifiTexto, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onScan, enabled = enabled) { Text("Escanear redes") }
                OutlinedButton(onClick = onStatus, enabled = enabled) { Text("Status") }
            }
            // The whole list, including its spacer, is left out when there are no networks.
            if (networks.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Each entry reads as "ssid  (rssi dBm)", plus " • aberta" when open; for example,
                // Casa at -60 open shows "Casa  (-60 dBm) • aberta". Tapping sets only the SSID
                // field, leaving the password and slot as they were, and skips the 32-character
                // cut.
                networks.forEach { n ->
                    TextButton(onClick = { ssid = n.ssid }) {
                        Text(
                            "${n.ssid}  (${n.rssi} dBm)${if (n.open) " • aberta" else ""}",
                            color = WifiDestaque, fontSize = 13.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = slot == "router", onClick = { slot = "router" }, label = { Text("Rede 1") })
                FilterChip(selected = slot == "hotspot", onClick = { slot = "hotspot" }, label = { Text("Hotspot") })
            }
            Spacer(Modifier.height(8.dp))
            // take(32) truncates typed or pasted text, so a 40-character paste keeps its first 32
            // characters.
            OutlinedTextField(
                value = ssid, onValueChange = { ssid = it.take(32) },
                label = { Text("SSID") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, colors = fieldColors
            )
            Spacer(Modifier.height(8.dp))
            // The password is capped at 63 characters and masked on screen. An empty value is
            // allowed for open networks.
            OutlinedTextField(
                value = pass, onValueChange = { pass = it.take(63) },
                label = { Text("Senha (vazia se rede aberta)") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, visualTransformation = PasswordVisualTransformation(), colors = fieldColors
            )
            Spacer(Modifier.height(12.dp))
            // Only the SSID is trimmed, so "  Casa " is saved as "Casa" while the password keeps
            // any spaces. A blank or whitespace-only SSID keeps the button disabled.
            Button(
                onClick = { onSave(slot, ssid.trim(), pass) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && ssid.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = WifiAzul)
            ) { Text("Salvar SSID + senha") }
            Spacer(Modifier.height(12.dp))
            Text("Qual rede usar:", color = WifiSecundario, fontSize = 11.sp)
            // weight(1f) splits the row evenly across three buttons. Each button sends its own
            // fixed mode, whatever chip is selected or text is typed.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { onUse("router") }, modifier = Modifier.weight(1f), enabled = enabled) { Text("Rede 1", fontSize = 11.sp) }
                OutlinedButton(onClick = { onUse("hotspot") }, modifier = Modifier.weight(1f), enabled = enabled) { Text("Hotspot", fontSize = 11.sp) }
                OutlinedButton(onClick = { onUse("auto") }, modifier = Modifier.weight(1f), enabled = enabled) { Text("Auto", fontSize = 11.sp) }
            }
        }
    }
}
