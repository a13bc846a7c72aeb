/*
 * One shared Moshi with the Kotlin reflection factory added last, so adapters added ahead of it in
 * a newBuilder take precedence. The reified helpers capture the full generic type through an
 * anonymous JsonTypeToken subclass, so lists keep their element type.
 */
package com.solviria.app.core.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** The app's one Moshi instance and JSON helpers. */
object MoshiProvider {
    val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    fun moshi(): Moshi = moshi

    /** Subclass as `object : JsonTypeToken<List<X>>() {}` to capture a generic type. */
    abstract class JsonTypeToken<T> {
        /**
         * The cast needs a direct subclass with a type argument; a raw subclass fails here.
         */
        val type: Type get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    fun toJson(value: Any?, type: Type, indent: String = ""): String =
        moshi.adapter<Any?>(type).indent(indent).toJson(value)

    inline fun <reified T> toJson(value: T): String =
        moshi.adapter<T>(object : JsonTypeToken<T>() {}.type).toJson(value)

    inline fun <reified T> fromJson(json: String?): T? {
        // Null, empty and malformed JSON all give null.
        if (json.isNullOrEmpty()) return null
        return runCatching { moshi.adapter<T>(object : JsonTypeToken<T>() {}.type).fromJson(json) }.getOrNull()
    }
}
