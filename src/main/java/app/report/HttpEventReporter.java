/*
 * Sends event report data over HTTP without blocking the caller. report queues work on a shared
 * pool. That work posts the event JSON as the form field log to a fixed path under the current
 * base URL, then maps the reply to the callback. The base URL comes from a ReportParams that
 * updateReportUrl or init replace whole in a volatile field, so each report reads one consistent
 * instance.
 */
package app.report;

import android.text.TextUtils;

import com.solviria.mid.elk.CommonException;
import com.solviria.mid.elk.model.EventReportJsonData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.event.EventReporter;

import logging.Logger;

import org.json.JSONObject;

public class HttpEventReporter implements EventReporter {

  /**
   * Static, so all reporter instances share three threads; further tasks wait in the pool's
   * unbounded queue.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(3);
  private volatile ReportParams params = new ReportParams();

  @Override
  public void updateReportUrl(String url) {
    ReportParams p = new ReportParams(url);
    Logger.info("HttpEventReporter", "updateReportUrl: reportUrl=" + url + "\nnewParams=" + p);
    this.params = p;
  }

  /**
   * 上报事件
   */
  @Override
  public void report(EventReportJsonData eventReportJsonData, ReportCallback cb) {
    executor.execute(() -> doReport(eventReportJsonData, cb));
  }

  private void doReport(EventReportJsonData eventReportJsonData, ReportCallback cb) {
    Map<String, String> dataMap = new HashMap<>();
    dataMap.put("log", eventReportJsonData.getEventDataArrayJson());
    String urlBase = params.getBaseUrl();
    String url = urlBase + "/hxmLog/readify/report";

    String response = HttpUtil.post(url, dataMap, Collections.emptyMap(), false);
    // HttpUtil.post returns null on any exception, so a null or empty reply is reported as a
    // transport failure.
    if (TextUtils.isEmpty(response)) {
      cb.onFailure(new CommonException(-1, "report: response is null"));
      return;
    }

    try {
      JSONObject json = new JSONObject(response);
      if (isSuccess(json)) {
        cb.onSuccess();
      } else {
        cb.onFailure(new CommonException(-1, response));
      }

    } catch (Exception e) {
      // A reply that is not valid JSON lands here and is passed to the callback as the failure
      // cause.
      cb.onFailure(new CommonException(e));
    }
  }

  public void init(ReportParams params) {
    Logger.info("HttpEventReporter", "init: params=" + params);
    this.params = params;
  }

  private static boolean isSuccess(JSONObject json) {
    // A missing or non-integer code becomes -1, so only an explicit code of 0 counts as success.
    int code = json.optInt("code", -1);
    return code == 0;
  }
}
