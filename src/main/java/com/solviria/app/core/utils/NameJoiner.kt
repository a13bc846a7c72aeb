package com.solviria.app.core.utils

/**
 * 名称拼接工具类
 */
object NameJoiner {
    /**
     * 以分隔符拼接前缀和名称
     * @param name 名称
     * @param prefix 前缀
     * @param separator 分隔符，默认为下划线
     * @return 拼接后的字符串
     */
    fun joinName(name: String, prefix: String, separator: String = "_"): String {
        // For example, joinName("b", "a") gives "a_b". Empty parts still keep the separator.
        return "$prefix$separator$name"
    }
}
