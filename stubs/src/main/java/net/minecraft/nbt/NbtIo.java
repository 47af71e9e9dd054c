// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes the standard NBT binary format (a named root compound); files are gzip-compressed. */
public class NbtIo {
    private NbtIo() {}

    /** readCompressed(File). */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return m_128928_(in);
        }
    }

    /** writeCompressed(CompoundTag, File): the counterpart of m_128937_, used by the server stand-in to save player files. */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            m_128941_(tag, out);
        }
    }

    /** write(CompoundTag, DataOutput). */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** read(DataInput). */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.v);
        else if (tag instanceof ShortTag t) out.writeShort(t.v);
        else if (tag instanceof IntTag t) out.writeInt(t.v);
        else if (tag instanceof LongTag t) out.writeLong(t.v);
        else if (tag instanceof FloatTag t) out.writeFloat(t.v);
        else if (tag instanceof DoubleTag t) out.writeDouble(t.v);
        else if (tag instanceof ByteArrayTag t) { out.writeInt(t.v.length); out.write(t.v); }
        else if (tag instanceof StringTag t) out.writeUTF(t.v);
        else if (tag instanceof ListTag t) {
            out.writeByte(t.list.isEmpty() ? 0 : t.type);
            out.writeInt(t.list.size());
            for (Tag e : t.list) writePayload(e, out);
        } else if (tag instanceof CompoundTag t) {
            for (Map.Entry<String, Tag> e : t.tags.entrySet()) {
                out.writeByte(e.getValue().m_7060_());
                out.writeUTF(e.getKey());
                writePayload(e.getValue(), out);
            }
            out.writeByte(0);
        } else if (tag instanceof IntArrayTag t) { out.writeInt(t.v.length); for (int x : t.v) out.writeInt(x); }
        else if (tag instanceof LongArrayTag t) { out.writeInt(t.v.length); for (long x : t.v) out.writeLong(x); }
        else throw new IOException("Unknown tag " + tag);
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return new ByteTag(in.readByte());
            case 2: return new ShortTag(in.readShort());
            case 3: return new IntTag(in.readInt());
            case 4: return new LongTag(in.readLong());
            case 5: return FloatTag.m_128566_(in.readFloat());
            case 6: return new DoubleTag(in.readDouble());
            case 7: { byte[] v = new byte[in.readInt()]; in.readFully(v); return new ByteArrayTag(v); }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte element = in.readByte();
                int n = in.readInt();
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readPayload(element, in, depth + 1));
                return new ListTag(list, element);
            }
            case 10: {
                // Entries keep the order they were read in here, but Minecraft reads a compound
                // into a plain hash map, so saving again there may change the order.
                Map<String, Tag> tags = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String name = in.readUTF();
                    tags.put(name, readPayload(t, in, depth + 1));
                }
                return new CompoundTag(tags);
            }
            case 11: { int[] v = new int[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readInt(); return new IntArrayTag(v); }
            case 12: { long[] v = new long[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readLong(); return new LongArrayTag(v); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
