/*
 * Manages one Bluetooth LE link to a device named LorbeZo: it first looks for a bonded device with
 * that name, and otherwise runs a 15-second low-latency scan that matches either the advertised
 * name or the service UUID. It then connects over GATT with a 12-second timeout, discovers the
 * service and enables notifications one characteristic at a time. Only after that does it report
 * itself connected and ask for a larger MTU. Notifications from the telemetry and media
 * characteristics are buffered per characteristic, cut into newline-terminated lines and parsed on
 * the main thread into listener calls. Commands are encoded as UTF-8, split into chunks of at most
 * the negotiated payload and written to the control characteristic one chunk at a time. The flags
 * scanning, connecting and connected gate the public entry points, and cleanupGatt resets the
 * flags, queues, buffers and characteristics whenever an attempt or a connection ends.
 */
package com.lorbezo.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Holds at most one GATT client at a time, and every listener call it makes is posted to the main
 * looper rather than made on the Bluetooth callback thread.
 */
class BleManager(
    private val context: Context,
    private val listener: Listener
) {
    /**
     * onWifiListPageReceived fires for every NET_LIST page with only that page's entries, while
     * onWifiListReady fires when the page numbered as the total arrives, carrying the accumulated
     * list.
     */
    interface Listener {
        fun onLog(message: String)
        fun onStatusChanged(message: String)
        fun onConnectionStateChanged(isConnected: Boolean)
        fun onRecordingStateChanged(isRecording: Boolean)
        fun onBpmChanged(value: Int)
        fun onTelemetryChanged(value: String)
        fun onWifiStatusChanged(value: String)
        fun onWifiListPageReceived(entries: List<WifiNetwork>, totalPages: Int)
        fun onWifiListReady(networks: List<WifiNetwork>)
    }

    companion object {
        /**
         * The service UUID is matched in scan results and looked up after discovery; telemetry and
         * media are subscribed for notifications, and control receives command writes.
         */
        val SERVICE_UUID: UUID = UUID.fromString("3a4c0001-1bca-4c30-9050-2093389d419a")
        val TELEMETRY_UUID: UUID = UUID.fromString("3a4c0002-1bca-4c30-9050-2093389d419a")
        val CONTROL_UUID: UUID = UUID.fromString("3a4c0003-1bca-4c30-9050-2093389d419a")
        val MEDIA_UUID: UUID = UUID.fromString("3a4c0004-1bca-4c30-9050-2093389d419a")

        /**
         * Writing ENABLE_NOTIFICATION_VALUE to this descriptor on a characteristic turns its
         * notifications on at the peer.
         */
        private val CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Compared case-insensitively against bonded device names and against names seen while
         * scanning.
         */
        private const val DEVICE_NAME = "LorbeZo"
    }

    var onDebug: ((String) -> Unit)? = null

    /**
     * The null check on onDebug runs when the posted block executes, so a sink assigned before
     * that moment still receives the message.
     */
    private fun debug(msg: String) {
        mainHandler.post { onDebug?.invoke(msg) }
    }

    /**
     * Main-looper handler used for every listener call, both timeouts, the delayed discovery and
     * MTU request, and for handling write completions.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Re-read from the manager on every access; it is null on hardware without Bluetooth, which
     * startScan reports as Bluetooth being off.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager.adapter

    /**
     * Refreshed in startScan before each scan, because the LE scanner is unavailable while
     * Bluetooth is off.
     */
    private var scanner = bluetoothAdapter?.bluetoothLeScanner
    private var scanning = false
    private var connecting = false

    private var gatt: BluetoothGatt? = null
    private var connected = false

    private var controlCharacteristic: BluetoothGattCharacteristic? = null
    private var telemetryCharacteristic: BluetoothGattCharacteristic? = null
    private var mediaCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Characteristics still waiting for their descriptor write; one is taken per call to
     * enableNextNotification.
     */
    private val notificationQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * Pending command chunks, each at most maxPayload bytes, sent in order by processNextWrite.
     */
    private val writeQueue = ArrayDeque<ByteArray>()
    private var isWriting = false

    /**
     * Hold the unfinished tail of a line between notifications, one buffer per characteristic so
     * the two streams never mix.
     */
    private val telemetryBuffer = StringBuilder()
    private val mediaBuffer = StringBuilder()
    /**
     * Accumulates networks across NET_LIST pages and is cleared when page 1 arrives.
     */
    private val wifiList = ArrayList<WifiNetwork>()

    /**
     * Starts at 20, the payload of the default 23-byte MTU, and cleanupGatt sets it back to 20 so
     * a new link never reuses the previous link's chunk size.
     */
    private var maxPayload = 20  // negociado via onMtuChanged (MTU - 3)

    /**
     * Addresses already logged during the current scan; its size is reported when the scan times
     * out.
     */
    private val seenDevices = HashSet<String>()

    /**
     * Runs 15 s after a scan starts. The "not found" status is posted only if no connection is
     * under way, because a matched device has already posted its own status.
     */
    private val scanTimeout = Runnable {
        stopScan()
        if (!connected && !connecting) {
            debug("Fim do scan: ${seenDevices.size} aparelhos BLE vistos")
            postStatus("Nenhum LorbeZo encontrado.")
        }
    }

    /**
     * Runs 12 s after connect; enableNextNotification removes it on success, so only an attempt
     * stalled before every subscription has completed reaches the cleanup here.
     */
    private val connectTimeout = Runnable {
        if (connecting && !connected) {
            debug("Timeout ao conectar no GATT")
            cleanupGatt()
            postStatus("Erro: tempo esgotado ao conectar.")
        }
    }

    /**
     * Becomes true only after every notification subscription has finished, not when the GATT link
     * itself comes up.
     */
    val isConnected: Boolean
        get() = connected

    @SuppressLint("MissingPermission")
    fun startScan() {
        // Already connected: returns without posting any status.
        if (connected) return

        // A scan or connection attempt already in progress is torn down first, so the new search
        // starts from reset state.
        if (connecting || scanning) {
            stopScan()
            cleanupGatt()
        }

        try {
            val adapter = bluetoothAdapter

            if (adapter == null || !adapter.isEnabled) {
                postStatus("Ative o Bluetooth do celular.")
                return
            }

            // Antes de escanear, procura o LorbeZo entre os aparelhos já
            // pareados e, se achar, conecta direto.
            val bonded = adapter.bondedDevices?.find { dev ->
                try { dev.name.equals(DEVICE_NAME, ignoreCase = true) } catch (e: SecurityException) { false }
            }
            // A bonded match is connected without scanning; connect() then posts its own status,
            // which follows this one.
            if (bonded != null) {
                debug("LorbeZo pareado encontrado (${bonded.address}). Conectando direto...")
                postStatus("LorbeZo pareado encontrado. Conectando...")
                mainHandler.post { listener.onLog("Dispositivo encontrado: $DEVICE_NAME") }
                connect(bonded)
                return
            }

            // Cleared here so the count reported on timeout covers only this scan.
            seenDevices.clear()
            scanner = adapter.bluetoothLeScanner

            if (scanner == null) {
                postStatus("Scanner Bluetooth indisponível.")
                return
            }

            postStatus("Procurando LorbeZo...")

            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            scanning = true
            // No filter is passed, so every advertisement arrives in onScanResult, where it is
            // matched by name or by service UUID.
            scanner?.startScan(null, settings, scanCallback)

            // Removing the pending timeout first gives a restarted scan a full 15 s instead of an
            // earlier deadline.
            mainHandler.removeCallbacks(scanTimeout)
            mainHandler.postDelayed(scanTimeout, 15000)

        } catch (e: SecurityException) {
            scanning = false
            postStatus("Permissão Bluetooth não concedida.")
        } catch (e: Exception) {
            scanning = false
            postStatus("Erro ao iniciar busca: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Makes stopScan a no-op when no scan runs; it is called from the timeout, scan results,
        // connect, close and disconnect.
        if (!scanning) return

        try {
            // A failing stopScan call is ignored, and the flag and timeout are still cleared
            // below.
            scanner?.stopScan(scanCallback)
        } catch (_: Exception) {
        }

        scanning = false
        mainHandler.removeCallbacks(scanTimeout)
    }

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        // A second connect during an attempt is ignored; only startScan aborts a pending attempt.
        if (connected || connecting) {
            return
        }

        try {
            stopScan()
            // Closes any previous client so only one GATT instance exists.
            cleanupGatt()

            connecting = true
            postStatus("Conectando ao LorbeZo...")
            debug("Chamando connectGatt em ${device.address}")

            // The timeout is armed before connectGatt, and each failure branch below removes it
            // again.
            mainHandler.removeCallbacks(connectTimeout)
            mainHandler.postDelayed(connectTimeout, 12000)

            // autoConnect is false, so this is a direct attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            val newGatt = device.connectGatt(
                context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )

            // A null client means no callback will follow, so the attempt is unwound here.
            if (newGatt == null) {
                connecting = false
                mainHandler.removeCallbacks(connectTimeout)
                postStatus("Erro: não foi possível iniciar conexão BLE.")
                return
            }

            // Once gatt is set, onScanResult ignores further results.
            gatt = newGatt

        } catch (e: SecurityException) {
            connecting = false
            mainHandler.removeCallbacks(connectTimeout)
            postStatus("Permissão Bluetooth não concedida.")

        } catch (e: Exception) {
            connecting = false
            mainHandler.removeCallbacks(connectTimeout)
            postStatus("Erro ao conectar: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // After gatt.disconnect(), cleanupGatt closes the client at once, and the status is posted
        // without waiting for the disconnect callback.
        stopScan()

        try {
            gatt?.disconnect()
        } catch (_: Exception) {
        }

        cleanupGatt()
        postStatus("Dispositivo desconectado")
    }

    @SuppressLint("MissingPermission")
    fun close() {
        stopScan()
        cleanupGatt()
    }

    @SuppressLint("MissingPermission")
    private fun cleanupGatt() {
        mainHandler.removeCallbacks(connectTimeout)
        // Reports the loss only if the link had been reported as connected, so a failed attempt
        // never produces a disconnect event without a prior connect event.
        if (connected) mainHandler.post { listener.onConnectionStateChanged(false) }

        connecting = false
        connected = false
        isWriting = false
        // Restores the default chunk size for the next connection.
        maxPayload = 20

        notificationQueue.clear()
        writeQueue.clear()
        telemetryBuffer.setLength(0)
        mediaBuffer.setLength(0)

        controlCharacteristic = null
        telemetryCharacteristic = null
        mediaCharacteristic = null

        try {
            // Exceptions from close are ignored so that gatt is always cleared below.
            gatt?.close()
        } catch (_: Exception) {
        }

        gatt = null
    }

    private fun postStatus(message: String) {
        mainHandler.post {
            listener.onStatusChanged(message)
        }
    }

    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can keep arriving until the scan stops, so they are ignored once a
            // connection is pending.
            if (connected || connecting || gatt != null) return

            val record = result.scanRecord
            val addr = result.device.address

            // Lista cada aparelho visto uma única vez
            if (seenDevices.add(addr)) {
                debug("SCAN $addr nome=${record?.deviceName ?: "-"} rssi=${result.rssi}")
            }

            // Reading device.name can throw SecurityException without permission; in that case
            // only the advertised name is used.
            val scanName = try {
                record?.deviceName ?: result.device.name
            } catch (e: SecurityException) {
                record?.deviceName
            }
            // scanName may be null, and a null name never equals DEVICE_NAME, so a device without
            // a name matches only by service.
            val nameMatch = scanName.equals(DEVICE_NAME, ignoreCase = true)
            // Aceita também pelo serviço LorbeZo anunciado
            val serviceMatch = record?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true

            if (nameMatch || serviceMatch) {
                stopScan()
                // Example: a device that advertises the service but no name is logged as LorbeZo.
                val name = scanName ?: DEVICE_NAME
                postStatus("LorbeZo encontrado. Conectando...")
                mainHandler.post {
                    listener.onLog("Dispositivo encontrado: $name")
                }
                connect(result.device)
            }
        }

        // The platform has already stopped this scan, so the state is reset directly instead of
        // through stopScan.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            mainHandler.removeCallbacks(scanTimeout)
            debug("SCAN FALHOU codigo=$errorCode")
            postStatus("Erro na busca Bluetooth: código $errorCode")
        }
    }

    /**
     * These callbacks arrive on a Bluetooth binder thread, which is why listener and status calls
     * are posted to mainHandler.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(
            g: BluetoothGatt,
            status: Int,
            newState: Int
        ) {
            debug("onConnectionStateChange status=$status newState=$newState")

            // Any non-success status, including one reported together with a disconnect, tears the
            // connection down.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                debug("Falha GATT status=$status")
                cleanupGatt()
                postStatus("Erro na conexão Bluetooth (código $status).")
                return
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    debug("GATT conectado! Descobrindo serviços...")
                    postStatus("Descobrindo serviços...")

                    // Discovery starts 300 ms later on the main thread, and an exception there is
                    // handled like a failed status.
                    mainHandler.postDelayed({
                        try {
                            g.discoverServices()
                        } catch (e: Exception) {
                            debug("Erro discoverServices: ${e.message}")
                            cleanupGatt()
                            postStatus("Erro ao descobrir serviços.")
                        }
                    }, 300)
                }

                // A clean disconnect from either side resets all state.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    debug("GATT desconectado")
                    cleanupGatt()
                    postStatus("Dispositivo desconectado")
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(
            g: BluetoothGatt,
            status: Int
        ) {
            debug("onServicesDiscovered status=$status")

            if (status != BluetoothGatt.GATT_SUCCESS) {
                cleanupGatt()
                postStatus("Erro ao ler serviços do relógio.")
                return
            }

            // Any of the three characteristics may be missing. Only those present are subscribed,
            // and a missing control characteristic makes sendCommand return false.
            val service = g.getService(SERVICE_UUID)

            if (service == null) {
                debug("Serviço LorbeZo não encontrado!")
                cleanupGatt()
                postStatus("Erro: serviço LorbeZo não encontrado.")
                return
            }

            telemetryCharacteristic = service.getCharacteristic(TELEMETRY_UUID)
            controlCharacteristic = service.getCharacteristic(CONTROL_UUID)
            mediaCharacteristic = service.getCharacteristic(MEDIA_UUID)

            // Clearing first means a repeated discovery does not queue the same characteristic
            // twice.
            notificationQueue.clear()

            telemetryCharacteristic?.let {
                notificationQueue.add(it)
            }

            mediaCharacteristic?.let {
                notificationQueue.add(it)
            }

            // Starts the chain: each descriptor write completes in onDescriptorWrite, which calls
            // enableNextNotification again until the queue is empty.
            enableNextNotification(g)
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            debug("onDescriptorWrite status=$status")
            // The status is not checked, so a failed descriptor write still moves on to the next
            // characteristic.
            enableNextNotification(g)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            debug("onMtuChanged mtu=$mtu status=$status")
            // The payload only grows past the default. For example, an MTU of 247 gives 244-byte
            // chunks, while a failed or 23-byte result keeps the current value.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                maxPayload = mtu - 3
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Arrives on a binder thread; the queue and the flag are only touched on the main
            // thread, where sendCommand runs.
            mainHandler.post {
                isWriting = false
                processNextWrite()
            }
        }

        // Older platform versions deliver notifications through this overload, with the value read
        // from the characteristic; newer ones call the overload below, which receives the bytes
        // directly.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            val bytes = characteristic.value ?: return
            handleIncomingBytes(characteristic.uuid, bytes)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleIncomingBytes(characteristic.uuid, value)
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableNextNotification(g: BluetoothGatt) {
        // Takes the head of the queue; an empty queue means every subscription is done.
        val nextChar = notificationQueue.removeFirstOrNull()

        // For example, with both telemetry and media present there are two descriptor writes, and
        // the third call finds the queue empty and lands here.
        if (nextChar == null) {
            mainHandler.removeCallbacks(connectTimeout)
            connecting = false
            connected = true
            debug("Todas as notificações ativas! LorbeZo pronto.")
            postStatus("LorbeZo conectado e pronto!")
            mainHandler.post { listener.onConnectionStateChanged(true) }
            // The MTU request goes out 300 ms after the ready state, so commands sent before
            // onMtuChanged still use 20-byte chunks.
            mainHandler.postDelayed({
                try { g.requestMtu(247) } catch (e: Exception) {}
            }, 300)
            return
        }

        // Enables delivery locally; the descriptor write below enables it at the peer.
        g.setCharacteristicNotification(nextChar, true)

        val cccd = nextChar.getDescriptor(CCCD_UUID)

        if (cccd != null) {
            // From API 33 on, writeDescriptor takes the value directly; older versions set it on
            // the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(
                    cccd,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                )
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        } else {
            // Without a descriptor no write callback will come, so the next characteristic is
            // handled immediately.
            enableNextNotification(g)
        }
    }

    private fun handleIncomingBytes(uuid: UUID, bytes: ByteArray) {
        // Each notification is appended byte for byte (ISO-8859-1 keeps one char per byte), and a
        // line is decoded as UTF-8 only once its newline has been received, so a character split
        // over two notifications stays whole.
        val text = String(bytes, StandardCharsets.ISO_8859_1)

        // Notifications from any other UUID are ignored.
        when (uuid) {
            TELEMETRY_UUID -> {
                telemetryBuffer.append(text)

                // Each complete line is posted separately to the main thread, where parsing and
                // listener calls happen.
                flushLines(telemetryBuffer) {
                    mainHandler.post {
                        onTelemetryLine(it)
                    }
                }
            }

            MEDIA_UUID -> {
                mediaBuffer.append(text)

                flushLines(mediaBuffer) {
                    mainHandler.post {
                        onMediaLine(it)
                    }
                }
            }
        }
    }

    /*
     * The line protocol (watch -> app), read on the main thread once a line is whole:
     * - telemetry (...0002): every line is the last telemetry; BPM:<n> is the heart rate, and
     *   REC:1 / REC:0 the recording state.
     * - media (...0004): NET_STATUS:<text> is the Wi-Fi status; NET_LIST:<page>/<pages> followed
     *   by \t<ssid>\t<rssi>\t<1 if open, else 0> for each network is one page of a scan, and the
     *   page numbered <pages> ends it with the whole list, each SSID once (NET_LIST:1/1 when none
     *   is found); any other reply goes to the log.
     */
    private fun onTelemetryLine(line: String) {
        // Every line reaches onTelemetryChanged first; for example, "BPM:abc" produces only that
        // call, since the number does not parse.
        listener.onTelemetryChanged(line)
        when {
            line.startsWith("BPM:") ->
                line.removePrefix("BPM:").toIntOrNull()?.let { listener.onBpmChanged(it) }
            // Only the exact values 1 and 0 change the recording state; any other REC line is
            // ignored.
            line == "REC:1" || line == "REC:0" -> listener.onRecordingStateChanged(line == "REC:1")
        }
    }

    private fun onMediaLine(line: String) {
        when {
            line.startsWith("NET_STATUS:") ->
                listener.onWifiStatusChanged(line.removePrefix("NET_STATUS:"))
            line.startsWith("NET_LIST:") -> {
                // Example: "NET_LIST:2/3\tHome\t-60\t0\tCafe\t-72\t1" splits into
                // ["2/3","Home","-60","0","Cafe","-72","1"], which gives page 2, pages 3 and two
                // entries.
                val fields = line.removePrefix("NET_LIST:").split('\t')
                // A missing or non-numeric page defaults to 1, and a missing total defaults to the
                // page itself, so "NET_LIST:" alone counts as page 1 of 1.
                val page = fields[0].substringBefore('/').toIntOrNull() ?: 1
                val pages = fields[0].substringAfter('/').toIntOrNull() ?: page
                // An incomplete trailing group is dropped, a non-numeric rssi becomes 0, and a
                // network counts as open only when the field is exactly "1".
                val entries = fields.drop(1).chunked(3).filter { it.size == 3 }.map {
                    WifiNetwork(it[0], it[1].toIntOrNull() ?: 0, it[2] == "1")
                }
                // Page 1 starts a new list; later pages are appended in the order they arrive.
                if (page == 1) wifiList.clear()
                wifiList.addAll(entries)
                listener.onWifiListPageReceived(entries, pages)
                // distinctBy keeps the first entry seen for each SSID.
                if (page == pages) listener.onWifiListReady(wifiList.distinctBy { it.ssid })
            }
            else -> listener.onLog(line)
        }
    }

    /**
     * Example: buffer "BPM:7" followed by "2\nREC:1\nBP" emits "BPM:72" and "REC:1" and leaves
     * "BP" for the next notification.
     */
    private fun flushLines(
        buffer: StringBuilder,
        onLine: (String) -> Unit
    ) {
        while (true) {
            val index = buffer.indexOf("\n")

            if (index < 0) {
                break
            }

            // Converting back through ISO-8859-1 restores the raw bytes before UTF-8 decoding, and
            // trim removes a trailing \r as well as surrounding spaces.
            val line = String(buffer.substring(0, index).toByteArray(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8).trim()
            // Removes the line together with its newline, so the next search starts at the
            // unprocessed rest.
            buffer.delete(0, index + 1)

            // Blank lines, such as the empty line between two "\r\n", are skipped.
            if (line.isNotEmpty()) {
                onLine(line)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun sendCommand(command: String): Boolean {
        // Returns false only when the link is not fully ready; true means the chunks were queued,
        // not delivered.
        if (!connected || gatt == null || controlCharacteristic == null) {
            debug("Tentativa de enviar comando desconectado: $command")
            return false
        }

        // Quebra em pedaços <= maxPayload e enfileira; o próximo pedaço só
        // é enviado depois de onCharacteristicWrite.
        val data = command.toByteArray(StandardCharsets.UTF_8)
        var offset = 0

        while (offset < data.size) {
            // Example: a 50-byte command with maxPayload 20 yields the ranges 0–20, 20–40 and
            // 40–50. An empty command queues nothing but still returns true.
            val end = minOf(offset + maxPayload, data.size)
            writeQueue.add(data.copyOfRange(offset, end))
            offset = end
        }

        // If a write is already in flight, this returns at once and the new chunks wait for its
        // callback.
        processNextWrite()

        return true
    }

    @SuppressLint("MissingPermission")
    private fun processNextWrite() {
        // Only one write is in flight at a time. onCharacteristicWrite clears the flag and sends
        // the next chunk whatever its status. If a write throws or is refused here (no callback
        // follows), the flag is reset but the remaining chunks wait until the next sendCommand.
        if (isWriting) return

        // Without a client or control characteristic it returns before taking a chunk, so the
        // queue stays intact.
        val g = gatt ?: return
        val control = controlCharacteristic ?: return
        val chunk = writeQueue.removeFirstOrNull() ?: return

        // Set before the write call; the catch below resets it when no callback will come.
        isWriting = true

        try {
            // API 33 and later report a status code that is compared with SUCCESS, while older
            // versions return a Boolean directly.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(
                    control,
                    chunk,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                control.value = chunk

                @Suppress("DEPRECATION")
                control.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

                @Suppress("DEPRECATION")
                g.writeCharacteristic(control)
            }
            // A refused write gets no callback; it ends in the catch below, like one that throws.
            check(accepted) { "escrita recusada" }
        } catch (e: Exception) {
            isWriting = false
            debug("Erro ao escrever comando: ${e.message}")
        }
    }
}
