/*
 * Connects Android NFC foreground dispatch to the Capacitor web layer. handleOnStart builds a
 * single-top PendingIntent that points back at the host activity. Resume and pause turn dispatch
 * on and off. Each tag that reaches handleOnNewIntent is read on an IO coroutine and emitted as an
 * "NFCReaderData" event. JavaScript can query the adapter and start or stop dispatch, and startNFC
 * asks for the "nfc" permission first if it is not granted.
 */
package io.ionic.starter

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcV
import android.os.Build
import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@CapacitorPlugin(
    name = "CloudStormNFC",
    permissions = [
        Permission(alias = "nfc", strings = [
            Manifest.permission.NFC
        ])
    ]
)

class NfcPlugin : Plugin() {

    private val logTag = "NfcPlugin"
    /**
     * Each inner array is a separate filter, and a tag matches one when it supports every tech
     * listed in it. So a tag with NfcA, NfcV or Ndef alone is dispatched here.
     */
    private val techListsArray = arrayOf(arrayOf(NfcA::class.java.name), arrayOf(NfcV::class.java.name), arrayOf(Ndef::class.java.name))
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Assigned in handleOnStart, which has to run before enableNFC reads it.
     */
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intent: Intent

    private var isNfcOn = false

    override fun handleOnStart() {
        super.handleOnStart()

        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        // SINGLE_TOP sends the tag to the running activity through handleOnNewIntent instead of
        // starting a new instance.
        intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Must be mutable, because the system adds the tag extras to this intent when it fires.
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Dispatch is only allowed while the activity is in the foreground, so it is enabled on
        // resume and dropped on pause.
        enableNFC()
    }

    override fun handleOnPause() {
        super.handleOnPause()
        disableNFC()
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        try {
            CoroutineScope(Dispatchers.IO).launch {
                // Comes back null for tags without Ndef, and listeners then receive a null "data".
                val tagId = readTagIdFromIntent(intent)
                val capacitorObject = JSObject().apply {
                    put("data", tagId)
                }
                notifyListeners("NFCReaderData", capacitorObject)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @PluginMethod
    fun isNFCEnabled (call: PluginCall) {
        val ret = JSObject()
        // Holds null instead of false when the device has no NFC adapter.
        ret.put("success", nfcAdapter?.isEnabled)
        call.resolve(ret)
    }

    @PluginMethod
    fun startNFC(call: PluginCall) {
        if(getPermissionState("nfc") != PermissionState.GRANTED) {
            // The permission result goes to nfcPermsCallback, which enables dispatch or rejects
            // the call.
            requestPermissionForAlias("nfc", call, "nfcPermsCallback")
        } else {
            enableNFC()
        }
        // Resolves right away, without waiting for the permission outcome.
        call.resolve()
    }

    @PluginMethod
    fun stopNFC(call: PluginCall) {
        disableNFC()
        call.resolve()
    }

    @PermissionCallback
    private fun nfcPermsCallback(call: PluginCall) {
        if(getPermissionState("nfc") == PermissionState.GRANTED) {
            enableNFC()
        } else {
            call.reject("Permission is required to activate nfc")
        }
    }

    private fun enableNFC () {
        try {
            nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, null, techListsArray)
            // Set to true even when nfcAdapter is null and nothing was enabled.
            isNfcOn = true;
        } catch (ex: IllegalStateException) {
            Log.d(logTag, "Error: Activity not in the foreground to enable")
        }
    }

    private fun disableNFC () {
        try {
            // When NFC is switched off, dispatch is not disabled and isNfcOn keeps its value.
            if (nfcAdapter?.isEnabled == true) {
                nfcAdapter?.disableForegroundDispatch(activity)
                isNfcOn = false
            }
        } catch (ex: IllegalStateException) {
            Log.d(logTag, "Error: Activity not in the foreground to disable")
        }
    }

    private fun readTagIdFromIntent(intent: Intent?): String? {
        if (intent == null) {
            return null
        }

        val action = intent.action
        val isTechDiscovered = action == NfcAdapter.ACTION_TAG_DISCOVERED || action == NfcAdapter.ACTION_TECH_DISCOVERED
        val isNdefDiscovered = action == NfcAdapter.ACTION_NDEF_DISCOVERED

        if (isNdefDiscovered || isTechDiscovered) {
            // On Android 13 and later the typed getParcelableExtra overload is used.
            val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            } else {
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) as Tag?
            }

            if (tag != null) {
                for (tech in tag.techList) {
                    if (tech == Ndef::class.java.name) {
                        // Formats each ID byte as two lowercase hex digits, so bytes 0x04, 0xA1
                        // become "04a1". A tag without Ndef in its tech list ends in null.
                        return tag.id?.joinToString("") { String.format("%02x", it) }
                    }
                }
            }
        }

        return null
    }
}
