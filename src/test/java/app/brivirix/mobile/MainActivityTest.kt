/*
 * Exercises MainActivity under Robolectric through its WebView shadow, its JavaScript bridges and
 * the intents it sends. SharedFiles serves files from the cache folder under the "shared.files"
 * authority, registered before each test. The file helper writes files of any size there, and
 * complete plays the system's side of a DownloadManager download. Each test builds the activity
 * from a chosen intent with start, then drives the clients, bridges, lifecycle or back dispatcher
 * and checks the loaded URL, the toasts or the activity started next.
 */
package app.brivirix.mobile

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.RandomAccessFile

/** Serves the files of the app's cache folder, as another app's provider would; refuses reads without media permission. */
class SharedFiles : ContentProvider() {
  override fun onCreate() = true
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // Reads need READ_MEDIA_IMAGES, so the share tests can check that the activity asks for it and
    // holds the share until it is granted.
    if (context!!.checkCallingOrSelfPermission(READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) throw SecurityException("media permission")
    // The file is looked up by the uri's last path segment alone; a uri without one throws on the
    // !!.
    return ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
  }
  /**
   * Whatever projection is asked for, the cursor holds only DISPLAY_NAME, set to the last path
   * segment; this is the name the share bridge lists.
   */
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
  /**
   * Chosen by suffix alone: ".png" gives image/png and anything else gives video/mp4.
   */
  override fun getType(uri: Uri) = if (uri.toString().endsWith(".png")) "image/png" else "video/mp4"
  override fun insert(uri: Uri, v: ContentValues?): Uri? = null
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** the WebView that MainActivity shows */
fun webOf(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
  private fun start(i: Intent = launcher) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
  private fun loaded(a: Activity) = shadowOf(webOf(a)).lastLoadedUrl
  private inline fun <reified T> bridge(a: Activity, name: String) = shadowOf(webOf(a)).getJavascriptInterface(name) as T
  private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
  /**
   * main selects a main-frame request or a subresource; the error test uses both to show that only
   * the first swaps in the offline page.
   */
  private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
  private fun file(name: String, size: Long = 0, text: String = ""): Uri {
    // The text is written first, then setLength extends the file to size, so the multi-megabyte
    // and 3 GB cases cost no writes; a size of 0 leaves just the text.
    RandomAccessFile(File(app.cacheDir, name), "rw").use { it.write(text.toByteArray()); if (size > 0) it.setLength(size) }
    return Uri.parse("content://shared.files/$name")
  }
  /**
   * Goes through the dispatcher, so whatever callbacks the activity registered decide between
   * leaving fullscreen, going back and finishing.
   */
  private fun back(a: Activity) { (a as MainActivity).onBackPressedDispatcher.onBackPressed() }

  @Before fun setUp() {
    // Registered before each test, because every share test reads through this authority.
    Robolectric.setupContentProvider(SharedFiles::class.java, "shared.files")
    // FileProvider keeps each authority's roots in a static map; each test has its own files folder
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  @Test fun startLoadsTheNextMirrorOnEachFreshStart() {
    val first = webOf(start().get())
    // The first start of a test loads mobile.html on mirror1, and the next fresh start loads
    // mirror2.
    assertEquals("https://mirror1.example/mobile.html", shadowOf(first).lastLoadedUrl)
    assertTrue(first.settings.javaScriptEnabled && first.settings.domStorageEnabled)
    assertTrue(first.settings.userAgentString.endsWith(" BrivirixAndroid/1.1.1+18"))
    for (name in listOf("BrivirixShare", "BrivirixFCM", "BrivirixShareOut", "BrivirixBio", "BrivirixMedia"))
      assertTrue(name, shadowOf(first).getJavascriptInterface(name) != null)
    assertEquals("https://mirror2.example/mobile.html", loaded(start().get()))
  }

  @Test fun deepLinkToAMirrorLoadsExactlyThatLinkAtAColdStartAndWhileRunning() {
    val link = view("https://mirror3.example/room/9")
    // The manifest must send a browsable VIEW of a mirror URL to MainActivity.
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
    val running = start(link)
    assertEquals("https://mirror3.example/room/9", loaded(running.get()))
    running.newIntent(view("https://mirror4.example/room/7"))
    assertEquals("https://mirror4.example/room/7", loaded(running.get()))
    running.newIntent(view("https://elsewhere.example/room/7"))
    // A link to a non-mirror host sent to the running activity is ignored, and the page stays as
    // it was.
    assertEquals("https://mirror4.example/room/7", loaded(running.get()))
    // A cold start from a non-mirror link loads mirror1's mobile.html, the same page a first plain
    // start loads.
    assertEquals("https://mirror1.example/mobile.html", loaded(start(view("https://elsewhere.example/x")).get()))
  }

  @Test fun mirrorLinksStayInTheWebViewAndOthersOpenOutside() {
    val a = start().get()
    val client = shadowOf(webOf(a)).webViewClient
    // false keeps a mirror URL in the WebView, and no activity is started.
    assertEquals(false, client.shouldOverrideUrlLoading(webOf(a), req("https://mirror2.example/u/1")))
    assertNull(shadowOf(app).nextStartedActivity)
    // true means the WebView does not load the URL; an ACTION_VIEW intent for it goes out instead.
    assertEquals(true, client.shouldOverrideUrlLoading(webOf(a), req("https://elsewhere.example/p")))
    val out = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "https://elsewhere.example/p", out.action to out.dataString)
  }

  @Test fun mainFrameErrorShowsTheOfflinePage() {
    val a = start().get()
    val err = object : WebResourceError() {
      override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    shadowOf(webOf(a)).webViewClient.onReceivedError(webOf(a), req("https://mirror1.example/app.js", false), err)
    // A failed subresource does not replace the page.
    assertNull(shadowOf(webOf(a)).lastLoadDataWithBaseURL)
    shadowOf(webOf(a)).webViewClient.onReceivedError(webOf(a), req("https://mirror1.example/mobile.html"), err)
    val page = shadowOf(webOf(a)).lastLoadDataWithBaseURL.data
    assertTrue(page.contains("Brivirix is unreachable") && page.contains("Retry"))
    // The retry target appears JSON-escaped (escaped slashes) inside an HTML-escaped attribute
    // (&quot;).
    assertTrue(page.contains("location.replace(&quot;https:\\/\\/mirror1.example\\/mobile.html&quot;)")) // Retry loads the site again
  }

  @Test fun httpErrorOnMobileHtmlFallsBackToThatMirrorsRootOnce() {
    val a = start().get()
    val client = shadowOf(webOf(a)).webViewClient
    val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
    // A 404 on mobile.html loads the root of that same mirror.
    client.onReceivedHttpError(webOf(a), req("https://mirror2.example/mobile.html"), notFound)
    assertEquals("https://mirror2.example/", loaded(a))
    client.onReceivedHttpError(webOf(a), req("https://mirror3.example/mobile.html"), notFound)
    // A second 404, even on another mirror, loads nothing new: the fallback happens only once.
    assertEquals("https://mirror2.example/", loaded(a))
  }

  @Test fun sharedFilesAndTextReachThePageAndTooBigOnesAreSkipped() {
    shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
    val mb = 1024L * 1024
    val files = arrayListOf(file("a.png", text = "png!"), file("big.mp4", 25 * mb + 1),
      file("v1.mp4", 24 * mb), file("v2.mp4", 24 * mb), file("v3.mp4", 24 * mb), file("huge.mp4", 3 * 1024 * mb))
    val running = start(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files))
    // Kept: a.png, v1 and v2. Refused: big.mp4 (over the per-file limit, which 24 MB passes),
    // huge.mp4, and v3, which is no bigger than v1 or v2. So a limit over the whole share applies
    // as well.
    assertEquals("📥 3 files shared — tap ＋ to attach · 3 too big, attach in-app", ShadowToast.getTextOfLatestToast())
    val share = bridge<MainActivity.ShareBridge>(running.get(), "BrivirixShare")
    assertEquals(listOf("a.png", "v1.mp4", "v2.mp4"), (0..2).map { org.json.JSONArray(share.list()).getJSONObject(it).getString("name") })
    // The data field holds the base64 of the bytes written to a.png.
    assertEquals("cG5nIQ==", org.json.JSONObject(share.consume(0)).getString("data"))
    // After index 0 is consumed only two entries remain, so index 2 answers with an error; the
    // next share then lands at index 2.
    assertEquals("""{"error":"gone"}""", share.consume(2))
    running.newIntent(Intent(Intent.ACTION_SEND).setType("image/png")
      .putExtra(Intent.EXTRA_STREAM, file("c.png", text = "c")).putExtra(Intent.EXTRA_TEXT, "look"))
    // One file gives the singular wording, with no "too big" part.
    assertEquals("📥 1 file shared — tap ＋ to attach", ShadowToast.getTextOfLatestToast())
    assertEquals("c.png", org.json.JSONArray(share.list()).getJSONObject(2).getString("name"))
    // EXTRA_TEXT sent with the share is handed to the page through takeText.
    assertEquals("look", share.takeText())
  }

  @Test fun shareHeldForMediaPermissionIsTakenOnceAfterTheAnswer() {
    val running = start(Intent(Intent.ACTION_SEND).setType("image/png")
      .putExtra(Intent.EXTRA_STREAM, file("p.png", text = "p")).putExtra(Intent.EXTRA_TEXT, "caption"))
    val a = running.get()
    val asked = shadowOf(a).lastRequestedPermission
    // Without media permission the activity asks for it at start and holds the share instead of
    // reading it.
    assertTrue(asked.requestedPermissions.contains(READ_MEDIA_IMAGES))
    shadowOf(app).grantPermissions(*asked.requestedPermissions)
    // An IntArray of zeros means every entry is PERMISSION_GRANTED.
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    val share = bridge<MainActivity.ShareBridge>(a, "BrivirixShare")
    assertEquals("p.png", org.json.JSONArray(share.list()).getJSONObject(0).getString("name"))
    assertEquals("caption", share.takeText())
    shadowOf(app).denyPermissions(READ_MEDIA_IMAGES)
    running.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, file("q.png", text = "q")))
    val again = shadowOf(a).lastRequestedPermission
    a.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(again.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    // Same request object: after the denial no new permission request was made.
    assertTrue(again === shadowOf(a).lastRequestedPermission) // a denial is not asked again
  }

