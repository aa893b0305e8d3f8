// Stand-in for the host's net.minecraft.nbt.NbtIo: only what the mod calls (see README).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Reads the binary NBT format: a root compound tag with its name, big-endian values, modified UTF-8 strings. */
public class NbtIo {
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data, accounter);
        }
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(in, type, 0);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT tree is too deep");
        }
        switch (type) {
            case Tag.BYTE: return new NumericTag(type, in.readByte());
            case Tag.SHORT: return new NumericTag(type, in.readShort());
            case Tag.INT: return new NumericTag(type, in.readInt());
            case Tag.LONG: return new NumericTag(type, in.readLong());
            case Tag.FLOAT: return new NumericTag(type, in.readFloat());
            case Tag.DOUBLE: return new NumericTag(type, in.readDouble());
            case Tag.STRING: return new StringTag(in.readUTF());
            case Tag.BYTE_ARRAY: {
                byte[] data = new byte[length(in)];
                in.readFully(data);
                return new ArrayTag(type, data);
            }
            case Tag.INT_ARRAY: {
                int[] data = new int[length(in)];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new ArrayTag(type, data);
            }
            case Tag.LONG_ARRAY: {
                long[] data = new long[length(in)];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new ArrayTag(type, data);
            }
            case Tag.LIST: {
                byte elementType = in.readByte();
                int size = length(in);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(in, elementType, depth + 1));
                return list;
            }
            case Tag.COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte childType;
                while ((childType = in.readByte()) != Tag.END) {
                    String name = in.readUTF();
                    compound.put(name, readPayload(in, childType, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }
}
