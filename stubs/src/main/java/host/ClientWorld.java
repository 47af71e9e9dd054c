// Stand-in for the host program (the integrated server's block updates to its client, and the client's level renderer): does the host's part and no more.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * In single player a block the server changes reaches the client's level of the same dimension, as the game's block
 * update packet does, its block entity loading the server one's update tag; each frame the level renderer draws the
 * block entities of the client's level through their renderers.
 */
public final class ClientWorld {
    private static ClientLevel level;
    private static final Set<BlockPos> blockEntities = new LinkedHashSet<>();

    private ClientWorld() {
    }

    /** The block at pos changed on the server. */
    public static void blockChanged(ServerLevel server, BlockPos pos) {
        Minecraft minecraft = Host.client ? Minecraft.m_91087_() : null;
        ClientLevel client = minecraft == null ? null : minecraft.f_91073_;
        if (client == null || !client.m_46472_().equals(server.m_46472_())) return;
        BlockPos key = pos.m_7949_();
        client.m_6933_(key, server.m_8055_(key), 19, 0);
        BlockEntity source = server.m_7702_(key);
        BlockEntity copy = client.m_7702_(key);
        if (level != client) {
            level = client;
            blockEntities.clear();
        }
        if (source != null && copy != null) {
            copy.m_142466_(source.m_5995_());
            blockEntities.add(key);
        }
    }

    /** As the level renderer does after the entities: the block entities of the client's level, seen from the camera. */
    public static void renderBlockEntities(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != level) return;
        PoseStack pose = new PoseStack();
        for (BlockPos pos : new ArrayList<>(blockEntities)) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) blockEntities.remove(pos);
            else minecraft.m_167982_().m_112267_(blockEntity, partialTick, pose, minecraft.m_91269_().m_110104_(), camera.m_90583_());
        }
    }
}
