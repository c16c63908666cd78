/*
 * Checks what the device-admin-enabled broadcast to SignageDeviceAdminReceiver and the release
 * broadcast to SignageOwnershipReleaseReceiver do to device policy. The results are read back
 * through Robolectric's shadows: lock task packages, persistent preferred activities and the user
 * restrictions in RESTRICTIONS. The lock-down is applied only once the shadow DevicePolicyManager
 * names the admin as device owner, and the release undoes all three.
 */
package tech.nornebex.signage

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KioskPolicyTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val policyManager = context.getSystemService(DevicePolicyManager::class.java)!!
    private val userManager = context.getSystemService(UserManager::class.java)!!
    private val admin = ComponentName(context, SignageDeviceAdminReceiver::class.java)

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        // Robolectric only queues the delivery, so the main looper is idled to run onReceive
        // before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enableAdmin() = broadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))

    /**
     * Robolectric fills the second list with this package's persistent preferred activities; the
     * list of filters is thrown away.
     */
    private fun homeActivities() = mutableListOf<ComponentName>().also {
        shadowOf(context.packageManager).getPersistentPreferredActivities(mutableListOf(), it, context.packageName)
    }

    /**
     * The result keeps the order of RESTRICTIONS, so comparing it to RESTRICTIONS as a whole shows
     * that every one is set.
     */
    private fun restrictionsSet() = SignageOwnershipReleaseReceiver.RESTRICTIONS.filter { userManager.hasUserRestriction(it) }

    @Test
    fun `enabling the admin locks the device down only as device owner`() {
        // The admin is enabled without device ownership first, and nothing is locked down.
        enableAdmin()
        assertFalse(policyManager.isLockTaskPermitted(context.packageName))
        assertTrue(homeActivities().isEmpty())
        assertTrue(restrictionsSet().isEmpty())

        // The same broadcast, once the admin is the device owner, permits lock task for this
        // package, makes PlayerActivity the sole preferred home activity and sets every
        // restriction.
        shadowOf(policyManager).setDeviceOwner(admin)
        enableAdmin()
        assertArrayEquals(arrayOf(context.packageName), policyManager.getLockTaskPackages(admin))
        assertEquals(listOf(ComponentName(context, PlayerActivity::class.java)), homeActivities())
        assertEquals(SignageOwnershipReleaseReceiver.RESTRICTIONS, restrictionsSet())
    }

    @Test
    fun `the release broadcast undoes the lock-down and gives up device ownership`() {
        shadowOf(policyManager).setDeviceOwner(admin)
        enableAdmin()

        // onReceive is called directly with an unrelated action: ownership and the home activity
        // stay in place, so only ACTION_RELEASE_OWNERSHIP triggers the release.
        SignageOwnershipReleaseReceiver().onReceive(context, Intent("tech.nornebex.signage.OTHER"))
        assertTrue(policyManager.isDeviceOwnerApp(context.packageName))
        assertEquals(1, homeActivities().size)

        // The intent is made explicit to this package before it is broadcast.
        broadcast(Intent(SignageOwnershipReleaseReceiver.ACTION_RELEASE_OWNERSHIP).setPackage(context.packageName))
        // Robolectric's DevicePolicyManager does not act on clearDeviceOwnerApp: the call is seen in the log.
        assertTrue(ShadowLog.getLogsForTag("SignageAdmin").any { it.msg.startsWith("Device ownership released") })
        assertFalse(policyManager.isLockTaskPermitted(context.packageName))
        assertTrue(homeActivities().isEmpty())
        assertTrue(restrictionsSet().isEmpty())
    }
}
