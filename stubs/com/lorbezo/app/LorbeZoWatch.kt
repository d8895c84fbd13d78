/*
 * A plain stand-in for the LorbeZo watch (the ESP32 heart-rate monitor), for tests only: it is not
 * the device's firmware. It plays the watch through Robolectric's Bluetooth shadows: it puts the
 * watch in reach (bonded, or found by a scan), answers connectGatt with the LorbeZo service, and
 * answers each command written on the control characteristic from its own state (recording, saved
 * SSID per slot, Wi-Fi mode, the networks around it), in the line protocol, posted to the main
 * looper as a real link delivers notifications.
 */
package com.lorbezo.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class LorbeZoWatch(
    private val name: String? = "LorbeZo",
    bonded: Boolean = true,
    inReach: Boolean = true,
    serviceUuid: UUID = BleManager.SERVICE_UUID,
    private val connectStatus: Int = BluetoothGatt.GATT_SUCCESS,
    private val networks: List<WifiNetwork> = listOf(
        WifiNetwork("Casa", -48, false), WifiNetwork("Cafe Livre", -67, true), WifiNetwork("Vizinho", -80, false)
    )
) {
    val adapter = (ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice("24:6F:28:4C:0B:01")

    /** Every write on the control characteristic, as it came. */
    val writes = mutableListOf<ByteArray>()
    var recording = false
    val samples = mutableListOf<Int>()
    val saved = mutableMapOf<String, Pair<String, String>>()
    var mode = "auto"

    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private lateinit var app: BluetoothGattCallback
    private var mtu = DEFAULT_MTU
    private var pending = ""

    val telemetry = notifying(BleManager.TELEMETRY_UUID)
    val media = notifying(BleManager.MEDIA_UUID)
    private val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(telemetry)
        addCharacteristic(BluetoothGattCharacteristic(BleManager.CONTROL_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(media)
    }

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        if (bonded) {
            shadowOf(adapter).setBondedDevices(setOf(device))
        } else if (inReach) {
            shadowOf(adapter.bluetoothLeScanner).addScanResult(
                ScanResult(device, ScanRecord.parseFromBytes(advertisement(serviceUuid)), -55, 0L)
            )
        }
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            mtu = DEFAULT_MTU
            app = shadowOf(g).gattCallback
            shadowOf(g).setGattCallback(Link())
            shadowOf(g).addDiscoverableService(service)
            main.post {
                if (connectStatus == BluetoothGatt.GATT_SUCCESS) {
                    shadowOf(g).notifyConnection(device.address)
                } else {
                    app.onConnectionStateChange(g, connectStatus, BluetoothProfile.STATE_DISCONNECTED)
                }
            }
        }
    }

    /** A heart-rate reading; while recording it is kept. */
    fun sendBpm(bpm: Int) {
        if (recording) samples.add(bpm)
        send(telemetry, "BPM:$bpm")
    }

    /** The watch ends the link on its side. */
    fun dropLink() {
        main.post { gatt?.let { shadowOf(it).notifyDisconnection(device.address) } }
    }

    /** One line of the protocol, in notifications of at most MTU - 3 bytes. */
    private fun send(characteristic: BluetoothGattCharacteristic, line: String) {
        "$line\n".toByteArray().asList().chunked(mtu - 3).forEach { notify(characteristic, it.toByteArray()) }
    }

    /** One notification, once the app has turned notify on. */
    fun notify(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        val g = gatt ?: return
        val cccd = characteristic.getDescriptor(CCCD_UUID).value
        if (!shadowOf(g).isConnected || !cccd.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        main.post { app.onCharacteristicChanged(g, characteristic, bytes) }
    }

    private fun received(chunk: ByteArray) {
        writes.add(chunk)
        pending += String(chunk)
        // Before the MTU exchange a command comes in 20-byte writes: a full one is continued.
        if (mtu == DEFAULT_MTU && chunk.size == DEFAULT_MTU - 3) return
        val command = pending.substringBefore(':')
        val args = pending.substringAfter(':', "").split('\t')
        pending = ""
        when (command) {
            "START", "STOP" -> {
                recording = command == "START"
                send(telemetry, if (recording) "REC:1" else "REC:0")
            }
            "CLEAR" -> {
                send(media, "OK CLEAR ${samples.size}")
                samples.clear()
            }
            "NET_SCAN" -> {
                val pages = networks.chunked(PAGE_SIZE).ifEmpty { listOf(emptyList()) }
                pages.forEachIndexed { index, page ->
                    send(media, "NET_LIST:${index + 1}/${pages.size}" +
                        page.joinToString("") { "\t${it.ssid}\t${it.rssi}\t${if (it.open) 1 else 0}" })
                }
            }
            "NET_STATUS" -> send(media, "NET_STATUS:modo $mode; router ${saved["router"]?.first ?: "-"}; " +
                "hotspot ${saved["hotspot"]?.first ?: "-"}")
            "NET_SAVE" -> {
                saved[args[0]] = args[1] to args[2]
                send(media, "OK NET_SAVE ${args[0]}")
            }
            "NET_USE" -> {
                mode = args[0]
                send(media, "OK NET_USE $mode")
            }
        }
    }

    private fun advertisement(uuid: UUID): ByteArray {
        val service = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val label = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: ByteArray(0)
        return byteArrayOf(17, 0x07) + service + label
    }

    private fun notifying(uuid: UUID) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Sits between the shadow and the app's callback to see the MTU and each write. */
    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this@LorbeZoWatch.mtu = mtu
            app.onMtuChanged(g, mtu, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            received(c.value)
            app.onCharacteristicWrite(g, c, status)
        }
    }

    companion object {
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DEFAULT_MTU = 23
        const val PAGE_SIZE = 2
    }
}
