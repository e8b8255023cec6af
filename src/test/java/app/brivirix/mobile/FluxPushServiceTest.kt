/*
 * Drives the push service under Robolectric and checks what reaches MainActivity. Each test starts
 * the service from the Firebase messaging intent that the manifest resolves, then feeds it token
 * or message intents through handleIntent. It then inspects the FcmBridge of a newly built
 * activity, the shown notifications, or the WebView of an activity launched from a notification's
 * tap intent. Because every message lands in the same millisecond, four distinct notifications
 * prove that the ids do not rest on time alone.
 */
package app.brivirix.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** FluxPushService runs on Robolectric's clock, which stands still: every message falls in the same millisecond. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.brivirix.mobile.FluxPushService"])
class FluxPushServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /** the service as Firebase starts it: the manifest routes MESSAGING_EVENT to it */
  private fun service(): FluxPushService {
    val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
    // Fails here, before buildService, if the manifest stops routing MESSAGING_EVENT to this
    // class.
    assertEquals(FluxPushService::class.java.name, app.packageManager.resolveService(event, 0)?.serviceInfo?.name)
    return Robolectric.buildService(FluxPushService::class.java, event).create().get()
  }
  /**
   * Each "google.message_id" gives a separate message, and each data pair becomes a string extra
   * that the service reads as title, body or url.
   */
  private fun message(id: String, vararg data: Pair<String, String>) = Intent("com.google.android.c2dm.intent.RECEIVE")
    .putExtra("google.message_id", id).apply { data.forEach { (k, v) -> putExtra(k, v) } }
  private fun web(a: MainActivity) = shadowOf(webOf(a))
  /**
   * The intent a tap would fire, read from the notification's PendingIntent through its shadow.
   */
  private fun tap(n: Notification) = shadowOf(n.contentIntent).savedIntent

  @Test fun newTokenIsStoredForThePageWhichAsksForNotificationPermission() {
    val fcm = { a: MainActivity -> web(a).getJavascriptInterface("BrivirixFCM") as MainActivity.FcmBridge }
    // With no token delivered yet, token() answers an empty string rather than null.
    assertEquals("", fcm(Robolectric.buildActivity(MainActivity::class.java).setup().get()).token())
    // The token is handled by the service but read by an activity built afterwards, so it must
    // outlive both.
    service().handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("tok-1", fcm(a).token())
    fcm(a).ensurePermission()
    // While POST_NOTIFICATIONS is not held, ensurePermission asks for exactly that one permission.
    assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fcm(granted).ensurePermission()
    // Once granted, a fresh activity's ensurePermission makes no request at all.
    assertNull(shadowOf(granted).lastRequestedPermission)
  }

  @Test fun eachMessageIsItsOwnNotificationWhoseTapOpensItsMirrorUrl() {
    val push = service()
    push.handleIntent(message("m1", "title" to "Ana", "body" to "hi", "url" to "https://mirror3.example/post/1"))
    // Limits: the 200-character title is cut to 120 and the 400-character body to 300, and a blank
    // url gives no fx_target extra (null below).
    push.handleIntent(message("m2", "title" to "t".repeat(200), "body" to "b".repeat(400), "url" to " "))
    // With no title or body the defaults are "Brivirix" and "New activity".
    push.handleIntent(message("m3", "url" to "https://elsewhere.example/post/3"))
    push.handleIntent(message("m4", "url" to "https://mirror4.example/post/4"))
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    // Sorting by id yields m1 to m4 in arrival order, which the list assertions below depend on.
    val shown = nm.activeNotifications.sortedBy { it.id }.map { it.notification }
    assertEquals(4, shown.size)
    assertEquals(listOf("brivirix"), shown.map { it.channelId }.distinct())
    assertEquals(listOf("Ana", "t".repeat(120), "Brivirix", "Brivirix"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
    assertEquals(listOf("hi", "b".repeat(300), "New activity", "New activity"), shown.map { it.extras.getString(Notification.EXTRA_TEXT) })
    // A non-mirror url is still carried in the tap intent; the filtering shows up only in the
    // activity.
    assertEquals(listOf("https://mirror3.example/post/1", null, "https://elsewhere.example/post/3", "https://mirror4.example/post/4"),
      shown.map { tap(it).getStringExtra("fx_target") })

    // A cold start from a tap loads that notification's target directly.
    val running = Robolectric.buildActivity(MainActivity::class.java, tap(shown[0])).setup()
    assertEquals("https://mirror3.example/post/1", web(running.get()).lastLoadedUrl)
    running.newIntent(tap(shown[1]))
    running.newIntent(tap(shown[2]))
    // The tap with no target and the tap with a non-mirror target both leave the loaded page as it
    // was.
    assertEquals("https://mirror3.example/post/1", web(running.get()).lastLoadedUrl)
    running.newIntent(tap(shown[3]))
    assertEquals("https://mirror4.example/post/4", web(running.get()).lastLoadedUrl)
  }
}
