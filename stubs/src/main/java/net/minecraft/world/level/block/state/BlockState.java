// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** The stand-in world loads no tag data, so a block is in no tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return false;
    }

    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.m_61709_().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (value.equals(values.get(property))) return this;
        return definition.with(values, property, value);
    }

    public boolean m_60795_() {
        return owner.properties.isAir;
    }

    public boolean m_247087_() {
        return owner.properties.replaceable;
    }

    /** A replaceable state gives way to a placement, unless the item placed is this very block. */
    public boolean m_60629_(BlockPlaceContext context) {
        // This reads the block's rule straight from its properties, so a block subclass cannot
        // change it here, unlike Minecraft, where this call is passed to the block.
        ItemStack stack = context.m_43722_();
        return m_247087_() && (stack.m_41619_() || !stack.m_150930_(owner.m_5456_()));
    }

    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    public RenderShape m_60799_() {
        return owner.m_7514_(this);
    }

    public SoundType m_60827_() {
        return owner.properties.soundType;
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.properties.mapColor;
    }

    public int m_60791_() {
        return owner.properties.lightEmission.applyAsInt(this);
    }

    /** requiresCorrectToolForDrops. */
    public boolean m_60834_() {
        return owner.properties.requiresCorrectTool;
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.properties.destroyTime;
    }

    public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
        return owner.m_5880_(this, player, level, pos);
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    /**
     * A face counts as sturdy here only when one single box of the collision shape covers it;
     * Minecraft tests the face of the whole shape, so boxes that cover it only together count
     * there.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        for (AABB b : m_60812_(level, pos).m_83299_()) {
            boolean full;
            switch (face) {
                case UP -> full = b.f_82292_ >= 1.0D && b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case DOWN -> full = b.f_82289_ <= 0.0D && b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case NORTH -> full = b.f_82290_ <= 0.0D && b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
                case SOUTH -> full = b.f_82293_ >= 1.0D && b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
                case WEST -> full = b.f_82288_ <= 0.0D && b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                default -> full = b.f_82291_ >= 1.0D && b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
            }
            if (full) return true;
        }
        return false;
    }

    /**
     * As with the face test, one box must fill the whole cube here; Minecraft tests the whole
     * shape at once.
     */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        if (!owner.properties.canOcclude) return false;
        for (AABB b : m_60812_(level, pos).m_83299_()) {
            if (b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1) return true;
        }
        return false;
    }

    public long m_60726_(BlockPos pos) {
        long i = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
        i = i * i * 42317861L + i * 11L;
        return i >> 16;
    }

    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    public BlockState m_60715_(Mirror mirror) {
        return owner.m_6943_(this, mirror);
    }

    @Override
    public String toString() {
        String s = owner.toString();
        if (values.isEmpty()) return s;
        return s + values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue())).collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) {
        return p.m_6940_(v);
    }
}
