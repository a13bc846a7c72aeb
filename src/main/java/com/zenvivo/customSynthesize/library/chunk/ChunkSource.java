/*
 * Immutable holder for one input batch: its ID, segments, plain text, SSML, attributes and input
 * mode. The assembler looks it up to choose the mode and the SSML payload, and a null argument
 * becomes an empty value or plain-text mode.
 */
package com.zenvivo.customSynthesize.library.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 一份合成输入源：标识、原始分片、普通文本、SSML 文本、属性以及输入模式（普通文本或 SSML）。
 * <p>
 * 空参数会被替换为空值，输入模式缺省为普通文本。
 */
public class ChunkSource {
    private final String id;
    private final List<ChunkDescriptor> units;
    private final String text;
    private final String ssml;
    private final Map<String, String> attributes;
    private final InputMode mode;

    public ChunkSource(String id,
                       List<ChunkDescriptor> units,
                       String text,
                       String ssml,
                       Map<String, String> attributes,
                       InputMode mode) {
        this.id = id == null ? "" : id;
        // The segment list is copied before wrapping, so later changes to the caller's list do not
        // show here.
        this.units = units == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(units));
        this.text = text == null ? "" : text;
        this.ssml = ssml == null ? "" : ssml;
        // The attribute map is wrapped but not copied, so later changes to the caller's map stay
        // visible through getAttributes.
        this.attributes = attributes == null ? Collections.emptyMap() : Collections.unmodifiableMap(attributes);
        this.mode = mode == null ? InputMode.PLAIN_TEXT : mode;
    }

    public String getId() {
        return id;
    }

    public List<ChunkDescriptor> getUnits() {
        return units;
    }

    public String getText() {
        return text;
    }

    public String getSsml() {
        return ssml;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public InputMode getMode() {
        return mode;
    }
}
