/*
 * Holds two strings fixed at construction; the constructor turns null into an empty string, so
 * neither getter returns null.
 */
package com.zenvivo.customSynthesize.library.chunk;

/**
 * 两个 String 的简单容器，null 会被转成空串。
 */
public class StringPair {
    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first == null ? "" : first;
        this.second = second == null ? "" : second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
