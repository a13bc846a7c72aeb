/*
 * Starts a font import through ComputerImportService on the bare application. It then checks
 * Robolectric's record of started activities to see that the guide activity launched with the
 * import type as an extra.
 */
package com.solviria.app.reader.panels

import com.solviria.app.core.component.WebImportService
import com.solviria.app.page.computer.ComputerImportGuideActivity
import com.solviria.app.page.computer.ComputerImportService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebImportServiceTest {
    @Test
    fun fontWebImportOpensTheComputerImportGuideForFonts() {
        val app = RuntimeEnvironment.getApplication()
        ComputerImportService().startImport(app, WebImportService.ImportType.FONT)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComputerImportGuideActivity::class.java.name, started.component?.className)
        // The enum is passed by its name, so the guide receives "FONT" as a string.
        assertEquals("FONT", started.getStringExtra(ComputerImportService.EXTRA_IMPORT_TYPE))
    }
}
