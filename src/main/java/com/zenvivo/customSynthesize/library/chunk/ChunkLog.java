/*
 * Static helpers that format chunk log lines as TTS_CHUNK|domain|tag|message and pass them to
 * Logger at the matching level. Null parts become empty strings, and the two-argument forms derive
 * the domain by splitting the tag at its first underscore.
 */
package com.zenvivo.customSynthesize.library.chunk;

import logging.Logger;

/**
 * Chunk 域日志门面：统一走 {@link Logger}，
 * 输出格式为 {@code TTS_CHUNK|域|标签|消息}。
 * <p>
 * 只传 tag 时，按第一个下划线拆分为域和标签（如 {@code SOCKET_CONNECT} → {@code SOCKET|CONNECT}），
 * 无法拆分时标签为 {@code EVENT}。
 */
public final class ChunkLog {
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String format(String domain, String tag, String message) {
        return "TTS_CHUNK|" + nullToEmpty(domain) + "|" + nullToEmpty(tag) + "|" + nullToEmpty(message);
    }

    /**
     * The tag is split only when the underscore is neither first nor last: "SOCKET_PACKET_RECEIVE"
     * becomes SOCKET|PACKET_RECEIVE, while "_X", "X_" or "ASSEMBLE" keep the whole tag as the
     * domain, with EVENT as the tag.
     */
    private static String format(String tag, String message) {
        String normalizedTag = nullToEmpty(tag);
        int index = normalizedTag.indexOf('_');
        if (index > 0 && index < normalizedTag.length() - 1) {
            return format(normalizedTag.substring(0, index), normalizedTag.substring(index + 1), message);
        }
        return format(normalizedTag, "EVENT", message);
    }

    public static void debug(String tag, String message) {
        Logger.debug(format(tag, message));
    }

    public static void debug(String domain, String tag, String message) {
        Logger.debug(format(domain, tag, message));
    }

    public static void info(String tag, String message) {
        Logger.info(format(tag, message));
    }

    public static void info(String domain, String tag, String message) {
        Logger.info(format(domain, tag, message));
    }

    public static void warn(String tag, String message) {
        Logger.warn(format(tag, message));
    }

    public static void warn(String domain, String tag, String message) {
        Logger.warn(format(domain, tag, message));
    }

    public static void error(String tag, String message) {
        Logger.error(format(tag, message));
    }

    public static void error(String domain, String tag, String message) {
        Logger.error(format(domain, tag, message));
    }
}
