// Small working replacement for the usb-serial library's CDC ACM driver (not served here):
// one port, read through Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort())

    private inner class CdcAcmSerialPort : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var readEndpoint: UsbEndpoint? = null
        private val interfaces = (0 until device.interfaceCount).map(device::getInterface)
            .filter { it.interfaceClass == UsbConstants.USB_CLASS_COMM || it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }

        override fun open(connection: UsbDeviceConnection) {
            this.connection = connection
            for (usbInterface in interfaces) {
                if (!connection.claimInterface(usbInterface, true)) throw IOException("could not claim interface ${usbInterface.id}")
            }
            val dataInterface = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?: throw IOException("no data interface")
            readEndpoint = (0 until dataInterface.endpointCount).map(dataInterface::getEndpoint)
                .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
                ?: throw IOException("no bulk in endpoint")
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val lineCoding = byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(),
                (baudRate shr 24).toByte(), stopBits.toByte(), parity.toByte(), dataBits.toByte())
            val connection = connection ?: throw IOException("port not open")
            // SET_LINE_CODING to the communication interface.
            val commInterface = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            if (connection.controlTransfer(0x21, 0x20, 0, commInterface.id, lineCoding, lineCoding.size, 5000) < 0) {
                throw IOException("setting line coding failed")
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
}