  @Test fun shareOutOpensTheChooserOverTheText() {
    bridge<MainActivity.ShareOutBridge>(start().get(), "BrivirixShareOut").share("see https://mirror1.example/p/1")
    val chooser = shadowOf(app).nextStartedActivity
    // The chooser wraps the SEND intent as EXTRA_INTENT.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
    assertEquals("see https://mirror1.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun biometricLockPromptsOnResumeWhenTheDeviceCanAndAnErrorClosesTheApp() {
    val bio = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
    bio.setCanAuthenticate(false)
    val running = start()
    val lock = bridge<MainActivity.BioBridge>(running.get(), "BrivirixBio")
    lock.set(true)
    // enabled keeps the stored choice while supported follows what the device reports.
    assertEquals(false to true, lock.supported() to lock.enabled())
    running.pause().resume()
    // Idling runs the work posted on resume, so the absence of a prompt is real.
    shadowMainLooper().idle()
    assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    bio.setCanAuthenticate(true)
    bio.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    assertEquals(true, lock.supported())
    running.pause().resume()
    shadowMainLooper().idle()
    assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null)
    assertEquals(false, running.get().isFinishing)
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
    shadowMainLooper().idle()
    // A cancel error from the prompt finishes the activity instead of leaving the content
    // reachable.
    assertTrue(running.get().isFinishing)
  }

