/*
 * Holds the settings for opening a book in the reader and makes them Parcelable so they can cross
 * Android component boundaries. writeToParcel and createFromParcel must handle the fields in the
 * same order. Booleans travel as 1/0 ints and the progress type travels as its enum name.
 */
package com.solviria.app.reader

import android.os.Parcel
import android.os.Parcelable

data class OpenConfig(
    var bookId: String = "",
    val bookFilePath: String = "",
    val autoStartTts: Boolean = false,
    val fadeInOut: Boolean = false,
    val initLocatorSource: LocatorSource? = null,
    val secondaryLocatorSource: LocatorSource? = null,
    val initTtsProgressLocatorSource: LocatorSource? = null,
    val md5: String = "",
    val useProgressType: ProgressType = ProgressType.GREATER_PROGRESS
) :
    Parcelable {

    override fun describeContents() = 0

    /**
     * The write order here is the wire format, and createFromParcel reads in exactly this
     * sequence, so any added or reordered field must change on both sides together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bookId)
        dest.writeString(bookFilePath)
        dest.writeInt(if (autoStartTts) 1 else 0)
        dest.writeInt(if (fadeInOut) 1 else 0)
        dest.writeParcelable(initLocatorSource, flags)
        dest.writeParcelable(secondaryLocatorSource, flags)
        dest.writeParcelable(initTtsProgressLocatorSource, flags)
        dest.writeString(md5)
        dest.writeString(useProgressType.name)
    }

    companion object CREATOR : Parcelable.Creator<OpenConfig> {
        /**
         * ProgressType.valueOf throws if the stored name no longer matches any constant.
         */
        override fun createFromParcel(parcel: Parcel) = OpenConfig(
            bookId = parcel.readString()!!,
            bookFilePath = parcel.readString()!!,
            autoStartTts = parcel.readInt() != 0,
            fadeInOut = parcel.readInt() != 0,
            initLocatorSource = parcel.readParcelable(OpenConfig::class.java.classLoader),
            secondaryLocatorSource = parcel.readParcelable(OpenConfig::class.java.classLoader),
            initTtsProgressLocatorSource = parcel.readParcelable(OpenConfig::class.java.classLoader),
            md5 = parcel.readString()!!,
            useProgressType = ProgressType.valueOf(parcel.readString()!!)
        )

        override fun newArray(size: Int) = arrayOfNulls<OpenConfig>(size)
    }

}
