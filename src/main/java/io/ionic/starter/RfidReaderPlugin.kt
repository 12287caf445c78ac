/*
 * Connects to a USB serial RFID reader and streams what it reads to JavaScript. initialize looks
 * for a device with a known vendor and product, probes a driver, and requests USB permission
 * through a broadcast when needed; the receiver registered in load calls connect again once the
 * user answers. Port 0 is opened at 9600 baud, 8N1, and a SerialInputOutputManager delivers
 * incoming chunks. Those callbacks run on a single-threaded coroutine scope, where each chunk is
 * UTF-8 decoded, reduced to alphanumerics and emitted as "rfidReaderEvent". Progress and failures
 * are sent as "rfidReaderPluginLogEvent".
 */
package io.ionic.starter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.Toast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.io.IOException
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "RfidReader")
class RfidReaderPlugin : Plugin(), SerialInputOutputManager.Listener {

    companion object {
        private const val TAG: String = "RfidReaderPlugin"

        /**
         * Must match both the Intent built in connect and the receiver's filter, or the permission
         * answer never arrives.
         */
        private const val INTENT_ACTION_GRANT_USB: String = "com.example.pos.staging.GRANT_USB"
        /**
         * Sets the read buffer size in read(), chosen by product ID in connect.
         */
        private const val FOUR_DIGIT_MAX_BYTE  = 8192
        private const val FIVE_DIGIT_MAX_BYTE  = 10240

        private const val PORT_NUM: Int = 0
        private const val WRITE_WAIT_MILLIS: Int = 2000
        private const val READ_WAIT_MILLIS: Int = 2000

        /**
         * Maps exactly two vendor/product pairs to drivers; probeDevice returns null for anything
         * else.
         */
        private fun getDefaultProbeTable(): ProbeTable {
            val table = ProbeTable()
            table.addProduct(3111, 9002, CdcAcmSerialDriver::class.java)
            table.addProduct(1027, 24597, FtdiSerialDriver::class.java)
            // Any other matched device stops at "no driver for device".

            return table
        }
    }

    private var usbIoManager: SerialInputOutputManager? = null
    private var usbSerialPort: UsbSerialPort? = null
    /**
     * Moves from Unknown to Requested to Granted or Denied. A request is only made from Unknown,
     * so after a denial the user is not asked again.
     */
    private var usbPermission = UsbPermission.Unknown
    private var connected = false;
    private var maxByte = 0;
    private var readOutput: String? = null

