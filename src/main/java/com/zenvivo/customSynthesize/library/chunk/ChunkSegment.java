package com.zenvivo.customSynthesize.library.chunk;

/**
 * One text unit inside a chunk: its id, its text and its half-open range [start, end) in the
 * chunk's merged text.
 */
public class ChunkSegment {
    private final String unitId;
    private final String text;
    private final int start;
    private final int end;
    private final int index;

    public ChunkSegment(String unitId, String text, int start, int end, int index) {
        this.unitId = unitId;
        this.text = text == null ? "" : text;
        this.start = start;
        this.end = end;
        this.index = index;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getIndex() {
        return index;
    }

    /** True when [itemStart, itemEnd) shares a character with this unit; an empty range counts at its point. */
    public boolean intersects(int itemStart, int itemEnd) {
        if (itemEnd <= itemStart) {
            return start <= itemStart && itemStart < end;
        }
        return itemStart < end && start < itemEnd;
    }
}
