// Stand-in for Capacitor's plug-in runtime: only what the app's plug-ins call.
package com.getcapacitor

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * getString here is JSONObject's and throws for a missing key, unlike Capacitor's JSObject, which
 * returns null.
 */
open class JSObject : JSONObject()

@Retention(AnnotationRetention.RUNTIME)
annotation class PluginMethod

/**
 * There are only two states here, unlike Capacitor, which also has PROMPT and
 * PROMPT_WITH_RATIONALE, so a permission never asked for counts as DENIED.
 */
enum class PermissionState { GRANTED, DENIED }

/** A call from the web layer, whose [callback] gets the result or the error. */
class PluginCall(val data: JSObject, private val callback: (JSObject?, String?) -> Unit) {
    fun resolve(result: JSObject = JSObject()) = callback(result, null)

    fun reject(message: String) = callback(null, message)
}

open class Plugin {
    lateinit var activity: Activity
    private val listeners = ConcurrentHashMap<String, MutableList<PluginCall>>()
    private var permissionCall: PluginCall? = null
    private var permissionCallback: String? = null

    open fun load() {}
    open fun handleOnStart() {}
    open fun handleOnResume() {}
    open fun handleOnPause() {}
    open fun handleOnNewIntent(intent: Intent) {}

    @PluginMethod
    fun addListener(call: PluginCall) {
        listeners.getOrPut(call.data.getString("eventName")) { CopyOnWriteArrayList() }.add(call)
    }

    fun notifyListeners(eventName: String, data: JSObject) {
        listeners[eventName]?.forEach { it.resolve(data) }
    }

    private fun permissionStrings(alias: String) =
        javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions.first { it.alias == alias }.strings

    fun getPermissionState(alias: String): PermissionState =
        if (permissionStrings(alias).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) PermissionState.GRANTED
        else PermissionState.DENIED

    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        permissionCall = call
        permissionCallback = callbackName
        activity.requestPermissions(permissionStrings(alias), 0)
    }

    /** Hands the pending call to the plug-in's permission callback, once the activity has the answer. */
    internal fun onPermissionResult() {
        val call = permissionCall ?: return
        val method = javaClass.getDeclaredMethod(permissionCallback!!, PluginCall::class.java)
        permissionCall = null
        method.isAccessible = true
        method.invoke(this, call)
    }
}
