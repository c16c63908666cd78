/*
 * Sets up the kiosk once this app is enabled as an admin or device provisioning completes; both
 * callbacks run the same policy setup. That setup does nothing unless the app is device owner. It
 * then limits lock task mode to this package, pins PlayerActivity as the persistent home activity
 * and keeps the screen on while plugged in. Last, it adds each restriction from the list in
 * SignageOwnershipReleaseReceiver, which clears the same list on release.
 */
package tech.nornebex.signage

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

class SignageDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        applyKioskPolicies(context)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        applyKioskPolicies(context)
    }

    private fun applyKioskPolicies(context: Context) {
        val policyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, SignageDeviceAdminReceiver::class.java)

        // The policy calls below are for the device owner, so a plain admin stops here with only a
        // warning.
        if (!policyManager.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "Admin enabled but not device owner; kiosk policies skipped")
            return
        }

        // Any exception from the lock task, home or stay-on steps jumps to the catch and skips
        // every later step, including all restrictions. Only the restrictions are guarded one by
        // one.
        try {
            // Allow only this app to enter Android lock task mode.
            policyManager.setLockTaskPackages(admin, arrayOf(context.packageName))

            // The filter matches MAIN with HOME and DEFAULT, so pressing Home or booting resolves
            // straight to PlayerActivity.
            val filter = SignageOwnershipReleaseReceiver.homeIntentFilter()

            policyManager.addPersistentPreferredActivity(
                admin,
                filter,
                ComponentName(context, PlayerActivity::class.java),
            )

            // Keep the screen on while plugged in (AC | USB | Wireless | Dock = 1+2+4+8 = 15).
            policyManager.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, ALL_PLUG_TYPES.toString())

            // Opt-in hardening. A refused restriction is logged and skipped
            // instead of aborting the whole kiosk policy setup.
            for (restriction in SignageOwnershipReleaseReceiver.RESTRICTIONS) {
                runCatching {
                    policyManager.addUserRestriction(admin, restriction)
                }.onFailure { error ->
                    Log.w(TAG, "Restriction $restriction refused", error)
                }
            }

            // This line is reached even when some restrictions were refused, since those failures
            // are only logged.
            Log.i(TAG, "Kiosk policies applied")
        } catch (error: Exception) {
            Log.e(TAG, "Failed to apply kiosk policies", error)
        }
    }

    companion object {
        private const val ALL_PLUG_TYPES = 15
        private const val TAG = "SignageAdmin"
    }
}
