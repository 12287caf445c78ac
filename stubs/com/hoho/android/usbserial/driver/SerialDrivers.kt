// Small working replacement for the usb-serial library's CDC ACM and FTDI drivers (not served
// here): one port each, read through Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import java.io.IOException

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    private val interfaces = (0 until device.interfaceCount).map(device::getInterface)
        .filter { it.interfaceClass == UsbConstants.USB_CLASS_COMM || it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }

    override val ports: List<UsbSerialPort> = listOf(object : BulkSerialPort(interfaces) {
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val lineCoding = byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(),
                (baudRate shr 24).toByte(), stopBits.toByte(), parity.toByte(), dataBits.toByte())
            // SET_LINE_CODING to the communication interface.
            control(0x21, 0x20, 0, interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_COMM }.id, lineCoding)
        }
    })
}

/** One port on the first interface, set up by FTDI's vendor requests. */
class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    /**
     * There is only one port, on interface 0, unlike the library, which makes one port for each
     * interface of the device.
     */
    override val ports: List<UsbSerialPort> = listOf(object : BulkSerialPort(listOf(device.getInterface(0))) {
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // The divisor of the 3 MHz clock in eighths; the eighths go in as a 3-bit code.
            val eighths = 24_000_000 / baudRate
            val code = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)[eighths and 7]
            control(0x40, 3, (eighths shr 3) or ((code and 3) shl 14), code shr 2, null) // SET_BAUD_RATE
            control(0x40, 4, dataBits or (parity shl 8) or (stopBits shl 11), 0, null) // SET_DATA
        }

        override fun read(buffer: ByteArray, timeoutMillis: Int): Int {
            val packets = ByteArray(buffer.size)
            // Each packet starts with two status bytes, which are dropped.
            val data = packets.take(super.read(packets, timeoutMillis)).chunked(readEndpoint!!.maxPacketSize).flatMap { it.drop(2) }
            data.toByteArray().copyInto(buffer)
            return data.size
        }
    })
}

/** A port on [interfaces] that reads from their bulk IN endpoint. */
abstract class BulkSerialPort(private val interfaces: List<UsbInterface>) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    protected val readEndpoint = interfaces.flatMap { (0 until it.endpointCount).map(it::getEndpoint) }
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }

    override fun open(connection: UsbDeviceConnection) {
        // A second open here just replaces the connection, whereas the library's port throws when
        // it is already open.
        this.connection = connection
        for (usbInterface in interfaces) {
            if (!connection.claimInterface(usbInterface, true)) throw IOException("could not claim interface")
        }
        if (readEndpoint == null) throw IOException("no bulk in endpoint")
    }

    protected fun control(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray?) {
        val connection = connection ?: throw IOException("port not open")
        if (connection.controlTransfer(requestType, request, value, index, data, data?.size ?: 0, 5000) < 0) {
            throw IOException("request $request failed")
        }
    }

    override fun read(buffer: ByteArray, timeoutMillis: Int): Int {
        val connection = connection ?: throw IOException("port not open")
        val start = System.nanoTime()
        val count = connection.bulkTransfer(readEndpoint, buffer, buffer.size, timeoutMillis)
        if (count >= 0) return count
        // A failure before the timeout has run out means the device is gone.
        if ((System.nanoTime() - start) / 1_000_000 < timeoutMillis) throw IOException("device gone")
        return 0
    }

    override fun close() {
        val connection = connection ?: throw IOException("port not open")
        this.connection = null
        interfaces.forEach(connection::releaseInterface)
        connection.close()
    }
}
