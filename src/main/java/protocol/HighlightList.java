package protocol;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.chunk.InputMode;

import config.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the client's frames to the speech service: an 8-byte head ([0] type, [1] attr, [4..7]
 * total length, filled in when sent) and a UTF-8 JSON body.
 */
public final class HighlightList {
    private HighlightList() {
    }

    public static byte[] buildHead(int type) {
        byte[] head = new byte[8];
        head[0] = (byte) type;
        return head;
    }

    /** Head 30: asks for a token for the configured model and language. */
    public static byte[] buildTokenBody() {
        try {
            JSONObject body = new JSONObject()
                    .put("model", AppSettings.getInstance().getModelNumber())
                    .put("language", AppSettings.getInstance().getLanguage());
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Head 31: the text to speak with its voice, input mode and extra attributes. */
    public static byte[] buildSynthesizeBody(int order, int sum, VoiceBean voice, String text,
                                             Map<String, String> properties, InputMode mode) {
        try {
            JSONObject voiceJson = new JSONObject();
            if (voice != null) {
                voiceJson.put("name", voice.getVoiceName())
                        .put("speed", voice.getSpeed())
                        .put("pitch", voice.getPitchRate())
                        .put("volume", voice.getVolume())
                        .put("sampleRate", voice.getSampleRate());
            }
            JSONObject body = new JSONObject()
                    .put("order", order)
                    .put("sum", sum)
                    .put("text", text == null ? "" : text)
                    .put("mode", mode == null ? InputMode.PLAIN_TEXT.name() : mode.name())
                    .put("audioType", AppSettings.getInstance().getAudioType())
                    .put("voice", voiceJson)
                    .put("attributes", new JSONObject(properties == null ? Map.of() : properties));
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
