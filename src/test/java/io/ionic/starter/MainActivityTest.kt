/*
 * Drives the plug-ins as the web layer would, and checks that the activity starts with both of
 * them working. call packs its arguments into a JSObject, invokes the bridge's callPluginMethod
 * and puts every result or error into one queue. next takes entries from that queue, skips any the
 * predicate rejects, and fails after five seconds with no answer. The test fakes enabled NFC
 * before the activity is built. It then expects NFC to report as enabled, and RFID initialize to
 * fail because no USB device is attached.
 */
package io.ionic.starter

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls a plug-in method as the web layer does; the queue gets each result (a JSObject) or error. */
fun MainActivity.call(plugin: String, method: String, vararg args: Pair<String, Any>): LinkedBlockingQueue<Any> {
    val answers = LinkedBlockingQueue<Any>()
    val data = JSObject().apply { args.forEach { put(it.first, it.second) } }
    // A call gets either a result or an error message. A listener call can be resolved again and
    // again, so one queue can gather a stream of events.
    callPluginMethod(plugin, method, PluginCall(data) { result, error -> answers.add(result ?: error!!) })
    return answers
}

/** The next answer for which [match] holds, waiting for it. */
fun LinkedBlockingQueue<Any>.next(match: (Any) -> Boolean = { true }): Any {
    while (true) {
        // poll returns null when it times out; that becomes an assertion failure, so a silent
        // plug-in fails the test instead of hanging it.
        val answer = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
        if (match(answer)) return answer
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithBothPlugins() {
        val app = RuntimeEnvironment.getApplication()
        // The NFC feature and the enabled adapter are set before the activity is built, so they
        // are in place when the plug-ins load in onCreate.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("io.ionic.starter", activity.packageName)

        val nfc = activity.call("CloudStormNFC", "isNFCEnabled").next() as JSObject
        assertEquals(true, nfc.getBoolean("success"))

        // The log listener is registered before initialize, so the failure line written during
        // initialize reaches this queue.
        val logs = activity.call("RfidReader", "addListener", "eventName" to "rfidReaderPluginLogEvent")
        val rfid = activity.call("RfidReader", "initialize").next() as JSObject
        assertEquals(false, rfid.getBoolean("success"))
        assertEquals("RfidReaderPlugin - connection failed: device not found", (logs.next() as JSObject).getString("data"))
    }
}
