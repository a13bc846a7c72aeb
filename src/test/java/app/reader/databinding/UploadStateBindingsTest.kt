/*
 * Builds the uploading and the failed upload-state bindings over their inflated layouts and checks
 * that each slot is the view with the matching id.
 */
package app.reader.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import com.readify.app.cn.R
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UploadStateBindingsTest {

    /**
     * The layout is inflated with no parent and no theme wrapper, so its root comes back as
     * inflated.
     */
    private fun inflate(layout: Int): View =
        LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null)

    @Test
    fun uploadingAndFailedStatesFindTheirViewsById() {
        val uploadingRoot = inflate(R.layout.reader_book_upload_state_uploading)
        val uploading = UploadingStatusBinding(DataBindingUtil.getDefaultComponent(), uploadingRoot)
        assertSame(uploadingRoot.findViewById<View>(R.id.uploadingIv), uploading.uploadingIv)
        assertSame(uploadingRoot.findViewById<View>(R.id.uploadingTv), uploading.uploadingTv)

        val failedRoot = inflate(R.layout.reader_book_upload_state_failed)
        // The declared type makes the compiler accept the failed-state binding as a
        // BookUploadProgressView; the slots are then read through that type.
        val failed: BookUploadProgressView = ReaderBookUploadStateFailedBinding(DataBindingUtil.getDefaultComponent(), failedRoot)
        assertSame(failedRoot.findViewById<View>(R.id.errorIv), failed.errorIv)
        assertSame(failedRoot.findViewById<View>(R.id.errorTv), failed.errorTv)
        // The root reached through that type must be the inflated root.
        assertSame(failedRoot, failed.root)
    }
}