    /**
     * limitedParallelism(1) runs the launched blocks one at a time, so receive and disconnect
     * never overlap.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * The vendor and product lists are checked separately, so any vendor here combined with any
     * product here counts as a match.
     */
    private val hardwareVendorIds: Array<Int> = arrayOf(3111, 1027)
    private val hardwareProductIds: Array<Int> = arrayOf(9002, 24597)

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (INTENT_ACTION_GRANT_USB == intent.action) {
                // A missing extra is treated as a denial.
                usbPermission = if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) UsbPermission.Granted else UsbPermission.Denied
                // Once Granted, the second connect skips the request branch and tries to open the
                // port.
                connect();
            }
        }
    }

    override fun load() {
        super.load()
        val filter = IntentFilter(INTENT_ACTION_GRANT_USB)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later need an explicit export flag; NOT_EXPORTED keeps the receiver
            // private to this app.
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(broadcastReceiver, filter)
        }
    }

    @PluginMethod
    fun initialize(call: PluginCall) {
        if (connected) {
            // Closes the current port first, so calling this again reopens it from scratch.
            disconnect()
        }
        connected = connect();

        val ret = JSObject()
        ret.put("success", connected)
        call.resolve(ret)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        if (connected) {
            disconnect()
        }

        val ret = JSObject()
        ret.put("success", true)
        call.resolve(ret)
    }

    private fun connect() : Boolean {

        val usbManager: UsbManager =  activity.getSystemService(Context.USB_SERVICE) as UsbManager

        var device: UsbDevice? = null

        // When several devices match, the last one iterated wins, and so does its maxByte.
        for (v in usbManager.deviceList.values) {
            status("device: $v")

            if (hardwareVendorIds.contains(v.vendorId) && hardwareProductIds.contains(v.productId)) {
                status("device found: $v")
                device = v;

                when(v.productId) {
                    // For example, product 9002 gives an 8192-byte buffer and 24597 gives 10240.
                    9002 -> maxByte = FOUR_DIGIT_MAX_BYTE
                    24597 -> maxByte = FIVE_DIGIT_MAX_BYTE
                    else -> maxByte = FOUR_DIGIT_MAX_BYTE
                }
            }
        }

        if (device == null) {
            status("connection failed: device not found")
            return false;
        }

        val driver: UsbSerialDriver? = UsbSerialProber(getDefaultProbeTable()).probeDevice(device)
        if (driver == null) {
            status("connection failed: no driver for device");
            return false;
        }

        if (driver.ports.size <= PORT_NUM) {
            status("connection failed: not enough ports at device")
            return false;
        }

        usbSerialPort = driver.ports[PORT_NUM]

        // openDevice returns null when permission is missing, which the following branches tell
        // apart.
        val usbConnection: UsbDeviceConnection? = usbManager.openDevice(driver.device)

        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.device)) {
            usbPermission = UsbPermission.Requested
            val intent = Intent(INTENT_ACTION_GRANT_USB)
            // The answer comes back as a broadcast to broadcastReceiver, which calls connect
            // again.
            val usbPermissionIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            usbManager.requestPermission(driver.device, usbPermissionIntent)

            status("connection failed: device permission requested")
            return false;
        }

        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.device)) {
                status("connection failed: permission denied")
            }
            else {
                status("connection failed: open failed")
            }

            return false;
        }


        try {
            usbSerialPort?.apply {
                open(usbConnection)
                setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            }

            // The manager reads on its own thread and hands each chunk to onNewData, or reports a
            // failure through onRunError.
            val usbIoManager = SerialInputOutputManager(usbSerialPort, this)
            usbIoManager.start()

            this.usbIoManager = usbIoManager

            status("connected")
            connected = true;

            return true;
        }
        catch (e: Exception) {
            status("connection failed: ${e.message}")
            // Any exception from open, setParameters or start tears down partial state, leaving
            // connected false.
            disconnect()
        }

        return false;
    }

    /**
     * Waits up to READ_WAIT_MILLIS for data in a maxByte buffer and forwards only the bytes
     * actually read.
     */
    private fun read() {
        if (!connected) {
            Toast.makeText(activity, "not connected", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val buffer = ByteArray(maxByte)
            val len: Int? = usbSerialPort?.read(buffer, READ_WAIT_MILLIS)
            len?.let {
                val data = buffer.copyOf(len)
                receive(data)
            }
        } catch (e: IOException) {
            status("connection lost: ${e.message}")
            disconnect()
        }
    }

    private fun receive(data: ByteArray) {
        status("receive ${data.size} bytes\n")
        // Invalid UTF-8 sequences become replacement characters, which the filter below then
        // removes.
        val decodedData = String(data, StandardCharsets.UTF_8)

        status("receive decoded data: ${decodedData} \n")

        val ret = JSObject().apply {
            // Keeps only ASCII letters and digits, so "AB-12\r\n" becomes "AB12".
            put("rfidOutput",  decodedData.replace(Regex("[^a-zA-Z0-9]"), ""))
        }
        notifyListeners("rfidReaderEvent", ret)
    }

    /**
     * Sends every diagnostic as an event instead of writing to logcat.
     */
    fun status(str: String) {

        val ret = JSObject().apply {
            put("data", "RfidReaderPlugin - $str")
        }
        notifyListeners("rfidReaderPluginLogEvent", ret)

    }

    private fun disconnect() {
        // Cleared first, so connected is false even if stopping or closing throws.
        connected = false;

        try {
            usbIoManager?.apply {
                // Removing the listener before stop prevents onNewData or onRunError from firing
                // on a torn-down connection.
                setListener(null)
                stop()
            }

            usbIoManager = null

            usbSerialPort?.apply {
                close()
            }
        }
        catch (ignored: IOException) { }
        // Cleared outside the try, so the port reference is dropped even when close throws.
        usbSerialPort = null
    }

    override fun onNewData(data: ByteArray) {
        // Chunks are handled one at a time, in the order they arrive.
        scope.launch {
            receive(data)
        }
    }

    override fun onRunError(e: Exception) {
        // Runs on the same serial scope, so chunks that are already queued reach receive before
        // the disconnect.
        scope.launch {
            status("connection lost: ${e.message}")
            disconnect()
        }
    }

    private enum class UsbPermission {
        Unknown,
        Requested,
        Granted,
        Denied,
    }
}
