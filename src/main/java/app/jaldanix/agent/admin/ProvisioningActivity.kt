package app.jaldanix.agent.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import app.jaldanix.agent.sync.AgentService

/**
 * Provisioning activity: stores the enrollment payload from the admin extras,
 * answers the provisioning-mode query or starts the service, then returns RESULT_OK.
 */
class ProvisioningActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        AdminReceiver.stashExtras(this, extras)

        // Provisioning-mode query: answer with fully managed device.
        if (intent.action == DevicePolicyManager.ACTION_GET_PROVISIONING_MODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setResult(RESULT_OK, Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            ))
        } else {
            AgentService.start(this)
            setResult(RESULT_OK)
        }
        finish()
    }
}
