/*
 * Runs the RFID plug-in against a simulated USB reader. ShadowAndroidUsbManager opens a connection
 * only for a permitted device, and keeps that connection's shadow in a shared companion field.
 * Through that field, tests feed the reader bytes, inspect control transfers, unplug the reader
 * and check that it was closed. plugIn builds a device whose interfaces depend on the vendor ID,
 * each layout having a bulk IN endpoint at 0x81. Each test builds the activity and subscribes to
 * log events, then drives initialize, stop or incoming bytes and waits for the matching event or
 * log line.
 */
package io.ionic.starter

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.getcapacitor.JSObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** Plays the RFID reader: bytes fed to [incoming] come back from bulk IN transfers until it is unplugged. */
@Implements(UsbDeviceConnection::class)
class ShadowReaderConnection : ShadowUsbDeviceConnection() {
    /**
     * Filled by the test; each bulkTransfer takes at most one entry from it.
     */
    val incoming = LinkedBlockingQueue<ByteArray>()
    val controlTransfers = CopyOnWriteArrayList<ByteArray>()
    /**
     * Volatile because the test sets unplugged while the reading thread polls it, and waits on
     * closed in a loop.
     */
    @Volatile var unplugged = false
    @Volatile var closed = false

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Returns -1 at once when unplugged, and otherwise after the timeout passes with nothing
        // queued. BulkSerialPort tells these apart by elapsed time, so the immediate -1 counts as
        // a lost device.
        val bytes = (if (unplugged) null else incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS)) ?: return -1
        bytes.copyInto(buffer)
        return bytes.size
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Records the request type and request code followed by the first length bytes of data, so
        // a test can compare one flat array.
        controlTransfers.add(byteArrayOf(requestType.toByte(), request.toByte()) + (buffer ?: byteArrayOf()).copyOf(length))
        return length
    }

    @Implementation
    fun close() {
        closed = true
    }
}

/** Gives Android's answer to openDevice: no connection without permission. */
@Implements(UsbManager::class)
class ShadowAndroidUsbManager : ShadowUsbManager() {
    companion object {
        /**
         * Replaced on every successful openDevice. Because it is lateinit, reading it before any
         * connection is opened throws.
         */
        lateinit var reader: ShadowReaderConnection
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (hasPermission(device)) super.openDevice(device).also { reader = Shadow.extract(it) } else null
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderConnection::class, ShadowAndroidUsbManager::class])
class RfidReaderPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usbManager = app.getSystemService(UsbManager::class.java)
    private lateinit var activity: MainActivity
    private lateinit var logs: LinkedBlockingQueue<Any>
    /**
     * A getter, so it always gives the connection opened most recently.
     */
    private val reader get() = ShadowAndroidUsbManager.reader

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        logs = activity.call("RfidReader", "addListener", "eventName" to "rfidReaderPluginLogEvent")
    }

    private fun plugIn(vendorId: Int, productId: Int, permission: Boolean) {
        // A communications interface with an empty endpoint array, so all reads go through the
        // data interface's endpoint.
        val comm = UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1).apply { setEndpoints(arrayOf()) }
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val ftdi = vendorId == 1027
        // Vendor 1027 gets only the data interface, the one FtdiSerialDriver takes as interface 0.
        // Other vendors get both interfaces, as CdcAcmSerialDriver expects.
        val config = UsbConfiguration(1, "config", 0, 100).apply { setInterfaces(if (ftdi) arrayOf(data) else arrayOf(comm, data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 2, 0, 0, "maker", "reader", "1.0",
            arrayOf(config), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
        // permission decides hasPermission, and so whether openDevice gives a connection. Calling
        // this again for the same device updates that permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
    }

    private fun connect(vendorId: Int = 3111, productId: Int = 9002) {
        plugIn(vendorId, productId, permission = true)
        call("initialize")
    }

    /** What the plug-in reports when the reader sends [bytes]. */
    private fun rfidOutput(bytes: ByteArray): String {
        // Subscribes before feeding the bytes, so the event cannot be missed. Each call adds one
        // more listener.
        val events = activity.call("RfidReader", "addListener", "eventName" to "rfidReaderEvent")
        reader.incoming.add(bytes)
        return (events.next() as JSObject).getString("rfidOutput")
    }

    private fun call(method: String) = (activity.call("RfidReader", method).next() as JSObject).getBoolean("success")

    /** Waits for the log line that starts with [text]. */
    private fun log(text: String) = logs.next { (it as JSObject).getString("data").startsWith("RfidReaderPlugin - $text") }

    private fun answerUsbPermission(granted: Boolean) {
        // Sends the answer as the broadcast the plug-in listens for, limited to this package.
        // Idling the main looper then delivers it before the test goes on.
        app.sendBroadcast(Intent("com.example.pos.staging.GRANT_USB").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun initializeConnectsToTheReader() {
        plugIn(3111, 9002, permission = true)
        // initialize resolves with success true, and log then blocks until the connected line
        // arrives.
        assertTrue(call("initialize"))
        log("connected")
        // SET_LINE_CODING: 9600 baud (little-endian), 1 stop bit, no parity, 8 data bits.
        assertArrayEquals(byteArrayOf(0x21, 0x20, 0x80.toByte(), 0x25, 0, 0, 0, 0, 8), reader.controlTransfers.single())
    }

    /** No device at all is in MainActivityTest. */
    @Test
    fun initializeFailsWithoutDriver() {
        // As the expected log line shows, the plug-in has no driver for this vendor and product
        // pair.
        plugIn(1027, 9002, permission = true)
        assertFalse(call("initialize"))
        log("connection failed: no driver for device")
    }

    @Test
    fun usbPermissionIsAskedForAndAnswered() {
        plugIn(3111, 9002, permission = false)
        // Without permission, initialize fails at once and asks for it. Each answer then comes
        // back by broadcast and is logged.
        assertFalse(call("initialize"))
        log("connection failed: device permission requested")
        answerUsbPermission(false)
        log("connection failed: permission denied")
        // The device is re-added with permission first, because openDevice asks hasPermission, not
        // the broadcast.
        plugIn(3111, 9002, permission = true)
        answerUsbPermission(true)
        log("connected")
    }

    @Test
    fun readerBytesAreReported() {
        connect()
        // Nine bytes go in; the dash and the CR LF are missing from the reported output.
        assertEquals("AB1234", rfidOutput("AB12-34\r\n".toByteArray()))
        log("receive 9 bytes")
    }

    @Test
    fun secondReaderIsReadWithoutStatusBytes() {
        // This pair takes the FTDI path, whose read drops the two status bytes 0x31 0x60 at the
        // start of each packet.
        connect(1027, 24597)
        assertEquals("AB12", rfidOutput(byteArrayOf(0x31, 0x60) + "AB12".toByteArray()))
    }

    @Test
    fun stopClosesTheConnection() {
        connect()
        assertTrue(call("stop"))
        assertTrue(reader.closed)
    }

    @Test
    fun lostReaderDisconnects() {
        connect()
        // After unplugging, bulkTransfer fails at once, so the port throws device gone. The test
        // then waits up to about 5 s (500 × 10 ms) for the connection to be closed.
        reader.unplugged = true
        log("connection lost:")
        repeat(500) { if (!reader.closed) Thread.sleep(10) }
        assertTrue(reader.closed)
    }
}
