package com.zenvivo.customSynthesize.library.chunk;

/** The packet that starts playing: its id, the unit it opens, its order and its text range. */
public class ConfigArgs {
    private final String packetId;
    private final String unitId;
    private final int order;
    private final int total;
    private final int start;
    private final int end;

    public ConfigArgs(String packetId, String unitId, int order, int total, int start, int end) {
        this.packetId = packetId;
        this.unitId = unitId;
        this.order = order;
        this.total = total;
        this.start = start;
        this.end = end;
    }

    public String getPacketId() { return packetId; }

    public String getUnitId() { return unitId; }

    public int getOrder() { return order; }

    public int getTotal() { return total; }

    public int getStart() { return start; }

    public int getEnd() { return end; }
}
