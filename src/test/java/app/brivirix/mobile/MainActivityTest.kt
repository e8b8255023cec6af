package app.brivirix.mobile

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
  private fun start(i: Intent = launcher) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
  private fun webOf(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

  @Test fun startLoadsTheNextMirrorOnEachFreshStart() {
    val first = webOf(start().get())
    assertEquals("https://mirror1.example/mobile.html", shadowOf(first).lastLoadedUrl)
    assertEquals(true, first.settings.javaScriptEnabled && first.settings.domStorageEnabled)
    assertEquals(true, first.settings.userAgentString.endsWith(" BrivirixAndroid/1.1.1+18"))
    for (name in listOf("BrivirixShare", "BrivirixFCM", "BrivirixShareOut", "BrivirixBio", "BrivirixMedia"))
      assertEquals(name, true, shadowOf(first).getJavascriptInterface(name) != null)
    assertEquals("https://mirror2.example/mobile.html", shadowOf(webOf(start().get())).lastLoadedUrl)
  }
}
