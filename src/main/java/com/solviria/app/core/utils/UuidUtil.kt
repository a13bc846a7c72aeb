/*
 * Returns a new random UUID in its standard 36-character text form.
 */
package com.solviria.app.core.utils

import java.util.UUID

object UuidUtil {
    /**
     * 生成唯一的UUID
     * @return 唯一的UUID字符串
     */
    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }
}
