package com.solviria.app.core.utils

/**
 * 表情符号检测器
 * 用于检测文本中是否包含表情符号，并提供文本分隔功能
 * 
 * 使用方法：
 * ```kotlin
 * // 检测字符串
 * if (EmojiDetector.containsEmoji("😀 hello")) { ... }
 * ```
 */
object EmojiDetector {
    
    /**
     * 检测文本是否包含表情符号
     * @param text 要检测的文本
     * @return 是否包含表情符号
     */
    fun containsEmoji(text: String?): Boolean {
        // Both null and "" count as containing no emoji.
        if (text.isNullOrEmpty()) return false
        
        // 字符级检测
        var i = 0
        while (i < text.length) {
            // codePointAt joins a surrogate pair into one code point. For example, "😀" is two
            // chars but one code point, 0x1F600.
            val codePoint = text.codePointAt(i)
            
            // 检查是否是 Emoji
            if (isEmojiCodePoint(codePoint)) {
                // Stops at the first matching code point. Text without a match still passes if it
                // holds ZWJ, VS-16 or the keycap mark.
                return true
            }
            
            // 移动到下一个字符（处理 Surrogate Pairs）
            i += Character.charCount(codePoint)
        }
        
        // 额外检查：零宽字符和连接符
        return text.contains('\u200D') ||  // ZWJ (Zero Width Joiner)
                text.contains('\uFE0F') ||  // Variation Selector-16
                text.contains('\u20E3')     // Combining Enclosing Keycap
    }
    
    /**
     * 判断 Unicode 码点是否为 Emoji
     */
    private fun isEmojiCodePoint(codePoint: Int): Boolean {
        // All ranges are inclusive. Symbols outside them, such as ©, count only through the joiner
        // and selector checks.
        return when {
            // 表情符号（Emoticons）
            codePoint in 0x1F600..0x1F64F -> true
            // 杂项符号和象形文字（Misc Symbols and Pictographs）
            codePoint in 0x1F300..0x1F5FF -> true
            // 交通和地图符号（Transport and Map）
            codePoint in 0x1F680..0x1F6FF -> true
            // 国旗（Regional Indicators）
            codePoint in 0x1F1E6..0x1F1FF -> true
            // 杂项符号（Misc Symbols）
            codePoint in 0x2600..0x26FF -> true
            // 装饰符号（Dingbats）
            codePoint in 0x2700..0x27BF -> true
            // 几何图形扩展（Geometric Shapes Extended）
            codePoint in 0x1F7E0..0x1F7EB -> true
            // 补充箭头-C（Supplemental Arrows-C）
            codePoint in 0x1F800..0x1F8FF -> true
            // 补充符号和象形文字（Supplemental Symbols and Pictographs）
            codePoint in 0x1F900..0x1F9FF -> true
            // 符号和象形文字扩展-A（Symbols and Pictographs Extended-A）
            codePoint in 0x1FA70..0x1FAFF -> true
            else -> false
        }
    }

    /** 基础分离：根据指定的分隔符列表对输入字符串进行分隔。空输入返回相应的空值 */

    fun  splitText(input: String?,
                       delimiters: List<String> = listOf(",", "，") ,
                       ignoreEmpty: Boolean = true,
                       distinct: Boolean = false): Collection<String>{
        // Blank input returns an empty Set when distinct is true, otherwise an empty List.
        if (input.isNullOrBlank()) return if (distinct) emptySet() else emptyList()
        // Splits on any listed delimiter. For example, "a, b，,c" gives [a, b, c], or [a, b, "", c]
        // when ignoreEmpty is false.
        val out =   input.split( *delimiters.toTypedArray())
            .map{ it.trim()}
            .let{ tr ->
                if (ignoreEmpty) {
                    // 过滤空白
                    tr.filter{it.isNotEmpty()}
                } else {
                    tr
                }
            }
        // toSet keeps the order of first occurrence.
        return  if (distinct) out.toSet() else out
    }
}
