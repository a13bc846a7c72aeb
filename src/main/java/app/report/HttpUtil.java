/*
 * Performs a blocking HTTP POST with HttpURLConnection and returns the response body as text. The
 * body is built from a string map, either as form-urlencoded pairs or as a flat JSON object of
 * string values. post sets timeouts and content type, then applies caller headers after the
 * defaults, writes the body and logs request and response at debug level. It disconnects in a
 * finally block. Every failure reaches the caller only as a null return, with the exception
 * logged.
 */
package app.report;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import logging.Logger;

public class HttpUtil {

  /**
   * form-urlencoded 构造
   */
  private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : params.entrySet()) {
      // The separator goes before every pair but the first. With entries a to 1, then b to x y,
      // the result is a=1&b=x+y, since URLEncoder turns a space into a plus. String.valueOf makes
      // a null key or value the text null.
      if (sb.length() > 0) sb.append("&");
      sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
          .append("=")
          .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
    }
    return sb.toString();
  }

  /**
   * JSON 构造
   */
  private static String buildJsonBody(Map<String, String> params) {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, String> e : params.entrySet()) {
      // Keys are written unescaped and only values go through escapeJson; each pair ends with a
      // comma that is trimmed after the loop.
      sb.append("\"")
          .append(e.getKey())
          .append("\":\"")
          .append(escapeJson(String.valueOf(e.getValue()))) // 值按 JSON 字符串规则转义
          .append("\",");
    }
    // A length of 1 means only the opening brace was written, so an empty map yields {} with
    // nothing deleted.
    if (sb.length() > 1) {
      sb.deleteCharAt(sb.length() - 1); // 去掉最后一个逗号
    }
    sb.append("}");
    return sb.toString();
  }

  private static String escapeJson(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default:
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  private static String readResponse(HttpURLConnection conn) throws IOException {
    int code = conn.getResponseCode();
    InputStream is;
    // 2xx replies are read from the input stream, all others from the error stream, which can be
    // null when the server sent no body.
    if (code >= 200 && code < 300) {
      is = conn.getInputStream();
    } else {
      is = conn.getErrorStream();
    }

    if (is == null) {
      // A reply without a body gives the text Error: plus the status code instead of null, so
      // callers receive a non-empty string.
      return "Error: " + code;
    }

    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(is, StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) {
        // Lines are rejoined with a plain newline, so carriage returns and a trailing newline from
        // the server are dropped.
        if (sb.length() > 0) sb.append("\n");
        sb.append(line);
      }
    }
    return sb.toString();
  }

  /**
   * @param jsonBody true = JSON body, false = form-urlencoded
   */
  public static String post(String urlStr, Map<String, String> params, Map<String, String> headers, boolean jsonBody) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      // 15 seconds to connect and 30 to read; hitting either throws and ends in a null return.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setDoInput(true);
      conn.setDoOutput(true);

      // 设置 Content-Type
      if (jsonBody) {
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
      } else {
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      }

      // Runs after the default Content-Type is set, so a caller header with the same name replaces
      // it.
      applyHeaders(conn, headers);

      // 写 body
      String body;
      // Getting the output stream opens the connection, so all request properties must already be
      // set by this point.
      try (OutputStream os = conn.getOutputStream();
           BufferedWriter writer = new BufferedWriter(
               new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
        body = jsonBody ? buildJsonBody(params) : buildQuery(params);
        writer.write(body);
        writer.flush();
      }

      logRequest("POST", urlStr, headers, body);

      // Sends the request and waits for the status; readResponse asks again and gets the same
      // stored code.
      int responseCode = conn.getResponseCode();
      String responseBody = readResponse(conn);
      logResponse(responseCode, responseBody);

      return responseBody;

    } catch (Exception e) {
      // Malformed URLs, timeouts and I/O errors all end here and become null.
      Logger.error("Http", "post: e=", e);
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  private static void logRequest(String method, String url, Map<String, String> headers, String body) {
    Logger.debug("Http", "=== HTTP Request ===");
    Logger.debug("Http", "Method: " + method);
    Logger.debug("Http", "URL: " + url);
    if (headers != null && !headers.isEmpty()) {
      Logger.debug("Http", "Headers:");
      for (Map.Entry<String, String> e : headers.entrySet()) {
        Logger.debug("Http", "  " + e.getKey() + ": " + e.getValue());
      }
    }
    if (body != null) {
      Logger.debug("Http", "Body: " + body);
    }
    Logger.debug("Http", "=====================");
  }

  private static void logResponse(int code, String body) {
    Logger.debug("Http", "=== HTTP Response ===");
    Logger.debug("Http", "Status Code: " + code);
    Logger.debug("Http", "Response Body:\n" + body);
    Logger.debug("Http", "=====================");
  }

  private static void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
    if (headers == null) {
      return;
    }
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      conn.setRequestProperty(entry.getKey(), entry.getValue());
    }
  }
}
