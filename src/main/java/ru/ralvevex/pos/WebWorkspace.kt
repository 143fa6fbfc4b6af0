/*
 * Hosts a site's login page in an embedded WebView under a top bar for leaving, reloading and
 * opening devices. The WebView is kept in remembered state so the back handler, bar buttons, retry
 * banner and saver can all reach it. A saveable Bundle filled from that WebView lets a recreated
 * screen reopen the same history for the same host. Main-frame load errors raise a failure flag
 * that hides the page and shows a retry prompt, and starting any page clears it. The leave
 * callback is only reached through the confirmation dialog.
 */
package ru.ralvevex.pos

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebWorkspace(host: String, devices: () -> Unit, leave: () -> Unit) {
    var webView by remember { mutableStateOf<WebView?>(null) }
    // At save time the WebView writes its back/forward state into this Bundle, and restore returns
    // it unchanged. Keying on host gives a new host an empty Bundle, so restoreState yields null
    // and the login URL is loaded instead.
    val state = rememberSaveable(host, saver = Saver<Bundle, Bundle>(save = { webView?.saveState(it); it }, restore = { it })) { Bundle() }
    // Plain remember, not saveable, so a recreated screen starts without the failure banner.
    var failedHost by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    val openUrl = "https://$host/login"
    BackHandler {
        val view = webView
        // Back first walks the WebView's own history. It asks to leave when there is no history,
        // the page failed, or the view does not exist yet.
        if (failedHost || view == null || !view.canGoBack()) confirm = true else view.goBack()
    }
    if (confirm) AlertDialog({ confirm = false }, {
        TextButton(leave) { Text("Да") }
    }, dismissButton = {
        TextButton({ confirm = false }) { Text("Нет") }
    }, title = { Text("Выйти?") }, text = { Text("Текущий сеанс #POS будет закрыт.") })
    Column {
        Row(Modifier.fillMaxWidth().background(Ink).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Takes the remaining row width.
            BoxWithConstraints(Modifier.weight(1f)) {}
            TextButton({ confirm = true }) {
                Text(
                    host,
                    modifier = Modifier.widthIn(max = 175.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton({ webView?.reload() }) { Icon(painterResource(R.drawable.ic_refresh_24), null) }
            IconButton(devices) {
                Icon(painterResource(R.drawable.ic_link_24), null, modifier = Modifier.size(24.dp))
            }
        }
        if (failedHost) {
            Text("Не удалось открыть $host. Проверьте адрес и соединение.")
            // Retry reloads the login URL, not the failed page, so navigation restarts from
            // /login.
            TextButton({ webView?.loadUrl(openUrl) }) { Text("Повторить") }
        }
        // update runs again whenever failedHost changes. INVISIBLE keeps the view's weighted space
        // and loaded state while the banner shows, and onRelease destroys the WebView once it
        // leaves composition.
        AndroidView(modifier = Modifier.fillMaxWidth().weight(1f), factory = { ctx ->
            WebView(ctx).apply {
                // Published before restoreState below, so the saver and buttons act on this
                // instance.
                webView = this
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = true
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    // Returning true cancels the load, so any URL that Venue.allowed rejects for
                    // this host is never opened.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Block navigation to URLs the venue does not allow.
                        return !Venue.allowed(host, request.url.toString())
                    }
                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        // A new page is loading; clear any stale failure banner.
                        failedHost = false
                    }
                    // Only main-frame failures count, so a broken image or script leaves a working
                    // page visible.
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) { if (request.isForMainFrame) failedHost = true }
                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                        // An HTTP error status such as 404 on the main document is treated like a
                        // network failure.
                        if (request.isForMainFrame) failedHost = true
                    }
                }
                // Restored history reopens the last page. The login URL is only loaded when
                // nothing was restored.
                if (restoreState(state) == null) loadUrl(openUrl)
            }
        }, onRelease = { it.destroy() }, update = { it.visibility = if (failedHost) View.INVISIBLE else View.VISIBLE })
    }
}
