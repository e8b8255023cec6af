/*
 * Runs the app as one full-screen WebView that stays on a fixed set of mirror hosts and sends
 * links to any other host to outside apps. Files and text shared into the app are read into an
 * in-memory queue that the page pulls through the JavaScript bridges. The bridges run off the UI
 * thread, so they lock the activity just as handleIntent does. Downloads go through enqueueMedia
 * to DownloadManager, and the completion receiver looks each id up in pendingMedia to install or
 * open the saved file. The "flux" preferences hold the biometric-lock flag and the boot-mirror
 * rotation counter.
 */
package app.brivirix.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

  /**
   * Created in onCreate; the isInitialized checks cover paths that can run before that or after
   * onDestroy.
   */
  private lateinit var web: WebView
  /**
   * At most one pending chooser callback; a new chooser request answers the old one with null, and
   * the picker result clears it.
   */
  private var fileCb: ValueCallback<Array<Uri>>? = null
  /**
   * Kept as a field so the back handler can call onHideCustomView on the same client that holds
   * the fullscreen view.
   */
  private var chrome: WebChromeClient? = null
  /**
   * True while a custom fullscreen view is attached; back leaves fullscreen before it navigates
   * back.
   */
  private var videoFullscreen = false
  /**
   * Makes the mobile.html-to-root fallback happen at most once per activity instance, so a failing
   * root cannot loop.
   */
  private var fellBack = false

  /**
   * Each entry holds the whole file in memory until consume() removes it.
   */
  private data class SharedItem(val name:String, val mime:String, val bytes:ByteArray)
  /** files shared into the app, held until the page pulls them
   *  (page asks via list(), then consume() pulls each into an attachment) */
  private val sharedItems = ArrayList<SharedItem>()
  /**
   * Shared text is joined with newlines and capped at 4000 characters; takeText() returns it and
   * clears it.
   */
  private var sharedText: String? = null
  /**
   * Per-file limit: 25 × 1024 × 1024 = 26,214,400 bytes.
   */
  private val maxSharedBytes = 25 * 1024 * 1024
  /**
   * Limit on the sum of all queued file sizes, checked before each add.
   */
  private val maxSharedTotal = 60 * 1024 * 1024
  /** a share that arrived before media permission was granted — re-run once it is */
  private var pendingShare: android.content.Intent? = null
  /**
   * Whatever the result, the held share is re-run only if READ_MEDIA_IMAGES is now granted, and it
   * is cleared either way so it is never retried twice.
   */
  private val mediaPerms = registerForActivityResult(
    androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
  ) { _ -> if (hasMediaPerm()) pendingShare?.let { handleIntent(it) }; pendingShare = null }

  /**
   * Only the system prompt matters; the result is ignored.
   */
  private val notifPerm = registerForActivityResult(
    androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
  ) { }

  /**
   * Below API 33 there is no READ_MEDIA_IMAGES permission, so this reports true.
   */
  private fun hasMediaPerm(): Boolean =
    if (android.os.Build.VERSION.SDK_INT < 33) true
    else androidx.core.content.ContextCompat.checkSelfPermission(
      this, android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED

  /**
   * Loads the push extra "fx_target" only when its host is a mirror and the WebView exists; any
   * other value is ignored.
   */
  private fun openPushTarget(i: android.content.Intent?) {
    if (i == null) return
    try {
      val t = i.getStringExtra("fx_target") ?: return
      if (t.isBlank()) return
      if (onOracleHost(t) && ::web.isInitialized) web.loadUrl(t)
    } catch (_: Exception) {}
  }
  /**
   * Any failure reads as "lock off".
   */
  private fun bioEnabled(): Boolean = try {
    getSharedPreferences("flux", MODE_PRIVATE).getBoolean("biolock", false)
  } catch (_: Exception) { false }

  /**
   * Called on every onResume while the lock flag is set. Only an authentication error closes the
   * app; a failed attempt keeps the prompt open.
   */
  private fun askBio() {
    try {
      val mgr = androidx.biometric.BiometricManager.from(this)
      val can = mgr.canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG)
      if (can != androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS) return // no hardware/enrolment: don't brick
      val exec = androidx.core.content.ContextCompat.getMainExecutor(this)
      val prompt = androidx.biometric.BiometricPrompt(this, exec,
        object : androidx.biometric.BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(r: androidx.biometric.BiometricPrompt.AuthenticationResult) {}
          // Any error code ends the activity, including the "Exit" negative button and user
          // cancel.
          override fun onAuthenticationError(code: Int, s: CharSequence) { finish() }
          override fun onAuthenticationFailed() {}
        })
      prompt.authenticate(androidx.biometric.BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock Brivirix").setSubtitle("Confirm it's you")
        .setNegativeButtonText("Exit").build())
    } catch (_: Exception) {}
  }
  /** downloads land in one folder (Movies/Brivirix) for video, audio and apks;
   *  once one completes, it is installed or opened from there */
  private val mediaDone = object : android.content.BroadcastReceiver() {
    override fun onReceive(c: android.content.Context?, i: android.content.Intent) {
      try {
        if (i.action != android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = i.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Removing the id means each download is handled once; downloads this app did not queue
        // have no entry and are ignored.
        val (path, action) = pendingMedia.remove(id) ?: return
        val f = java.io.File(path)
        // A missing or zero-length file counts as a failed download.
        if (!f.exists() || f.length() <= 0L) { runOnUiThread { Toast.makeText(this@MainActivity, "⚠️ Download failed", Toast.LENGTH_LONG).show() }; return }
        if (action == "install") {
          try {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the "Saved" toast is shown instead.
            val uri = androidx.core.content.FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
            val v = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
              setDataAndType(uri, "application/vnd.android.package-archive")
              addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
              addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(v)
          } catch (_: Exception) { runOnUiThread { Toast.makeText(this@MainActivity, "⬇️ Saved — tap it in Files to install", Toast.LENGTH_LONG).show() } }
        } else {
          // "open": file is saved now — play it locally. A later request for the
          // same media opens the saved copy instead of downloading again.
          runOnUiThread { Toast.makeText(this@MainActivity, "⬇️ Saved — opening (instant next time)", Toast.LENGTH_SHORT).show() }
          openMediaFile(f)
        }
      } catch (_: Exception) {}
    }
  }
  /**
   * App-specific external Movies/Brivirix folder; an mkdirs failure is ignored here and surfaces
   * later when the download or open fails.
   */
  private fun mediaDir(): java.io.File =
    java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), "Brivirix").also { try { it.mkdirs() } catch (_: Exception) {} }
  private fun mediaMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "mp4", "m4v", "mov" -> "video/mp4"; "webm" -> "video/webm"
    "mp3" -> "audio/mpeg"; "oga", "ogg", "opus" -> "audio/ogg"; "wav" -> "audio/wav"; "flac" -> "audio/flac"
    "apk" -> "application/vnd.android.package-archive"; else -> "*/*"
  }
  /** the link of a VIEW intent when it points at a mirror */
  private fun deepLink(i: Intent?): String? = i?.data?.toString()?.takeIf { onOracleHost(it) }
  /**
   * Compares hosts only, lowercased, so scheme, port and path do not matter; a URL that does not
   * parse, or has no host, is not a mirror.
   */
  private fun onOracleHost(u: String): Boolean =
    (try { Uri.parse(u).host?.lowercase() } catch (_: Exception) { null })?.let { h ->
      ORACLE_HOSTS.any { (try { Uri.parse(it).host?.lowercase() } catch (_: Exception) { null }) == h }
    } == true
  /** download to the media folder; returns "opened" (saved copy played
   *  right away), "queued" (download started — opened or installed once it
   *  completes), or "error:<reason>" */
  private fun enqueueMedia(url: String, name: String, action: String): String = try {
    // Only mirror URLs are downloaded; the error text is shown to the user after the "error:"
    // prefix is stripped.
    if (!onOracleHost(url)) "error:world media files only"
    else {
      // Strips path and reserved characters, then keeps at most 80 characters: "a/b:c.mp4" becomes
      // "abc.mp4", and an all-stripped name becomes "brivirix-media".
      val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "").take(80).ifBlank { "brivirix-media" }
      val file = java.io.File(mediaDir(), safe)
      // The saved copy is reused only for "open"; "install" always downloads again.
      if (action == "open" && file.exists() && file.length() > 0L) { openMediaFile(file); "opened" }
      else {
        file.delete() // DownloadManager saves beside an existing file under a new name; the path kept below must be its own
        val req = android.app.DownloadManager.Request(Uri.parse(url))
          .setTitle(safe).setDescription("Brivirix media")
          .setDestinationUri(Uri.fromFile(file))
          .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          .setAllowedOverMetered(true)
        val dm = getSystemService(DOWNLOAD_SERVICE) as android.app.DownloadManager
        val id = dm.enqueue(req)
        // The receiver uses this entry to find the file and decide whether to install or open it.
        pendingMedia[id] = file.absolutePath to action
        "queued"
      }
    }
  } catch (e: Exception) { "error:" + (e.message ?: "download failed") }
  /**
   * The chooser lets the user pick a player. NEW_TASK lets the same call work when it comes from
   * the download receiver.
   */
  private fun openMediaFile(file: java.io.File) {
    try {
      val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.files", file)
      val v = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mediaMime(file.name))
        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      startActivity(android.content.Intent.createChooser(v, "Play Brivirix media"))
    } catch (_: Exception) { runOnUiThread { Toast.makeText(this, "⚠️ No app can play this file", Toast.LENGTH_LONG).show() } }
  }

  override fun onResume() { super.onResume(); if (bioEnabled()) askBio() }

  /**
   * Falls back to "shared-<current millis>" when the provider gives no display name or the query
   * fails.
   */
  private fun displayName(uri: Uri): String {
    try {
      contentResolver.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && c.moveToFirst()) c.getString(idx)?.let { return it }
      }
    } catch (_: Exception) {}
    return "shared-" + System.currentTimeMillis()
  }

  @Synchronized private fun handleIntent(i: android.content.Intent?) { // the page reads the queue on the bridge thread
    if (i == null) return
    // These counts only feed the summary toast at the end.
    var added = 0; var skipped = 0
    // Reads one URI into the queue. It returns true only when it has paused the whole share to ask
    // for permission.
    fun takeUri(intent: android.content.Intent, u: Uri, mime: String): Boolean {
      // returns true if we asked for permission and paused the share
      return try {
        contentResolver.openInputStream(u)?.use { ins ->
          val b = ins.readNBytes(maxSharedBytes + 1) // enough to tell a file over the limit
          android.util.Log.i("FluxShare", "read ${b.size} bytes for $mime")
          if (b.size > maxSharedBytes) { skipped++; return false }
          // Example: 40 MiB already queued plus a 25 MiB file gives 65 MiB, which is over 60 MiB,
          // so the file is skipped.
          val total = sharedItems.sumOf { it.bytes.size } + b.size
          if (total > maxSharedTotal) { skipped++; return false }
          sharedItems.add(SharedItem(displayName(u), mime, b)); added++
        } ?: run { android.util.Log.w("FluxShare", "null stream for $u"); skipped++ }
        false
      } catch (e: Exception) {
        android.util.Log.e("FluxShare", "takeUri fail for $u", e)
        // No read access without media permission: hold the share, ask for it,
        // and re-run the same intent after.
        if (e is SecurityException && !hasMediaPerm()) {
          // The whole intent is held, and the permission callback re-runs it from the start.
          pendingShare = intent
          mediaPerms.launch(arrayOf(
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO
          ))
          // Returning true makes the caller stop processing the rest of this intent.
          return true
        }
        skipped++; false
      }
    }
    // Only SEND and SEND_MULTIPLE add anything; other actions, such as a VIEW deep link, fall
    // through with both counts at zero.
    when (i.action) {
      android.content.Intent.ACTION_SEND -> {
        val u = i.getParcelableExtra(android.content.Intent.EXTRA_STREAM, Uri::class.java)
        if (u != null) {
          // The MIME type comes from the intent first, then the provider, then
          // application/octet-stream.
          val mime = i.type ?: contentResolver.getType(u) ?: "application/octet-stream"
          if (takeUri(i, u, mime)) return
        }
        i.getStringExtra(android.content.Intent.EXTRA_TEXT)?.let {
          // New text is appended after existing text, and the first 4000 characters are kept: "a"
          // then "b" gives "a\nb".
          if (it.isNotBlank()) sharedText = ((sharedText?.let { t -> "$t\n" } ?: "") + it).take(4000)
        }
      }
      android.content.Intent.ACTION_SEND_MULTIPLE -> {
        val uris = i.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, Uri::class.java)
        // Only the first 10 URIs are read; the rest are dropped silently.
        uris?.take(10)?.forEach {
          val mime = contentResolver.getType(it) ?: "application/octet-stream"
          if (takeUri(i, it, mime)) return
        }
      }
    }
    // With 2 added and 1 skipped, the toast reads "📥 2 files shared — tap ＋ to attach · 1 too big,
    // attach in-app". Read failures also count as "too big".
    if (added > 0 || skipped > 0) {
      runOnUiThread {
        val head = if (added > 0) "📥 $added file${if (added == 1) "" else "s"} shared — tap ＋ to attach" else null
        val extra = if (skipped > 0) ((if (head != null) " · " else "") + "$skipped too big, attach in-app") else ""
        Toast.makeText(this, (head ?: "") + extra, Toast.LENGTH_LONG).show()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true) // chrome://inspect wired only in debug builds

    web = WebView(this)
    setContentView(web)

    val s = web.settings
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.databaseEnabled = true
    s.mediaPlaybackRequiresUserGesture = false // voice + video play on load
    s.allowFileAccess = true
    s.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
    s.userAgentString = s.userAgentString + " BrivirixAndroid/1.1.1+18"

    /** JS bridges the page can call */
    web.addJavascriptInterface(ShareBridge(), "BrivirixShare")
    // Each object becomes a global under that name in the page. Its @JavascriptInterface methods
    // run on a WebView background thread, not the UI thread.
    web.addJavascriptInterface(FcmBridge(), "BrivirixFCM")
    web.addJavascriptInterface(ShareOutBridge(), "BrivirixShareOut")
    web.addJavascriptInterface(BioBridge(), "BrivirixBio")
    web.addJavascriptInterface(MediaBridge(), "BrivirixMedia")

    /** downloads: APKs are saved to the media folder and installed through a
     *  FileProvider intent; other files are saved there too and handed to an
     *  installed player, with already-saved copies opened right away. */
    web.setDownloadListener { url, _, _, mime, _ ->
      try {
        // The name is the last URL path segment, at most 80 characters: "…/files/song.mp3?x=1"
        // gives "song.mp3". With no segment, it becomes "brivirix.apk" if the MIME type mentions
        // android, otherwise "brivirix-file".
        val name = (runCatching { Uri.parse(url).lastPathSegment }.getOrNull())?.take(80)
          ?.takeIf { it.isNotBlank() }
          ?: if ((mime ?: "").contains("android")) "brivirix.apk" else "brivirix-file"
        // An .apk name or an android MIME type means install on completion; anything else is
        // opened.
        val action = if (name.endsWith(".apk", true) || (mime ?: "").contains("android")) "install" else "open"
        val result = enqueueMedia(url, name, action)
        runOnUiThread {
          Toast.makeText(this, when (result) {
            "opened" -> "▶️ Playing saved copy"
            "queued" -> "⬇️ Downloading — opens when ready"
            else -> "⚠️ " + result.removePrefix("error:")
          }, Toast.LENGTH_LONG).show()
        }
      } catch (_: Exception) {}
    }
    // If registration fails, downloads still run, but their pendingMedia entries are never
    // consumed and nothing opens them.
    try {
      registerReceiver(mediaDone, android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        android.content.Context.RECEIVER_NOT_EXPORTED)
    } catch (_: Exception) {}

    web.webViewClient = object : WebViewClient() {
      private fun hostOf(u: String): String? = try { Uri.parse(u).host?.lowercase() } catch (_: Exception) { null }

      /** Any Brivirix mirror stays in the app; anything else goes external. */
      private fun onOracle(u: String) = hostOf(u)?.let { h -> ORACLE_HOSTS.any { hostOf(it) == h } } == true

      // Returning false lets the WebView load mirror pages itself. Other URLs go to an external
      // VIEW intent and return true so the WebView does not load them; if no app handles the link,
      // nothing happens.
      override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        val u = req.url.toString()
        return if (onOracle(u)) false
        else { try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Exception) {} ; true }
      }
      override fun onPageFinished(v: WebView, url: String) {}

      /** offline / cleartext / TLS failure — never a bare chromewebdata error page */
      override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
        try {
          // Failed subresources are ignored; only a failed top-level page is replaced.
          if (!req.isForMainFrame) return
          // JSONObject.quote turns the failed URL into a JavaScript string literal, and htmlEncode
          // makes that literal safe inside the onclick attribute.
          val html = """<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head><body style='background:#0b0d16;color:#fff;font-family:sans-serif;display:grid;place-items:center;min-height:100dvh;margin:0;text-align:center'><div><div style='font-size:56px'>📴</div><h2>Brivirix is unreachable</h2><p style='opacity:.7'>Check your connection, then retry.</p><button onclick='location.replace(${android.text.TextUtils.htmlEncode(org.json.JSONObject.quote(req.url.toString()))})' style='background:#5865F2;color:#fff;border:0;border-radius:12px;padding:12px 28px;font-size:16px'>↻ Retry</button></div></div></body></html>"""
          v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        } catch (_: Exception) {}
      }

      /** mobile.html failing on a mirror → load that mirror's root instead,
       *  only once so it can't loop. */
      override fun onReceivedHttpError(v: WebView, req: WebResourceRequest, err: WebResourceResponse) {
        val u = req.url.toString()
        // Only a main-frame HTTP error on a URL ending in /mobile.html triggers the fallback.
        if (fellBack || !req.isForMainFrame || !u.endsWith("/mobile.html")) return
        val host = ORACLE_HOSTS.firstOrNull { hostOf(it) == hostOf(u) } ?: return
        fellBack = true
        v.loadUrl("$host/")
      }
    }

    chrome = object : WebChromeClient() {
      private var customView: View? = null
      private var customCb: CustomViewCallback? = null

      override fun onShowCustomView(view: View, cb: CustomViewCallback) {
        try {
          // A second fullscreen request while one is shown is refused at once through its own
          // callback.
          if (customView != null) { cb.onCustomViewHidden(); return }
          customView = view; customCb = cb; videoFullscreen = true
          val decor = window.decorView as android.view.ViewGroup
          // The fullscreen view is added to the decor view above the WebView and fills the window.
          decor.addView(view, android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        } catch (_: Exception) { try { cb.onCustomViewHidden() } catch (_: Exception) {} }
      }

      // Removes the view and clears the state first, then notifies WebView, so the back handler
      // sees normal mode.
      override fun onHideCustomView() {
        try { customView?.let { (window.decorView as android.view.ViewGroup).removeView(it) } } catch (_: Exception) {}
        customView = null; videoFullscreen = false
        try { customCb?.onCustomViewHidden() } catch (_: Exception) {}
        customCb = null
      }

      override fun onShowFileChooser(
        v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
      ): Boolean {
        // The earlier callback is answered with null before it is replaced, so each chooser
        // request gets exactly one answer.
        fileCb?.onReceiveValue(null); fileCb = cb
        return try {
          val intent = params.createIntent().apply {
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)  // attachment picker advertises multi
          }
          filePicker.launch(intent)
          true
        } catch (_: Exception) { fileCb = null; false }
      }
    }
    web.webChromeClient = chrome

    // modern back handling (no deprecated onBackPressed override)
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      // Back first leaves video fullscreen, then steps back in WebView history, and only then
      // closes the activity.
      override fun handleOnBackPressed() {
        when {
          videoFullscreen -> { try { chrome?.onHideCustomView() } catch (_: Exception) {} }
          ::web.isInitialized && web.canGoBack() -> web.goBack()
          else -> finish()
        }
      }
    })

    // A fresh start loads a page; a recreation restores the saved history instead.
    if (savedInstanceState == null) {
      // opened via a link to one of the mirrors → land exactly there
      val deep = deepLink(intent)
      // A mirror deep link wins over the rotating boot mirror.
      web.loadUrl(deep ?: bootWorld())
    } else {
      web.restoreState(savedInstanceState)
    }
    // share-sheet intent at cold start
    handleIntent(intent)
    // A push target would replace the restored page, so it is applied only on a fresh start.
    if (savedInstanceState == null) openPushTarget(intent) // a restored page stays where it was
  }

  /** a share/deep-link arriving while the app is open reuses this
   *  activity — without this, the page never sees the new intent. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // onCreate has already run, so web exists here. A non-mirror link gives null and is ignored.
    deepLink(intent)?.let { web.loadUrl(it) }
    handleIntent(intent)
    openPushTarget(intent)
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    if (::web.isInitialized) web.saveState(out) // keep the page's history across rotation / backgrounding
  }

  /** hands the saved push token to the page and asks for the notification permission */
  inner class FcmBridge {
    /**
     * Returns the push token from FluxPushService so the page can read it.
     */
    @android.webkit.JavascriptInterface fun token(): String = FluxPushService.savedToken(this@MainActivity)
    /** shows the system prompt on Android 13+ when not yet granted */
    @android.webkit.JavascriptInterface fun ensurePermission() {
      try {
        // The prompt is launched only on API 33+ and only while the permission is not yet granted.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(this@MainActivity,
              android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED)
          notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
      } catch (_: Exception) {}
    }
  }

  inner class ShareOutBridge {
    /** open the system share sheet with message text / a link */
    @android.webkit.JavascriptInterface fun share(text: String) {
      try {
        // Plain-text share, shown through a chooser so the user picks the target app.
        startActivity(android.content.Intent.createChooser(
          android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, text)
          }, "Share via Brivirix"))
      } catch (_: Exception) {}
    }
  }

  inner class ShareBridge {
    /**
     * The "i" values are list positions, and consume removes by position, so they shift: with
     * [A,B,C], consume(0) makes B index 0. The page should call list() again after each consume.
     */
    @android.webkit.JavascriptInterface fun list(): String = synchronized(this@MainActivity) {
      val a = org.json.JSONArray()
      sharedItems.forEachIndexed { i, it -> a.put(org.json.JSONObject()
        .put("i", i).put("name", it.name).put("mime", it.mime).put("size", it.bytes.size)) }
      a.toString()
    }
    /** returns {name,mime,data:base64} for one shared file, removing it from the queue */
    @android.webkit.JavascriptInterface fun consume(i: Int): String = synchronized(this@MainActivity) {
      // An index that is out of range gives {"error":"gone"} instead of throwing into the page.
      if (i < 0 || i >= sharedItems.size) return org.json.JSONObject().put("error", "gone").toString()
      return try {
        val it = sharedItems.removeAt(i)
        // Base64 turns every 3 bytes into 4 characters, so a 25 MiB file crosses the bridge as
        // about 33 MiB of text. NO_WRAP keeps it on one line.
        org.json.JSONObject().put("name", it.name).put("mime", it.mime)
          .put("data", android.util.Base64.encodeToString(it.bytes, android.util.Base64.NO_WRAP)).toString()
      } catch (e: Exception) {
        org.json.JSONObject().put("error", "could not read file").toString()
      }
    }
    @android.webkit.JavascriptInterface fun takeText(): String = synchronized(this@MainActivity) {
      // Returns an empty string when nothing is queued, then clears the text so each share is
      // taken once.
      val t = sharedText ?: ""; sharedText = null; t
    }
  }

  inner class BioBridge {
    /**
     * Reports whether a strong biometric is available now, using the same check askBio uses before
     * prompting.
     */
    @android.webkit.JavascriptInterface fun supported(): Boolean = try {
      androidx.biometric.BiometricManager.from(this@MainActivity).canAuthenticate(
        androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
        androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Exception) { false }
    @android.webkit.JavascriptInterface fun enabled(): Boolean = bioEnabled()
    @android.webkit.JavascriptInterface fun set(on: Boolean) {
      // The flag takes effect on the next onResume, through bioEnabled.
      try { getSharedPreferences("flux", MODE_PRIVATE).edit().putBoolean("biolock", on).apply() } catch (_: Exception) {}
    }
  }

  /** explicit "save then play" path for the page */
  inner class MediaBridge {
    /**
     * The same path as a page download, forced to "open": a saved copy plays at once, otherwise
     * the file is downloaded first.
     */
    @android.webkit.JavascriptInterface fun playSaved(url: String, name: String): String =
      enqueueMedia(url, name, "open")
  }

  override fun onDestroy() {
    // Unregistering fails if registration failed in onCreate, so the error is ignored.
    try { unregisterReceiver(mediaDone) } catch (_: Exception) {}
    // The WebView is destroyed before super.onDestroy, after the receiver can no longer call into
    // the activity.
    if (::web.isInitialized) web.destroy()
    super.onDestroy()
  }

  /**
   * Registered as a property initializer, so it exists before the activity starts, as the Activity
   * Result API requires.
   */
  private val filePicker =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { out ->
      val data = out.data
      fileCb?.onReceiveValue(
        if (out.resultCode != RESULT_OK) null
        else data?.clipData?.let { cd -> Array(cd.itemCount) { cd.getItemAt(it).uri } }
          ?: data?.data?.let { arrayOf(it) }   // single-file pickers return data only
      )
      // Cleared so the next chooser request does not answer this finished one again.
      fileCb = null
    }

  /** the mirrors the app stays on; links to any other host open externally */
  companion object {
    const val ORACLE_URL = "https://mirror1.example/mobile.html"
    const val ORACLE_FALLBACK = "https://mirror1.example/"
    /**
     * setOf keeps insertion order, which bootWorld relies on when it turns the set into a list.
     */
    val ORACLE_HOSTS = setOf(
      "https://mirror1.example",
      "https://mirror2.example",
      "https://mirror3.example",
      "https://mirror4.example",
    )
    /** download-id -> (path, action); shared with the bridge thread and kept across rotation */
    private val pendingMedia = java.util.concurrent.ConcurrentHashMap<Long, Pair<String, String>>()
  }
  /** boot mirror rotates on each fresh start */
  private fun bootWorld(): String = try {
    // Example with 4 hosts and stored value 2: this loads hosts[2] + "/mobile.html" and stores 3;
    // from stored 3 it stores 0, so the next start wraps to the first mirror.
    val hosts = ORACLE_HOSTS.toList()
    val prefs = getSharedPreferences("flux", MODE_PRIVATE)
    val i = prefs.getInt("world_rot", 0) % hosts.size
    prefs.edit().putInt("world_rot", (i + 1) % hosts.size).apply()
    hosts[i] + "/mobile.html"
  } catch (_: Exception) { ORACLE_URL }
}
