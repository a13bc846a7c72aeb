package app.buffer;

import java.nio.ByteBuffer;

public class OutputBuffer extends ParagraphStyle {

  public int offset;
  public int length;
  public ByteBuffer[] buffers;
  public int[] indices;
  public int count;

  private final ParagraphStyle.Companion<OutputBuffer> pool;

  public OutputBuffer(ParagraphStyle.Companion<OutputBuffer> pool) {
    this.pool = pool;
  }

  /**
   * Returns this buffer to the pool it was constructed with, so it can be reused.
   */
  @Override
  public void recycle() {
    pool.release(this);
  }
}
