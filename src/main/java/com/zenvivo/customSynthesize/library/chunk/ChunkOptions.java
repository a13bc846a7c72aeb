/*
 * Options type with no settings; its shared DEFAULT instance fills in when options are absent.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkOptions{

    public static final ChunkOptions DEFAULT = new ChunkOptions();
}
