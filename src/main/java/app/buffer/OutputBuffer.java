/*
 * A decoder output buffer with public offset, length, buffer-array, index and count fields that
 * returns itself to the pool passed at construction when released.
 */
package app.buffer;

import androidx.media3.decoder.DecoderOutputBuffer;

import java.nio.ByteBuffer;

public class OutputBuffer extends DecoderOutputBuffer {

  public int offset;
  public int length;
  public ByteBuffer[] buffers;
  public int[] indices;
  public int count;

  private final DecoderOutputBuffer.Owner<OutputBuffer> pool;

  public OutputBuffer(DecoderOutputBuffer.Owner<OutputBuffer> pool) {
    this.pool = pool;
  }

  @Override
  public void release() {
    pool.releaseOutputBuffer(this);
  }
}
