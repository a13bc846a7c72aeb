package com.solviria.app.core.utils

import com.solviria.app.core.extensions.parseDoubleOrNull

/**
 * 价格格式化工具类
 * 
 * 提供统一的价格格式化功能：
 * - 价格解析和格式化
 * - 货币符号处理
 */
object PriceFormatter {
    
    /**
     * 格式化价格显示
     * @param price 价格字符串
     * @param priceUnit 货币单位
     * @return 格式化后的价格字符串
     */
    fun formatPrice(price: String?, priceUnit: String?): String {
        // Returns "" when either argument is blank or the price does not parse. For example,
        // ("9.5", "USD") gives "USD 9.50", with the decimal separator taken from the default
        // locale.
        return if (!price.isNullOrBlank() && !priceUnit.isNullOrBlank()) {
            val priceValue = parseDoubleOrNull(price)
            if (priceValue != null) {
                // 格式化为2位小数
                "${priceUnit} ${String.format("%.2f", priceValue)}"
            } else {
                ""
            }
        } else {
            ""
        }
    }
    
}
