package app.brivirix.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The start. Android's host here is Robolectric: this launches MainActivity from the launcher
 * intent that the manifest declares, as Android would, and prints what the screen holds.
 * No Test in its name, so the plain test run skips it: `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val web = webOf(activity)
    val bridges = ReflectionHelpers.getField<Map<String, Any>>(shadowOf(web), "javascriptInterfaces")
    println("started:    ${launch.component?.className} (${activity.title})")
    println("loads:      ${shadowOf(web).lastLoadedUrl}")
    println("user agent: ${web.settings.userAgentString}")
    println("bridges:    ${bridges.keys.sorted().joinToString()}")
  }
}
