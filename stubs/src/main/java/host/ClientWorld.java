// Stand-in for the host program (the integrated server's block updates to its client, and the client's level renderer): does the host's part and no more.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * In single player the client's level holds the server's blocks of its dimension: a new client level gets every block
 * the server has set (as the chunks sent when a player joins), and a block the server then sends reaches it as the
 * game's block update packet does, its block entity loading the server one's update tag. Each frame the level renderer
 * draws the block entities of the client's level through their renderers.
 */
public final class ClientWorld {
    private static final Map<ResourceKey<Level>, Set<BlockPos>> set = new HashMap<>();
    private static final Set<BlockPos> blockEntities = new LinkedHashSet<>();
    private static ClientLevel level;

    private ClientWorld() {
    }

    /** The block at pos changed on the server; sent tells whether the change goes to the clients now. */
    public static void blockChanged(ServerLevel server, BlockPos pos, boolean sent) {
        if (!Host.client) return;
        BlockPos key = pos.m_7949_();
        set.computeIfAbsent(server.m_46472_(), dimension -> new LinkedHashSet<>()).add(key);
        ClientLevel client = clientLevel();
        if (sent && client != null && client.m_46472_().equals(server.m_46472_())) send(server, client, key);
    }

    /** As the level renderer does after the entities: the block entities of the client's level, seen from the camera. */
    public static void renderBlockEntities(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (clientLevel() == null) return;
        PoseStack pose = new PoseStack();
        minecraft.m_167982_().m_173564_(level, camera, minecraft.f_91077_);
        for (BlockPos pos : new ArrayList<>(blockEntities)) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) blockEntities.remove(pos);
            else minecraft.m_167982_().m_112267_(blockEntity, partialTick, pose, minecraft.m_91269_().m_110104_());
        }
    }

    /** The client's level, brought up to date with the server's blocks when it is new (the client calls it as it joins). */
    public static ClientLevel clientLevel() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel client = minecraft == null ? null : minecraft.f_91073_;
        if (client == null || client == level) return client;
        level = client;
        blockEntities.clear();
        ServerLevel server = Host.server == null ? null : Host.server.m_129880_(client.m_46472_());
        if (server != null) {
            for (BlockPos pos : new ArrayList<>(set.getOrDefault(client.m_46472_(), Set.of()))) send(server, client, pos);
        }
        return client;
    }

    private static void send(ServerLevel server, ClientLevel client, BlockPos pos) {
        client.m_6933_(pos, server.m_8055_(pos), 19, 0);
        BlockEntity source = server.m_7702_(pos);
        BlockEntity copy = client.m_7702_(pos);
        if (source != null && copy != null) {
            copy.m_142466_(source.m_5995_());
            blockEntities.add(pos);
        }
    }
}
