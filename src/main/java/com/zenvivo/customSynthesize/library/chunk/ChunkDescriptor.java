/*
 * Immutable holder of a chunk's name, text content and options.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkDescriptor{

    private final String name;
    private final String content;
    private final ChunkOptions options;

    public ChunkDescriptor(String name, String content){
        this(name, content, ChunkOptions.DEFAULT);
    }

    public String getName(){
        return name;
    }

    public String getContent(){
        return content;
    }

    public ChunkDescriptor(String name, String content, ChunkOptions options){
        this.name = name;
        // Null content becomes empty and null options become the shared default, so getContent
        // never returns null; the name is stored as given, null included.
        this.content = content == null ? "" : content;
        this.options = options == null ? ChunkOptions.DEFAULT : options;
    }

}
