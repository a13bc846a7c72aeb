/*
 * Adapts report-style callbacks to the uploader interface. The default upload calls report and
 * forwards success, and failure with the same exception, to the uploader's callback. Implementers
 * supply report and updateReportUrl. ReportParams holds a base URL that is empty by default.
 */
package app.event;

import com.solviria.mid.elk.CommonException;
import com.solviria.mid.elk.model.EventReportJsonData;

import upload.EventUploader;

/** Posts event batches to the stat service at a base URL; as an {@link EventUploader}, it uploads through {@link #report}. */
public interface EventReporter extends EventUploader {
    void updateReportUrl(String url);

    void report(EventReportJsonData data, ReportCallback cb);

    /**
     * An implementer that writes only report gets upload from this default; overriding upload
     * bypasses report.
     */
    @Override
    default void upload(EventReportJsonData data, EventUploader.Callback callback) {
        report(data, new ReportCallback() {
            @Override
            public void onSuccess() {
                callback.onReportSuccess();
            }

            @Override
            public void onFailure(CommonException e) {
                callback.onReportFailed(e);
            }
        });
    }

    interface ReportCallback {
        void onSuccess();

        void onFailure(CommonException e);
    }

    /** Where reports go. */
    class ReportParams {
        /**
         * Final and set once in the constructor.
         */
        private final String baseUrl;

        public ReportParams() {
            this("");
        }

        public ReportParams(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        @Override
        public String toString() {
            return "ReportParams(baseUrl=" + baseUrl + ")";
        }
    }
}
