package tech.nornebex.signage

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import android.util.Log

class SignageOwnershipReleaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != ACTION_RELEASE_OWNERSHIP) {
            return
        }

        val policyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The clear calls below need device owner. Without it they would throw.
        if (!policyManager.isDeviceOwnerApp(context.packageName)) {
            Log.i(TAG, "Not device owner; nothing to release")
            return
        }

        val admin = ComponentName(context, SignageDeviceAdminReceiver::class.java)

        // Lift every opt-in restriction first.
        for (restriction in RESTRICTIONS) {
            runCatching {
                policyManager.clearUserRestriction(admin, restriction)
            }.onFailure { error ->
                Log.w(TAG, "Could not clear $restriction", error)
            }
        }

        runCatching {
            policyManager.clearPackagePersistentPreferredActivities(admin, context.packageName)
        }.onFailure { error ->
            Log.w(TAG, "Could not clear persistent home", error)
        }

        runCatching {
            // An empty list means no package may enter lock task mode.
            policyManager.setLockTaskPackages(admin, emptyArray())
        }.onFailure { error ->
            Log.w(TAG, "Could not clear lock task packages", error)
        }

        runCatching {
            // Each earlier step ran in its own runCatching, so this is attempted even if some of
            // them failed.
            policyManager.clearDeviceOwnerApp(context.packageName)
        }.onFailure { error ->
            Log.e(TAG, "Failed to release device ownership", error)
        }.onSuccess {
            Log.i(TAG, "Device ownership released. This screen is no longer managed.")
        }

        // The actual ownership state is logged whatever the outcome above.
        Log.i(TAG, "isDeviceOwner=${policyManager.isDeviceOwnerApp(context.packageName)}")
    }

    companion object {
        const val ACTION_RELEASE_OWNERSHIP = "tech.nornebex.signage.RELEASE_OWNERSHIP"
        private const val TAG = "SignageAdmin"

        /**
         * The opt-in hardening set. Additive only: the kiosk keeps
         * working whether or not any entry is accepted on a given build,
         * and ownership release clears each of them again.
         */
        val RESTRICTIONS = listOf(
            // No factory reset from the device itself.
            UserManager.DISALLOW_FACTORY_RESET,
            // No booting into safe mode.
            UserManager.DISALLOW_SAFE_BOOT,
            // No guest or second user on the screen.
            UserManager.DISALLOW_ADD_USER,
            // No mounting of physical media.
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            // No system error dialogs (ANR, crash popups) on the screen.
            UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS,
        )

        fun homeIntentFilter(): IntentFilter =
            IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                // Implicit activity starts only match filters that include CATEGORY_DEFAULT.
                addCategory(Intent.CATEGORY_DEFAULT)
            }
    }
}
