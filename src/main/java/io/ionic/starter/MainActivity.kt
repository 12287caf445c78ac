/*
 * Registers both plug-ins before super.onCreate, because the bridge loads only the classes
 * registered by then.
 */
package io.ionic.starter

import android.os.Bundle

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(NfcPlugin::class.java)
        registerPlugin(RfidReaderPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
