// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * One running game test: positions are relative to the test's origin; the test ends when it calls succeed or fail
 * (or an assertion throws), or when its timeout runs out.
 */
public class GameTestHelper {
    private record Scheduled(long tick, Runnable task) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private Runnable succeedWhen;
    private long tick;
    private boolean done;
    private Throwable failure;

    /** Host side: a test running in {@code level} at {@code origin}, failing after {@code timeoutTicks}. */
    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    /** Host side: whether the test has ended. */
    public boolean isDone() {
        return done;
    }

    /** Host side: why the test failed, or null (passed or still running). */
    public Throwable failure() {
        return failure;
    }

    /** Host side: runs the test's scheduled work for one tick. */
    public void tick() {
        if (done) return;
        tick++;
        try {
            for (Scheduled task : List.copyOf(scheduled)) {
                if (task.tick() <= tick) {
                    scheduled.remove(task);
                    task.task().run();
                    if (done) return;
                }
            }
            if (succeedWhen != null) {
                try {
                    succeedWhen.run();
                    m_177412_();
                    return;
                } catch (GameTestAssertException notYet) {
                    if (tick >= timeoutTicks) throw notYet;
                }
            }
        } catch (RuntimeException | AssertionError e) {
            failure = e;
            done = true;
            return;
        }
        if (tick >= timeoutTicks) {
            failure = new GameTestAssertException("Timed out after " + timeoutTicks + " ticks");
            done = true;
        }
    }

    public ServerLevel m_177100_() { return level; }

    public BlockPos m_177449_(BlockPos relative) { return origin.m_121955_(relative); }

    public void m_177412_() {
        if (!done) done = true;
    }

    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void m_177306_(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    public void m_177361_(Runnable assertion) {
        this.succeedWhen = assertion;
    }

    // --- blocks
    public void m_177252_(BlockPos pos, BlockState state) { level.m_7731_(m_177449_(pos), state, 3); }
    public void m_177245_(BlockPos pos, Block block) { m_177252_(pos, block.m_49966_()); }
    public void m_177107_(int x, int y, int z, Block block) { m_177245_(new BlockPos(x, y, z), block); }

    public void m_177208_(Block block, BlockPos pos) {
        BlockState state = level.m_8055_(m_177449_(pos));
        m_246336_(state.m_60713_(block), "Expected " + block + " at " + pos + ", got " + state);
    }

    public void m_177203_(Block block, int x, int y, int z) { m_177208_(block, new BlockPos(x, y, z)); }

    public void m_177341_(Block block, BlockPos pos) {
        m_246336_(!level.m_8055_(m_177449_(pos)).m_60713_(block), "Did not expect " + block + " at " + pos);
    }

    public void m_177198_(Item item, BlockPos pos, double radius, int count) {
        BlockPos at = m_177449_(pos);
        AABB box = new AABB(at).m_82400_(radius);
        int found = level.m_6443_(ItemEntity.class, box, e -> e.m_6084_() && e.m_32055_().m_41720_() == item).size();
        m_246336_(found == count, "Expected " + count + " " + item + " item entities near " + pos + ", found " + found);
    }
}
