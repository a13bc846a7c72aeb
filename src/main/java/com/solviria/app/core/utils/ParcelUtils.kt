/*
 * Converts Parcelable objects to raw Parcel bytes and back, using pooled Parcels. The bytes come
 * from marshall and are read back through the class's public static CREATOR field.
 */
package com.solviria.app.core.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * 使用 Parcel 实现序列化（需类实现 Parcelable）
 */
object ParcelUtils {

    fun <T : Parcelable> toBytes(parcelable: T): ByteArray {
        val parcel = Parcel.obtain()
        parcelable.writeToParcel(parcel, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        return bytes
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun <T : Parcelable> unmarshall(bytes: ByteArray, clazz: Class<T>): T {
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the read position at the end of the data, so it is rewound before the
        // creator reads.
        parcel.setDataPosition(0)

        // Parcelable 实现类必须提供静态的 CREATOR 字段，通过反射获取
        val creator = clazz.getField("CREATOR").get(null) as Parcelable.Creator<T>
        // The bytes must come from writeToParcel of the same class, because the creator reads
        // fields in the order they were written.
        val instance = creator.createFromParcel(parcel)
        @Suppress("UNCHECKED_CAST")
        parcel.recycle()
        return instance
    }

    fun <T : Parcelable> fromBytes(bytes: ByteArray, clazz: Class<T>): T = unmarshall(bytes, clazz)

    /** The parcelable's bytes, as [toBytes] gives them. */
    fun <T : Parcelable> marshall(parcelable: T): ByteArray = toBytes(parcelable)
}
