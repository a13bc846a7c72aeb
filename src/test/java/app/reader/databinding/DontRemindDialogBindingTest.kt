/*
 * Builds DontRemindDialogBinding over the inflated confirm-dialog layout. It checks that each view
 * slot holds the very view with that id, and that the binding takes the place of the root's tag so
 * DataBindingUtil.bind finds it again. It also checks that pending bindings run only once the root
 * sits in an attached activity window.
 */
package app.reader.databinding

import android.app.Activity
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.solviria.app.reader.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DontRemindDialogBindingTest {

    @Test
    fun fillsEachSlotFromTheInflatedLayoutAndBindsOnceAttached() {
        // The application is wrapped in a Material Components theme so that the layout inflates
        // with that theme's attributes in reach.
        val context = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light,
        )
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_pdf_convert_confirm, null)

        // The binding is built straight from the default component and the inflated root, not
        // through DataBindingUtil.inflate.
        val binding = DontRemindDialogBinding(DataBindingUtil.getDefaultComponent(), root)

        // assertSame checks identity, so each slot must be the inflated view itself, found by id,
        // and not a copy.
        assertSame(root, binding.root)
        assertSame(root.findViewById<View>(R.id.btnCancel), binding.btnCancel)
        assertSame(root.findViewById<View>(R.id.btnConfirm), binding.btnConfirm)
        assertSame(root.findViewById<View>(R.id.cbDontRemind), binding.cbDontRemind)
        assertSame(root.findViewById<View>(R.id.dialogCardView), binding.dialogCardView)
        assertSame(root.findViewById<View>(R.id.llButtons), binding.llButtons)
        assertSame(root.findViewById<View>(R.id.tvContent), binding.tvContent)
        assertSame(root.findViewById<View>(R.id.tvTitle), binding.tvTitle)
        // The layout tag gives way to the binding, which bind() then finds on the root.
        assertNull(root.tag)
        // bind() is typed as BaseDialogBinding here and must return this same instance rather than
        // build a second binding.
        assertSame(binding, DataBindingUtil.bind<BaseDialogBinding>(root))

        // Bindings wait until the root is attached to a window.
        shadowOf(Looper.getMainLooper()).idle()
        // The looper is run before attaching, so this shows that queued main-thread work alone
        // leaves the bindings pending.
        assertTrue(binding.hasPendingBindings())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Adding the root to the activity's content view attaches it to a window; the next idle
        // then lets the pending bindings run.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(root)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(binding.hasPendingBindings())
    }
}
