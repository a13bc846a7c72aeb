/*
 * Decodes one binary metadata section into a Media3 Metadata holding at most one command entry. A
 * bit reader pulls the header fields, then a byte reader over the same array, moved past the
 * header, parses the command body for the type found. The timeline object is kept across calls and
 * rebuilt only when the input buffer's offset changes.
 */
package media.metadata;

import androidx.media3.common.Metadata;

import java.nio.ByteBuffer;

public final class FrameMetadataDecoder extends decoder.BufferedMetadataDecoder {

    private final parsing.BufferSnapshot headerReader = new parsing.BufferSnapshot();
    private final parsing.ConfigArgs bitReader = new parsing.ConfigArgs();
    private parsing.ChunkCache timeline;

    @Override
    protected Metadata decode(decoder.MetadataBuffer inputBuffer, ByteBuffer buffer) {
        // Rebuilt on the first call or when the offset changes, from the buffer time and then
        // adjusted by time minus offset.
        if(timeline == null || inputBuffer.offset != timeline.getOffset()) {
            this.timeline = new parsing.ChunkCache(inputBuffer.time);
            this.timeline.adjust(inputBuffer.time - inputBuffer.offset);
        }
        byte[] data = buffer.array();
        int size = buffer.limit();
        headerReader.reset(data, size);
        bitReader.reset(data, size);

        bitReader.skipBits(39);
        // The value is 33 bits: one high bit shifted to bit 32, then 32 low bits masked as
        // unsigned so an int with its top bit set does not sign-extend.
        long pcrBase = (long) bitReader.readBits(1) << 32;
        pcrBase |= bitReader.readBits(32) & 0xFFFFFFFFL;
        bitReader.skipBits(20);
        int commandLength = bitReader.readBits(12);
        int commandType = bitReader.readBits(8);
        // Move the byte reader past the 14 header bytes already read through the bit reader
        headerReader.skipBytes(14);

        MetadataCommand frameMetadata = null;
        // Any command type not listed leaves frameMetadata null, which yields an empty Metadata.
        switch(commandType) {
            case 0x00: frameMetadata = new EmptyCommand(); break;
            case 0x04: frameMetadata = ScheduledCommand.parse(headerReader); break;
            case 0x05: frameMetadata = TimedInsertCommand.parse(headerReader, pcrBase, timeline); break;
            case 0x06: frameMetadata = TimedSignalCommand.parse(headerReader, pcrBase, timeline); break;
            case 0xFF: frameMetadata = PrivateDataCommand.parse(headerReader, commandLength, pcrBase); break;
        }

        return frameMetadata != null ? new Metadata(new Metadata.Entry[]{frameMetadata}) : new Metadata();
    }
}
