package util;

import com.zenvivo.customSynthesize.library.bean.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Reads fields of the speech service's JSON packet bodies. */
public final class ParagraphStyle {
    private ParagraphStyle() {
    }

    /** The field as text, whatever its JSON type; throws when the body is no JSON object or lacks it. */
    public static String getString(byte[] body, String key) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8)).get(key).toString();
    }

    /** 0 when the field is absent. */
    public static int getInt(String json, String key) throws JSONException {
        return new JSONObject(json).optInt(key, 0);
    }

    /** Word timestamps from a JSON array of {text, begin, end, textBegin, textEnd}; empty for blank input. */
    public static Timestamp[] parseTimestamps(String value) throws JSONException {
        if (value == null || value.trim().isEmpty()) {
            return new Timestamp[0];
        }
        JSONArray array = new JSONArray(value);
        Timestamp[] result = new Timestamp[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result[i] = new Timestamp(item.optInt("begin"), item.optInt("end"), item.optString("text"),
                    item.optInt("textBegin"), item.optInt("textEnd"));
        }
        return result;
    }
}
