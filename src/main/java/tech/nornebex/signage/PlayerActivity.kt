package tech.nornebex.signage

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * The home and launcher activity: the runtime page full screen in a WebView, with the holding
 * screen over it until the page beats.
 */
class PlayerActivity : Activity() {

    private lateinit var config: PlayerConfig
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var holdingView: HoldingView
    private lateinit var watchdog: PlayerWatchdog

    private val pageClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            watchdog.notePageLoaded()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors of images and scripts leave the page itself standing.
            if (!request.isForMainFrame) return

            watchdog.noteLoadFailure()
            holdingView.showConnecting()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            watchdog.noteRendererGone(detail.didCrash())
            // Handled: the watchdog replaces the WebView instead of the app being killed.
            return true
        }
    }

    /** What the runtime page calls, as `SignagePlayer.beat()`, on each of its beats. */
    inner class PageBridge {
        // Called on a WebView thread; the watchdog is main-thread only.
        @JavascriptInterface
        fun beat() = runOnUiThread { onBeat() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = PlayerConfig(this)
        // `adb shell am start -n tech.nornebex.signage/.PlayerActivity -d <url>` sets the runtime
        // URL; Home and boot starts reuse the stored one.
        intent.dataString?.let { config.runtimeUrl = it }

        root = FrameLayout(this)
        webView = newWebView()
        holdingView = HoldingView(this)
        root.addView(webView)
        root.addView(holdingView)
        setContentView(root)

        PlayerWatchdogService.start(this)

        watchdog = PlayerWatchdog(config, ::reloadPage, ::rebuildWebView, ::restartActivity, ::rebootDevice)
        // Called on the heartbeat thread, so each command is run on the UI thread.
        HeartbeatReporter.setCommandHandler { command, _ ->
            runOnUiThread {
                when (command) {
                    "reload_page" -> reloadPage(command)
                    "rebuild_webview" -> rebuildWebView(command)
                    "restart_activity" -> restartActivity(command)
                    "reboot_device" -> rebootDevice(command)
                    else -> Log.w(TAG, "Unknown command $command ignored")
                }
            }
        }
        watchdog.start()

        Log.i(TAG, "Loading ${config.runtimeUrl}")
        webView.loadUrl(config.runtimeUrl)
    }

    override fun onDestroy() {
        watchdog.stop()
        super.onDestroy()
    }

    private fun onBeat() {
        // Read before noteAlive clears the streak, so the server sees the recovery that worked.
        val status = JSONObject()
            .put("recoveryStreak", config.recoveryStreak)
            .put("lastRecoveryReason", config.lastRecoveryReason)
            .toString()
        Log.i(TAG, "Heartbeat $status")
        HeartbeatReporter.enqueue(this, status)
        watchdog.noteAlive()
        holdingView.hide()
    }

    private fun newWebView() = WebView(this).apply {
        settings.javaScriptEnabled = true
        webViewClient = pageClient
        addJavascriptInterface(PageBridge(), BRIDGE_NAME)
    }

    private fun recovering(action: String, reason: String) {
        Log.w(TAG, "$action ($reason)")
        holdingView.showRecovering()
    }

    private fun reloadPage(reason: String) {
        recovering("Reloading the page", reason)
        webView.reload()
    }

    private fun rebuildWebView(reason: String) {
        recovering("Rebuilding the WebView", reason)
        val old = webView
        webView = newWebView()
        root.removeView(old)
        root.addView(webView, 0)
        old.destroy()
        webView.loadUrl(config.runtimeUrl)
    }

    private fun restartActivity(reason: String) {
        recovering("Restarting the player", reason)
        // Started before finishing, so the lock task keeps an activity.
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }

    private fun rebootDevice(reason: String) {
        recovering("Rebooting the device", reason)
        val policyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!policyManager.isDeviceOwnerApp(packageName)) {
            Log.w(TAG, "Not device owner; reboot skipped")
            return
        }
        runCatching {
            policyManager.reboot(ComponentName(this, SignageDeviceAdminReceiver::class.java))
        }.onFailure { error ->
            Log.e(TAG, "Reboot refused", error)
        }
    }

    companion object {
        private const val TAG = "SignagePlayer"
        const val BRIDGE_NAME = "SignagePlayer"
    }
}
