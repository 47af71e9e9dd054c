/*
 * Spawns an item stack at a point, counting item entities already around it so that their total
 * together with the new stack stays within cap.
 */
package com.melvora.core.server.soul;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SoulCollectionService {
  private SoulCollectionService() {}
  /**
   * Negative inputs count as zero. With 50 already present, 20 requested and a limit of 64, the
   * result is min(20, 14) = 14.
   */
  public static int remaining(int accumulated, int requested, int limit) {
    int close = Math.max(0, accumulated);
    int ask = Math.max(0, requested);
    return Math.max(0, Math.min(ask, Math.max(0, limit - close)));
  }
  public static boolean produce(ServerLevel world, Vec3 point, ItemStack output, int cap) {
    if (world == null || point == null || output.m_41619_() || cap <= 0) return false;
    BlockPos center = BlockPos.m_274446_(point);
    if (!world.m_46832_(center.m_7918_(-4, -1, -4), center.m_7918_(4, 2, 4))) return false;
    var loose = world.m_6443_(ItemEntity.class,
        new AABB(point, point).m_82400_(4D), ItemEntity::m_6084_);
    int accumulated = 0;
    // Clamping at each step keeps the running sum within cap, so it cannot overflow int.
    for (var item : loose) accumulated = Math.min(cap, accumulated + item.m_32055_().m_41613_());
    int count = remaining(accumulated, output.m_41613_(), cap);
    if (count == 0) return false;
    var stack = output.m_41777_();
    // The count is further limited by the stack's m_41741_ value, so one call spawns a single
    // entity.
    stack.m_41764_(Math.min(count, stack.m_41741_()));
    var entity = new ItemEntity(world, point.f_82479_, point.f_82480_ + 0.25D, point.f_82481_, stack, 0D, .03D, 0D);
    entity.m_32060_();
    return world.m_7967_(entity);
  }
}
