// Small working replacement for the usb-serial library's reading thread (not served here).
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlin.concurrent.thread

private const val READ_TIMEOUT_MILLIS = 200

/** Reads [port] on its own thread and hands each chunk to the listener until stopped. */
class SerialInputOutputManager(private val port: UsbSerialPort?, @Volatile private var listener: Listener?) {
    interface Listener {
        fun onNewData(data: ByteArray)

        fun onRunError(e: Exception)
    }

    @Volatile private var running = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun start() {
        // A second start here spawns another reading thread, whereas the library's start throws
        // when the manager is already running.
        running = true
        thread(isDaemon = true, name = "SerialInputOutputManager") {
            val buffer = ByteArray(4096)
            try {
                while (running) {
                    val count = port!!.read(buffer, READ_TIMEOUT_MILLIS)
                    if (count > 0) listener?.onNewData(buffer.copyOf(count))
                }
            } catch (e: Exception) {
                if (running) listener?.onRunError(e)
            }
            running = false
        }
    }

    fun stop() {
        running = false
    }
}
