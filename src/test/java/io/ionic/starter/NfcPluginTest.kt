/*
 * Tests the CloudStormNFC plug-in against Robolectric's NFC adapter shadow. nfcOn fakes NFC
 * hardware and an enabled adapter before each test. The activity is built lazily after that,
 * created and started but not resumed. This lets a test change settings first and then drive
 * resume, pause, new intents and permission answers itself. Foreground dispatch is checked through
 * the shadow's enabled activity, disabled activity and tech lists.
 */
package io.ionic.starter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import com.getcapacitor.JSObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class NfcPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: ShadowNfcAdapter
    /**
     * Lazy, so the activity is created only when a test first uses it, after nfcOn and any setup
     * inside the test.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).create().start() }
    private val activity by lazy { controller.get() }

    @Before
    fun nfcOn() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        adapter.setEnabled(true)
    }

    private fun call(method: String) = activity.call("CloudStormNFC", method)

    /** NFC on is in MainActivityTest. */
    @Test
    fun isNFCEnabledGivesNoValueWithoutNfc() {
        // This works only because the lazy activity has not been built yet when the hardware is
        // switched off.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        // Without NFC hardware the call still resolves, but its result has no success key.
        assertFalse((call("isNFCEnabled").next() as JSObject).has("success"))
    }

    @Test
    fun startNFCWithPermissionTurnsDispatchOn() {
        shadowOf(app).grantPermissions(Manifest.permission.NFC)
        // With the permission already granted, startNFC resolves and enables foreground dispatch
        // for this activity.
        assertTrue(call("startNFC").next() is JSObject)
        assertSame(activity, adapter.enabledActivity)
        assertArrayEquals(arrayOf(arrayOf("android.nfc.tech.NfcA"), arrayOf("android.nfc.tech.NfcV"),
            arrayOf("android.nfc.tech.Ndef")), adapter.techLists)
    }

    @Test
    fun startNFCWithoutPermissionAsksForIt() {
        // The queue is kept because the same call answers twice: first it resolves, then, after
        // the permission answer, it rejects.
        val refused = call("startNFC")
        assertTrue(refused.next() is JSObject)
        assertArrayEquals(arrayOf(Manifest.permission.NFC), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(adapter.enabledActivity)
        // The answer goes through the activity, whose bridge hands the pending call to the
        // plug-in's permission callback.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.NFC), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission is required to activate nfc", refused.next())
        assertNull(adapter.enabledActivity)
    }

    @Test
    fun permissionGrantTurnsDispatchOn() {
        call("startNFC")
        // The grant is set before the answer is delivered, so a check of the permission state
        // inside the callback sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.NFC)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.NFC), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertSame(activity, adapter.enabledActivity)
    }

    @Test
    fun stopNFCTurnsDispatchOff() {
        // Waits for the answer before checking that dispatch was disabled for the activity.
        call("stopNFC").next()
        assertSame(activity, adapter.disabledActivity)
    }

    @Test
    fun scannedTagIsReported() {
        val events = activity.call("CloudStormNFC", "addListener", "eventName" to "NFCReaderData")
        // Delivers a tag-discovered intent as a new intent, as if a tag came into range. The tag
        // id is the three bytes 04 A1 FF, and the tag has one empty extras bundle for each tech
        // code.
        fun scan(vararg techs: Int) = controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
            Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte(), 0xFF.toByte()), techs, Array(techs.size) { Bundle() }, 0L)))

        // With Ndef among the techs, the id is reported as lower-case hex. With NfcA alone, the
        // event carries no data key.
        scan(1 /* NfcA */, 6 /* Ndef */)
        assertEquals("04a1ff", (events.next() as JSObject).getString("data"))
        scan(1)
        assertFalse((events.next() as JSObject).has("data"))
    }

    @Test
    fun dispatchFollowsResumeAndPause() {
        // Resume enables foreground dispatch and pause disables it, both for this activity.
        controller.resume()
        assertSame(activity, adapter.enabledActivity)
        controller.pause()
        assertSame(activity, adapter.disabledActivity)
    }
}
