import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import environment.ConfigRegistry
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stat.StatServer
import stubs.speech.SpeechServiceStub
import testing.AppOnBackend

/**
 * The start (README): the manifest's Application, then its launcher activity, in Robolectric. Prints
 * the visible views' texts and saves the screen to target/start-screen.png (and a new guest's
 * onboarding over it to target/start-onboarding.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp") // a phone's screen
class StartProgram {
    companion object {
        @BeforeClass
        @JvmStatic
        fun onThisMachine() {
            System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
            // The stand-in servers, on the ports the app reaches with that host set.
            started += startOn("backend", "ai") { BackendServer().start(it).let { s -> { s.stop() } } }
            started += startOn("speech", "tts") { SpeechServiceStub().let { s -> s.start(it); { s.stop() } } }
            started += startOn("stat", "stat") { StatServer().start(it).let { s -> { s.stop() } } }
        }

        private val started = mutableListOf<() -> Unit>()

        private fun startOn(name: String, service: String, start: (Int) -> () -> Unit): List<() -> Unit> {
            val port = ConfigRegistry.localPort(service)
            return try {
                listOf(start(port)).also { println("Stand-in $name on 127.0.0.1:$port") }
            } catch (e: java.io.IOException) {
                println("Stand-in $name not started on port $port: $e")
                emptyList()
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            started.forEach { it() }
        }
    }

    /** The pages end and their preference writes land before the next test class. */
    @org.junit.After fun settle() = AppOnBackend.settle()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        val launcherClass = try {
            Class.forName(launcher)
        } catch (e: ClassNotFoundException) {
            val file = "src/main/java/" + launcher.replace('.', '/')
            println("Launcher $launcher is not in the build yet; excluded.txt:")
            File("excluded.txt").readLines().filter { it.startsWith("$file.") }.forEach { println("  $it") }
            return
        }
        // The splash keeps the system splash screen up until it opens the next page: its frames
        // wait meanwhile, as they would behind the splash on a device.
        ShadowChoreographer.setPaused(true)
        @Suppress("UNCHECKED_CAST")
        var activity = AppOnBackend.closedAfterTest(Robolectric.buildActivity(launcherClass as Class<android.app.Activity>)).setup().get()
        println("Launcher: ${activity.javaClass.name}")
        // The page that the launcher opens by itself (the guide on a first launch, else home).
        val next = nextStartedActivity(app)
        ShadowChoreographer.setPaused(false)
        if (next != null) activity = open(next)
        // On a first launch the guide: its page is shown, then the user skips it and it opens home.
        if (activity is com.solviria.app.page.guide.GuideActivity) {
            show(activity.window.decorView, "target/start-guide.png")
            activity.findViewById<View>(com.readify.app.cn.R.id.skipLayout).performClick()
            nextStartedActivity(app)?.let { activity = open(it) }
        }
        show(activity.window.decorView, "target/start-screen.png")
        // A new guest's home opens the guest onboarding over it once the guest is signed in: time
        // passes meanwhile, its frames paused (show() lays the window out).
        ShadowChoreographer.setPaused(true)
        val onboarding = AppOnBackend.pollOnMain(5_000) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            ((activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.findFragmentByTag("GuestOnboardingDialog")
                as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView
        }
        ShadowChoreographer.setPaused(false)
        onboarding?.let { show(it, "target/start-onboarding.png") }
    }

    private fun open(intent: Intent): android.app.Activity {
        @Suppress("UNCHECKED_CAST")
        val page = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        return AppOnBackend.closedAfterTest(Robolectric.buildActivity(page, intent)).setup().get().also { println("Opened: ${page.name}") }
    }

    /** Prints the visible texts of the window [root] and saves its screen to [path]. */
    private fun show(root: View, path: String) {
        // The page laid out at the display's size, as the window lays it out on a device (its
        // frames don't run here), then again once the pages it placed meanwhile have their views.
        val display = root.resources.displayMetrics
        fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
        fun layOut() = root.measure(exactly(display.widthPixels), exactly(display.heightPixels)).also { root.layout(0, 0, display.widthPixels, display.heightPixels) }
        layOut()
        AppOnBackend.pollOnMain(1_000) { null }
        layOut()
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(path)
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
    }

    /** The next activity the app starts, waiting up to 20 s while the main thread runs its work. */
    private fun nextStartedActivity(app: android.app.Application): Intent? =
        AppOnBackend.pollOnMain(20_000) { shadowOf(app).nextStartedActivity }
            ?: run { println("No page opened after the launcher"); null }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
