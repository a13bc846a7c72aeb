import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import environment.ConfigRegistry
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the manifest's Application, then its launcher activity, in Robolectric. Prints
 * the visible views' texts and saves the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    companion object {
        @BeforeClass
        @JvmStatic
        fun onThisMachine() {
            System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
        }
    }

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
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(launcherClass as Class<android.app.Activity>).setup().get()
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
