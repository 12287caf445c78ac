// Small working replacement for the usb-serial library's driver types (not served here):
// only the members the app calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

interface UsbSerialPort {
    companion object {
        // The values are the CDC line coding codes.
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }

    fun open(connection: UsbDeviceConnection)

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Returns the number of bytes read, 0 when [timeoutMillis] ran out. */
    fun read(buffer: ByteArray, timeoutMillis: Int): Int

    fun close()
}

class ProbeTable {
    private val drivers = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>) {
        drivers[vendorId to productId] = driverClass
    }

    fun findDriver(device: UsbDevice) = drivers[device.vendorId to device.productId]
}

class UsbSerialProber(private val probeTable: ProbeTable) {
    /** The driver mapped to the device's vendor and product, null when none is. */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        probeTable.findDriver(device)?.getConstructor(UsbDevice::class.java)?.newInstance(device)
}
