package upload

import com.solviria.mid.elk.CommonException
import com.solviria.mid.elk.model.EventReportJsonData

/** Sends one batch of events to the stat service. */
interface EventUploader {
    interface Callback {
        fun onReportSuccess()

        fun onReportFailed(e: CommonException)
    }

    fun upload(data: EventReportJsonData, callback: Callback)
}
