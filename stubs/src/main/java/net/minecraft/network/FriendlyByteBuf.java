// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Minecraft's wire encodings (VarInts, strings, UUIDs, NBT, item stacks, positions) over a Netty ByteBuf. */
public class FriendlyByteBuf {
    /**
     * Minecraft's FriendlyByteBuf extends ByteBuf itself; this stub only wraps one, so callers get
     * just the encodings here and the plain ByteBuf calls forwarded at the end.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    // --- VarInt / VarLong

    /** writeVarInt(int). */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt(). */
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new DecoderException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeVarLong(long). */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** readVarLong(). */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new DecoderException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }

    // --- strings

    /** writeUtf(String, maxLength). */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** writeUtf(String): up to 32767 characters. */
    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, 32767); }

    /** readUtf(maxLength). */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = m_130242_();
        if (length > maxBytes) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > source.readableBytes()) throw new DecoderException("Not enough bytes for a string of " + length + " bytes");
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (text.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    // --- UUID, positions, locations, enums

    /** writeUUID(UUID). */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID(). */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeBlockPos(BlockPos). */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos(). */
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }

    /** writeResourceLocation(ResourceLocation). */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation(). */
    public ResourceLocation m_130281_() {
        String text = m_130136_(32767);
        ResourceLocation id = ResourceLocation.m_135820_(text);
        // Minecraft builds the location with the ResourceLocation constructor, which throws its
        // own exception on bad text; this stub throws DecoderException instead.
        if (id == null) throw new DecoderException("Invalid resource location: " + text);
        return id;
    }

    /** writeEnum(Enum). */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readEnum(Class). */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int ordinal = m_130242_();
        T[] values = type.getEnumConstants();
        // Minecraft indexes getEnumConstants() with the raw ordinal, so an out-of-range value
        // throws ArrayIndexOutOfBoundsException there, not the DecoderException thrown here.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Invalid ordinal " + ordinal + " for " + type.getSimpleName());
        return values[ordinal];
    }

    // --- byte arrays

    /** writeByteArray(byte[]). */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray(maxLength). */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        if (length > source.readableBytes()) throw new DecoderException("Not enough bytes for a byte array of " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    // --- NBT, components, item stacks

    /** writeNbt(CompoundTag): a 0 byte for null, else the tag in NBT binary form. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    /** readNbt(): null when a 0 byte was written. */
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            // Reads with no size quota, unlike Minecraft's readNbt, which caps the tag at 2097152
            // bytes through an NbtAccounter.
            return NbtIo.m_128928_(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    /** writeComponent(Component): as JSON. */
    public FriendlyByteBuf m_130083_(Component component) { return m_130072_(Component.Serializer.m_130703_(component), 262144); }

    /** readComponent(). */
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }

    /** writeItem(ItemStack): present flag, item id, count, tag. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            source.writeBoolean(false);
            return this;
        }
        source.writeBoolean(true);
        // Writes the item's registry name as a string, whereas Minecraft writes its numeric
        // registry id as a VarInt, so these bytes differ from Minecraft's item format.
        m_130085_(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        source.writeByte(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }

    /** readItem(). */
    public ItemStack m_130267_() {
        if (!source.readBoolean()) return ItemStack.f_41583_;
        // Reads the registry name as a string, matching m_130055_ here but not Minecraft, which
        // reads a VarInt id.
        ResourceLocation id = m_130281_();
        int count = source.readByte();
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), count);
        stack.m_41751_(m_130260_());
        return stack;
    }

    // --- the plain ByteBuf calls the project makes

    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public FriendlyByteBuf readBytes(byte[] dst) { source.readBytes(dst); return this; }
    public FriendlyByteBuf writeBytes(byte[] src) { source.writeBytes(src); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public int readerIndex() { return source.readerIndex(); }
    public FriendlyByteBuf getBytes(int index, byte[] dst) { source.getBytes(index, dst); return this; }
    public boolean release() { return source.release(); }
}