  /** the system's side of the last download: the file written where the request put it (or not), then the broadcast */
  private fun complete(content: String?): Intent? {
    val dm = app.getSystemService(DownloadManager::class.java)!!
    // Walks the cursor to its last row to get the newest id; last() throws if no download was
    // enqueued.
    val id = dm.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.last() }
    // With null content no file is written, which the activity treats as a failed download.
    content?.let { File(shadowOf(shadowOf(dm).getRequest(id)).destination.path!!).writeText(it) }
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    // Idling lets the receiver handle the broadcast before the started activity is read.
    shadowMainLooper().idle()
    return shadowOf(app).nextStartedActivity
  }
  /**
   * Always passes an empty content disposition and a length of 10, so only url and mime vary.
   */
  private fun download(a: Activity, url: String, mime: String) = shadowOf(webOf(a)).downloadListener.onDownloadStart(url, "ua", "", mime, 10)

  @Test fun downloadsOnAMirrorAreSavedThenInstalledAndOthersRefused() {
    val a = start().get()
    download(a, "https://mirror2.example/dl/brivirix.apk", "application/vnd.android.package-archive")
    assertEquals("⬇️ Downloading — opens when ready", ShadowToast.getTextOfLatestToast())
    val install = complete("apk")!!
    // The apk is served through the app's FileProvider authority from media/Brivirix.
    assertEquals("content://app.brivirix.mobile.files/media/Brivirix/brivirix.apk", install.dataString)
    assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
    download(a, "https://mirror2.example/dl/brivirix.apk", "application/vnd.android.package-archive")
    assertTrue(!File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), "Brivirix/brivirix.apk").exists()) // a new apk is saved where it is installed from
    download(a, "https://mirror2.example/dl/empty.mp4", "video/mp4")
    // With no file written, nothing starts and a failure toast appears.
    assertNull(complete(null))
    assertEquals("⚠️ Download failed", ShadowToast.getTextOfLatestToast())
    download(a, "https://elsewhere.example/x.mp4", "video/mp4")
    // Downloads from a non-mirror host are refused up front with a toast.
    assertEquals("⚠️ world media files only", ShadowToast.getTextOfLatestToast())
  }

  @Test fun playSavedQueuesThenPlaysAndOpensTheSavedCopyAtOnce() {
    val a = start().get()
    val media = bridge<MainActivity.MediaBridge>(a, "BrivirixMedia")
    assertEquals("error:world media files only", media.playSaved("https://elsewhere.example/a.mp3", "a.mp3"))
    // On a mirror the first call enqueues a download and answers "queued".
    assertEquals("queued", media.playSaved("https://mirror1.example/m/song.mp3", "song.mp3"))
    // On completion the started activity is a chooser carrying the play intent as EXTRA_INTENT.
    val play = complete("mp3")!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("content://app.brivirix.mobile.files/media/Brivirix/song.mp3" to "audio/mpeg", play.dataString to play.type)
    // Once the saved copy exists, the same call opens it at once and starts a chooser with no new
    // download.
    assertEquals("opened", media.playSaved("https://mirror1.example/m/song.mp3", "song.mp3"))
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
  }

  @Test fun fileChooserAllowsManyAndHandsBackThePickedFilesOrNull() {
    val a = start().get()
    val got = ArrayList<List<Uri>?>()
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN_MULTIPLE
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
    val one = Uri.parse("content://shared.files/a.png")
    val picked = listOf(Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(Uri.parse("content://shared.files/b.png"))) } },
      Intent().setData(one), null)
    for (result in picked) {
      // Each round must return true, meaning the activity took the callback and will answer it.
      assertTrue(shadowOf(webOf(a)).webChromeClient!!.onShowFileChooser(webOf(a), ValueCallback { got.add(it?.toList()) }, params))
      val pick = shadowOf(a).nextStartedActivityForResult.intent
      // Multiple selection is requested even though createIntent sets no such extra.
      assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
      // Rounds: a ClipData holding two uris, then a plain data uri, then a cancel with no intent.
      shadowOf(a).receiveResult(pick, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }
    // ClipData gives every item, a bare data uri gives a one-element list, and a cancel gives
    // null.
    assertEquals(listOf(listOf(one, Uri.parse("content://shared.files/b.png")), listOf(one), null), got)
  }

  @Test fun fullscreenVideoCoversTheWindowAndBackLeavesItFirst() {
    val a = start().get()
    val video = View(a)
    var hidden = false
    shadowOf(webOf(a)).webChromeClient!!.onShowCustomView(video) { hidden = true }
    // The fullscreen view is added to the window's decor view.
    assertEquals(a.window.decorView, video.parent)
    back(a)
    // The first back hides the custom view through its callback and detaches it, without finishing
    // the activity.
    assertTrue(hidden && video.parent == null && !a.isFinishing)
  }

  @Test fun backGoesBackInTheWebViewsHistoryElseClosesTheApp() {
    val a = start().get()
    shadowOf(webOf(a)).pushEntryToHistory("https://mirror1.example/mobile.html")
    shadowOf(webOf(a)).pushEntryToHistory("https://mirror1.example/room/1")
    back(a)
    // With history to go back to, back calls goBack once and keeps the activity open.
    assertEquals(1 to false, shadowOf(webOf(a)).goBackInvocations to a.isFinishing)
    back(a)
    assertTrue(a.isFinishing)
  }

  @Test fun recreateRestoresTheWebViewsHistoryWithoutANewBootLoad() {
    val running = start()
    shadowOf(webOf(running.get())).pushEntryToHistory("https://mirror1.example/mobile.html")
    shadowOf(webOf(running.get())).pushEntryToHistory("https://mirror1.example/room/1")
    running.recreate()
    val web = webOf(running.get())
    // After recreate the restored history puts room/1 back as the current entry, and there is
    // still an entry behind it.
    assertEquals("https://mirror1.example/room/1", web.copyBackForwardList().currentItem?.url)
    assertTrue(web.canGoBack())
    // The next fresh start gets mirror2, so recreating did not count as a start in the mirror
    // rotation.
    assertEquals("https://mirror2.example/mobile.html", loaded(start().get()))
  }
}
