/*
 * Converts a DemoAudio list to and from JSON with the shared Moshi instance. Each adapter is built
 * from the type argument of an anonymous type token, so the list's element type is kept. Null
 * input gives null output in both directions. A failed conversion prints its exception instead of
 * throwing.
 */
package app.valnetro.model

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.feature.valnetro.api.model.DemoAudio
import java.lang.reflect.ParameterizedType

class DemoAudioJsonConverter {

    /**
     * 正向序列化：将 List<DemoAudio> 序列化为 JSON 字符串。
     */
    fun toJson2(list: List<DemoAudio>?): String? {
        // If serializing fails, this empty string is returned, unlike null input, which returns
        // null.
        var json: String? = ""
        if (list == null) {
            return null
        }
        try {
            // 通过匿名子类的泛型父类取得 List<DemoAudio> 的完整类型
            val adapter = MoshiProvider.moshi.adapter<List<DemoAudio>>(
                (object : MoshiProvider.JsonTypeToken<List<DemoAudio>>() {}.javaClass.genericSuperclass
                        as ParameterizedType).actualTypeArguments.first()
            ).indent("")
            // The empty indent keeps the output compact, on one line.
            json = adapter.toJson(list)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * 逆向反序列化：将 JSON 字符串反序列化为 List<DemoAudio>。
     */
    fun fromJson2(json: String?): List<DemoAudio>? {
        if (json == null) {
            return null
        }
        try {
            // 通过匿名子类的泛型父类取得 List<DemoAudio> 的完整类型
            val adapter = MoshiProvider.moshi.adapter<List<DemoAudio>>(
                (object : MoshiProvider.JsonTypeToken<List<DemoAudio>>() {}.javaClass.genericSuperclass
                        as ParameterizedType).actualTypeArguments.first()
            )
            // Malformed or mismatched JSON throws into the catch below, so the method falls
            // through and returns null.
            return adapter.fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
