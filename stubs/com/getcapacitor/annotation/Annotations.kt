// Stand-in for Capacitor's plug-in annotations (the host program is not rebuilt here).
package com.getcapacitor.annotation

/**
 * name has no default here, unlike in Capacitor's annotation.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val alias: String, val strings: Array<String>)

@Retention(AnnotationRetention.RUNTIME)
annotation class PermissionCallback
