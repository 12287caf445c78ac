// Stand-in for Capacitor's BridgeActivity, the host that loads the registered plug-ins and
// forwards the activity's lifecycle, intents, permission answers and web calls to them.
package com.getcapacitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.getcapacitor.annotation.CapacitorPlugin

open class BridgeActivity : Activity() {
    private val pluginClasses = ArrayList<Class<out Plugin>>()
    private val plugins = ArrayList<Plugin>()

    fun registerPlugin(pluginClass: Class<out Plugin>) {
        pluginClasses.add(pluginClass)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (pluginClass in pluginClasses) {
            val plugin = pluginClass.getDeclaredConstructor().newInstance()
            plugin.activity = this
            plugin.load()
            plugins.add(plugin)
        }
    }

    override fun onStart() {
        super.onStart()
        plugins.forEach { it.handleOnStart() }
    }

    override fun onResume() {
        super.onResume()
        plugins.forEach { it.handleOnResume() }
    }

    override fun onPause() {
        super.onPause()
        plugins.forEach { it.handleOnPause() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        plugins.forEach { it.handleOnNewIntent(intent) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        plugins.forEach { it.onPermissionResult() }
    }

    /** How the web layer calls: the @PluginMethod [methodName] of the plug-in named [pluginName]. */
    fun callPluginMethod(pluginName: String, methodName: String, call: PluginCall) {
        val plugin = plugins.first { it.javaClass.getAnnotation(CapacitorPlugin::class.java)?.name == pluginName }
        val method = plugin.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java) }
        // The method runs at once on the calling thread, unlike Capacitor, which runs plug-in
        // methods on its own background thread.
        method.invoke(plugin, call)
    }
}
