/*
 * Holds one file produced by a native state dump: its kind, name, path and raw bytes, all in
 * public mutable fields. DumpType maps kinds to the integer codes 1, 2 and 4 through a value-keyed
 * map, and both constructors pass their arguments to init.
 */
package com.zalsalin.voice.conferenceclient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class StateDumpFile {
    public enum DumpType {
        DVCCL_DUMP_TYPE_TEXT(1),
        DVCCL_DUMP_TYPE_AUDIO(2),
        DVCCL_DUMP_TYPE_BINARY(4);

        private final int value;
        private static final Map<Integer, DumpType> lookup = new HashMap<Integer, DumpType>();

        static {
            for (DumpType s : EnumSet.allOf(DumpType.class))
                lookup.put(s.getValue(), s);
        }

        public static DumpType get(int value) {
            return lookup.get(value);
        }

        private DumpType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public DumpType type;
    public String name;
    public String path;
    public byte[] data;

    public StateDumpFile(DumpType type, String name, String path, final byte[] data) {
        init(type, name, path, data);
    }

    /**
     * DumpType.get returns null for any code other than 1, 2 or 4, so type can be null when the
     * object is built from an int.
     */
    public StateDumpFile(int type, String name, String path, final byte[] data) {
        init(DumpType.get(type), name, path, data);
    }

    protected void init(DumpType type, String name, String path, final byte[] data) {
        this.type = type;
        this.name = name;
        this.path = path;
        // The array is stored by reference, so later changes to the caller's array show through
        // data.
        this.data = data;
    }
}
