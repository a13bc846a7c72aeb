/*
 * Checks the tag rules of showVipDialog and dismissVipDialog on a plain FragmentActivity. Each
 * dialog is built with a DSL that sets a layout and optional show and dismiss callbacks. The main
 * looper is idled after each step because fragment transactions are posted. The tests cover three
 * cases: a show under a used tag replaces the old dialog, a show made while the activity is
 * stopped waits until it resumes, and a dialog recreated by the system is removed instead of
 * restored.
 */
package com.solviria.app.core.uicommon.dialog

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.readify.app.cn.R
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.dismissVipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.showVipDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipDialogTest {

    @Test
    fun aTagHoldsOneDialogUntilItIsDismissed() {
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var shows = 0
        var dismissals = 0
        val first = activity.showVipDialog("sort") {
            setLayout(R.layout.core_view_loading_dialog)
            onShow { shows++ }
            onDismiss { dismissals++ }
        }
        // Idling runs the posted transaction, which shows the dialog and fires onShow.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shows)
        assertSame(first, activity.supportFragmentManager.findFragmentByTag("sort"))

        // Showing under the same tag replaces the dialog shown there.
        val second = activity.showVipDialog("sort") { setLayout(R.layout.core_view_loading_dialog) }
        shadowOf(Looper.getMainLooper()).idle()
        // The first dialog's dismiss callback fires once when the second replaces it under the
        // same tag.
        assertEquals(1, dismissals)
        assertNotSame(first, second)
        assertSame(second, activity.supportFragmentManager.findFragmentByTag("sort"))

        activity.dismissVipDialog("sort")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("sort") as VipDialog?)
    }

    @Test
    fun aDialogShownWhileTheActivityIsStoppedShowsWhenItReturns() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Leaves the activity stopped before any dialog is requested.
        controller.pause().stop()
        var shows = 0
        val late = controller.get().showVipDialog("late") {
            setLayout(R.layout.core_view_loading_dialog)
            onShow { shows++ }
        }
        // The dialog requested while stopped appears only after start and resume, and is shown
        // exactly once.
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shows)
        assertSame(late, controller.get().supportFragmentManager.findFragmentByTag("late"))
    }

    @Test
    fun aDialogTheSystemRecreatesClosesInsteadOfShowingBlank() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().showVipDialog("sort") { setLayout(R.layout.core_view_loading_dialog) }
        shadowOf(Looper.getMainLooper()).idle()

        // After the system recreates the activity, no fragment remains under the tag, so the
        // rebuilt dialog was closed rather than shown.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("sort"))
    }
}
