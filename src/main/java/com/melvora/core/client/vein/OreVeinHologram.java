/*
 * Client-only Forge event subscriber that shows a floating progress card above the ore vein block
 * under the crosshair and plays mining effects on it. The client tick handler picks the targeted
 * vein and copies break progress from the game mode's accessor. It fires one extraction effect per
 * completed segment and, when the block vanishes near the end of a break, queues a rising "+N"
 * label with reward effects. The render handler first draws the queued labels, then draws the card
 * twice: once through walls and once in front. All state lives in static fields written by the
 * tick handler and read by the render handler.
 */
package com.melvora.core.client.vein;

import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.client.mixin.MultiPlayerGameModeAccessor;
import com.melvora.core.client.visual.WorldCardStage;
import com.melvora.core.common.block.vein.OreVeinBlock;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * HUD holográfico técnico do veio ao ser trabalhado: barra de progresso + status por cima do
 * bloco, contagem de restantes, partículas no ponto de impacto e PIP de minério a cada extração.
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class OreVeinHologram {

    /** Escala mundial de texto (1/80). */
    private static final float SCALE = 0.0125F;
    /** Meia-largura mínima, topo, base e limites da barra. */
    private static final int MIN_HALF_WIDTH = 54;
    /**
     * Card layout in text units, with y growing downward after the flipped scale in draw: the card
     * spans TOP to BOTTOM, 28 units, and the segment bar sits from BAR_TOP to BAR_BOTTOM, just
     * under the name row.
     */
    private static final int TOP = -15;
    private static final int BOTTOM = 13;
    private static final int BAR_TOP = -1;
    private static final int BAR_BOTTOM = 5;
    private static final int MIN_BAR = 64;
    // Opacidade da silhueta vista através das paredes, relativa à face frontal.
    private static final float WALL_ALPHA = 0.3F;
    /** Buffers próprios do card. */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(1 << 12));

    /**
     * Shared tick/render state. target and targetState identify the tracked vein, progress is the
     * break fraction read each tick, and shownProgress eases toward it per frame. visibility fades
     * the card in and out, segmentsDone counts units whose effects have already played, and
     * breaking records that the previous tick expected the break to finish.
     */
    private static BlockPos target;
    private static BlockState targetState;
    private static float progress;
    private static float shownProgress;
    private static float visibility;
    private static int segmentsDone;
    private static boolean breaking;

    /** Brilho por segmento: acende ao extrair e decai a cada tick. */
    private static final float[] FLASH = new float[11];

    /** Ganho flutuante: o "+N" que sobe do bloco partido e desaparece. */
    private record Ganho(Vec3 pos, Component text, int accent, long start, boolean jackpot) {}

    /**
     * Pending "+N" labels: appended by recompensa, capped at eight, and removed by ganhos once
     * their 30-tick animation ends.
     */
    private static final List<Ganho> GANHOS = new ArrayList<>();

    private OreVeinHologram() {
    }

    /**
     * Clears tracked state on disconnect so a position or label from the old world is not drawn in
     * the next one.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        target = null;
        targetState = null;
        GANHOS.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Flash decay runs before the world check so glows still fade with no world loaded; at
        // 0.12 per tick a full flash of 1 is gone after 9 ticks.
        for (int i = 0; i < FLASH.length; i++) FLASH[i] = Math.max(0F, FLASH[i] - 0.12F);
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Se o progresso já estava quase cheio quando o bloco sumiu, foi ele que quebrou
        if (target != null && targetState != null && (progress > 0.8F || breaking)) {
            // Break detection must come before the crosshair lookup: once the block is gone the
            // crosshair no longer hits it, and the code below would clear or replace target first.
            // The breaking flag covers fast breaks whose read progress never passed 0.8.
            if (!(mc.f_91073_.m_8055_(target).m_60734_() instanceof OreVeinBlock)) {
                recompensa(mc, target, targetState);
                target = null;
                targetState = null;
                progress = 0F;
                shownProgress = 0F;
                segmentsDone = 0;
                visibility = 0F;
            }
        }
        // The flag is consumed here; it is set again below only if this tick still sees a break
        // about to finish on the looked block.
        breaking = false;

        BlockPos looked = null;
        BlockState state = null;
        // Only a block hit whose block is an OreVeinBlock counts; any other hit behaves like
        // looking at nothing.
        if (mc.f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockState s = mc.f_91073_.m_8055_(hit.m_82425_());
            if (s.m_60734_() instanceof OreVeinBlock) {
                looked = hit.m_82425_();
                state = s;
            }
        }
        if (looked == null) {
            // Fades out over five ticks at 0.2 per tick; target is dropped only once visibility
            // reaches 0, so the card can fade while still drawn at the old spot.
            visibility = Math.max(0F, visibility - 0.2F);
            if (visibility <= 0F) {
                target = null;
                progress = 0F;
                segmentsDone = 0;
            }
            return;
        }
        // The state is compared by reference, so tracking resets when the vein at the same
        // position changes any property, such as QUANTIDADE, as well as when the crosshair moves
        // to another vein.
        if (!looked.equals(target) || state != targetState) {
            target = looked;
            targetState = state;
            progress = 0F;
            shownProgress = 0F;
            segmentsDone = 0;
        }
        // Fades in over four ticks at 0.25 per tick.
        visibility = Math.min(1F, visibility + 0.25F);

        MultiPlayerGameMode game = mc.f_91072_;
        // Progress is read only while the game mode reports a break at exactly the looked
        // position. breaking predicts the last tick: the current fraction plus one tick of the
        // state's destroy amount reaching 1, e.g. 0.85 + 0.2.
        if (game != null && game.m_105296_() && looked.equals(((MultiPlayerGameModeAccessor) game).championscore$destroyBlockPos())) {
            progress = Math.max(0F, Math.min(1F, ((MultiPlayerGameModeAccessor) game).championscore$destroyProgress()));
            float perTick = state.m_60625_(mc.f_91074_, mc.f_91073_, looked);
            breaking = progress + perTick >= 1F;
        } else {
            // With no matching break the bar drains 0.08 per tick, so a full bar empties in about
            // 13 ticks.
            progress = Math.max(0F, progress - 0.08F);
        }

        // Segmentos concluídos acompanham o progresso de quebra.
        int quantidade = state.m_61143_(OreVeinBlock.QUANTIDADE);
        // The 1.0E-4 nudge keeps float error from losing a unit: with 3 units, progress 0.99999
        // gives 2.99997, which floor alone would make 2, but the nudge makes it 3. Progress 0.5
        // with 4 units gives 2.
        int done = Math.min(quantidade, (int) Math.floor(progress * quantidade + 1.0E-4));
        if (done > segmentsDone) {
            // Every unit crossed since the last tick gets its own effect, so a jump from 1 to 3
            // plays indices 1 and 2 in order.
            for (int s = segmentsDone; s < done; s++) minerio(mc, looked, state, s, quantidade);
            segmentsDone = done;
        } else if (done < segmentsDone) {
            segmentsDone = done; // progresso recuou: acompanha sem efeito
        }
    }

    /** Uma unidade extraída: pip ascendente (pitch sobe até o esgotamento) + chuva de partículas temáticas. */
    private static void minerio(Minecraft mc, BlockPos pos, BlockState state, int index, int quantidade) {
        // Lights this segment's glow on the bar; indexes beyond the FLASH array get no glow.
        if (index < FLASH.length) FLASH[index] = 1.0F;
        // Pitch rises linearly from 0.9 on the first unit to 1.4 on the last, e.g. 5 units at
        // index 2 gives 0.9 + 0.5 * 2 / 4 = 1.15; max(1, ...) avoids dividing by zero for a
        // single-unit vein, which stays at 0.9.
        float pitch = 0.9F + 0.5F * index / Math.max(1, quantidade - 1);
        // Plays the registry sound when present, else the given vanilla event, as a UI sound at
        // volume 0.55.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                som("pip_menu", SoundEvents.f_144243_), pitch, 0.55F));
        Vec3 c = Vec3.m_82512_(pos);
        // The shard item comes from the block instance; a null or empty result turns the first
        // three particles into dust as well.
        Item shard = ((OreVeinBlock) state.m_60734_()).popShard();
        // A cor do veio tinge a chuva de minério (itens no centro, um punhado no dust da paleta)
        int rgb = OreVeinBlock.cor(state);
        // Splits the vein's packed 0xRRGGBB color into 0..1 channels for a dust particle of size
        // 1.1.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F), 1.1F);
        // Six particles per unit: with a shard, the first three are item particles thrown up from
        // the block center with random spread, and the rest are dust drifting up near it.
        for (int i = 0; i < 6; i++) {
            double vx = (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.25;
            double vy = 0.12 + mc.f_91073_.f_46441_.m_188500_() * 0.15;
            double vz = (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.25;
            if (shard != null && shard != Items.f_41852_ && i < 3) {
                mc.f_91073_.m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(shard)), c.f_82479_, c.f_82480_, c.f_82481_, vx, vy, vz);
            } else {
                mc.f_91073_.m_7106_(dust, c.f_82479_ + vx * 2, c.f_82480_ + 0.2, c.f_82481_ + vz * 2, 0.0, 0.02, 0.0);
            }
        }
        // One extra particle rises slightly above the center.
        mc.f_91073_.m_7106_(ParticleTypes.f_175830_, c.f_82479_, c.f_82480_ + 0.3, c.f_82481_, 0.0, 0.05, 0.0);
    }

    /** Bloco partido: ganho volante "+N" que sobe do ponto, som de vitória e rajada de partículas.
     *  Veio com 8 ou mais é o jackpot: som extra e tom mais agudo. */
    private static void recompensa(Minecraft mc, BlockPos pos, BlockState state) {
        // The unit count comes from the last tracked state, because the block itself is already
        // gone.
        int quantidade = state.m_61143_(OreVeinBlock.QUANTIDADE);
        boolean jackpot = quantidade >= 8;
        // Label text is "+", the count, a space and the block's name.
        Component text = Component.m_237113_("+" + quantidade + " ").m_7220_(state.m_60734_().m_49954_());
        GANHOS.add(new Ganho(Vec3.m_82512_(pos), text, OreVeinBlock.cor(state), CorePresentationClock.now(mc.f_91073_), jackpot));
        // Keeps at most eight labels, dropping the oldest first.
        if (GANHOS.size() > 8) GANHOS.remove(0);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                som("confirm_menu", SoundEvents.f_11871_), jackpot ? 1.2F : 1.0F, 0.8F));
        // Block sound volume grows with the count, 0.6 + 0.04 per unit, so 10 units gives 1.0.
        mc.f_91073_.m_245747_(pos, SoundEvents.f_276532_, SoundSource.BLOCKS, 0.6F + quantidade * 0.04F, 1.4F, false);
        if (jackpot) mc.f_91073_.m_245747_(pos, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35F, 1.6F, false);
        Vec3 c = Vec3.m_82512_(pos);
        int rgb = OreVeinBlock.cor(state);
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F), 1.4F);
        // Burst size grows by three particles per unit, e.g. 5 units gives 25.
        int n = 10 + quantidade * 3;
        for (int i = 0; i < n; i++) {
            // Stepping about 2.4 radians per particle spreads points evenly around a spiral, while
            // the radius grows 0.03 and the height 0.02 per particle.
            double a = i * 2.39996; // espiral dourada
            double r = 0.25 + 0.03 * i;
            mc.f_91073_.m_7106_(dust, c.f_82479_ + Math.cos(a) * r, c.f_82480_ + 0.1 + i * 0.02, c.f_82481_ + Math.sin(a) * r, 0.0, 0.03, 0.0);
        }
    }

    /**
     * Looks the name up in the Forge sound registry under a fixed namespace and returns the
     * fallback when nothing is registered there.
     */
    private static SoundEvent som(String dmz, SoundEvent fallback) {
        SoundEvent s = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("dragonminez", dmz));
        return s != null ? s : fallback;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing is delegated to WorldCardStage with the AFTER_PARTICLES stage and a callback.
        WorldCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_PARTICLES, () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing when there is no world or when the client options flag checked here is
        // set.
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        // Clock wrapped to one 24000-tick cycle, plus the partial tick, divided by 20: the seconds
        // value that drives every animation below.
        float time = (CorePresentationClock.now(mc.f_91073_) % 24000L + partial) / 20.0F;
        PoseStack pose = event.getPoseStack();

        // Labels are drawn before and apart from the target checks, so a label keeps rising after
        // the broken vein stops being tracked.
        ganhos(mc, event, pose, camera, partial);
        if (target == null || targetState == null || visibility <= 0F) return;
        // Per-frame easing closes 35% of the gap each frame, so from 0 toward 1 the shown value
        // goes 0.35, 0.58, 0.73.
        shownProgress += (progress - shownProgress) * 0.35F;

        Direction facing = targetState.m_61143_(OreVeinBlock.FACING);
        // Acima do bloco, ou abaixo quando o veio aponta para baixo.
        double up = facing == Direction.DOWN ? -0.55 : 1.15;
        // Card center is the block center plus 1.15 up, or 0.55 below when the vein faces down.
        double x = target.m_123341_() + 0.5;
        double y = target.m_123342_() + 0.5 + up;
        double z = target.m_123343_() + 0.5;

        // Two sine waves keep the alpha factor between 0.88 and 1.0.
        float flicker = 0.94F + 0.04F * Mth.m_14031_(time * 2.3F) + 0.02F * Mth.m_14031_(time * 17.0F);
        // Tremor sutil enquanto a barra avança.
        float shake = shownProgress > 0.01F && progress > shownProgress - 0.05F ? shownProgress * 0.015F : 0F;

        pose.m_85836_();
        // Translates relative to the camera and jitters x and y by up to shake blocks. Shake is
        // nonzero only while shown progress is visible and the real progress is not draining below
        // it, reaching 0.015 at a full bar.
        pose.m_85837_(x - camera.f_82479_ + Mth.m_14031_(time * 61.0F) * shake,
                y - camera.f_82480_ + Mth.m_14089_(time * 53.0F) * shake, z - camera.f_82481_);
        // Billboard: vira o card para a câmera
        pose.m_252781_(event.getCamera().m_253121_());
        // The card grows from 0.85 to full size as visibility rises, reaching full size once
        // visibility passes about 0.83.
        float pop = 0.85F + 0.15F * Mth.m_14036_(visibility * 1.2F, 0F, 1F);
        // Negating x and y turns the y-down text layout right way up after the camera rotation.
        pose.m_85841_(-SCALE * pop, -SCALE * pop, SCALE * pop);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        int quantidade = targetState.m_61143_(OreVeinBlock.QUANTIDADE);
        int accent = OreVeinBlock.cor(targetState);
        Component name = ChampionsPresentationTheme.text(targetState.m_60734_().m_49954_());
        // Duas passagens: primeiro a silhueta vista através das paredes, depois o card frontal
        plate(matrix, name, quantidade, accent, time, visibility * flicker * WALL_ALPHA, true);
        // Wall pass first, at 30% alpha with no depth test, then the depth-tested front pass, so a
        // hidden card shows as a faint silhouette and a visible one looks solid.
        plate(matrix, name, quantidade, accent, time, visibility * flicker, false);
        pose.m_85849_();
    }

    /** Meia-largura do card: cobre a linha do nome com a contagem e a linha da barra com a percentagem,
     *  respeitando um mínimo. */
    static int halfWidth(int name, int fullCount, int percent) {
        // Sums the top row (name, count and padding) and the bar row (a fixed 74 plus the
        // percentage width and padding). Example: name 40, count 30 and percent 20 give top 95 and
        // bottom 99, so (99 + 1) / 2 = 50, which is raised to the minimum 54.
        int top = 5 + name + 8 + fullCount + 8 + 4;
        int bottom = 5 * 13 + 9 + percent + 5;
        return Math.max(MIN_HALF_WIDTH, (Math.max(top, bottom) + 1) / 2);
    }

    @SuppressWarnings("deprecation")
    private static void plate(Matrix4f matrix, Component name, int quantidade, int accent, float time, float alpha, boolean walls) {
        if (alpha <= 0.01F) return;
        // Each render type asked for is wrapped through Layer in this pass's depth mode and served
        // from the card's own buffers.
        MultiBufferSource source = type -> BUFFERS.m_6299_(Layer.of(type, walls));
        Font font = Minecraft.m_91087_().f_91062_;
        // Remaining units are quantidade minus completed segments, never below 0.
        int restantes = quantidade - Math.min(quantidade, segmentsDone);
        Component count = ChampionsPresentationTheme.text(Component.m_237110_("championscore.vein_holo.count", restantes));
        // The width of "100%" is reserved so the bar does not shift as the percentage text
        // changes.
        int percentWidth = font.m_92852_(ChampionsPresentationTheme.text(Component.m_237113_("100%")));
        // Width uses the count text for the full quantidade, not the remaining units, so the card
        // keeps its size as units run out.
        int half = halfWidth(font.m_92852_(name),
                font.m_92852_(ChampionsPresentationTheme.text(Component.m_237110_("championscore.vein_holo.count", quantidade))), percentWidth);
        // The bar runs from 6 units inside the left edge to just before the reserved percentage;
        // half 54 and percent width 20 give -48 to 25.
        int barLeft = -half + 6;
        int barRight = half - 5 - percentWidth - 4;
        int pillRight = half - 4;
        // A pílula encolhe com a contagem: não ocupa mais largura do que o texto que carrega
        int pillLeft = pillRight - font.m_92852_(count) - 8;
        float fill = Mth.m_14036_(shownProgress, 0F, 1F);
        boolean mining = fill > 0.001F;

        VertexConsumer quads = source.m_6299_(RenderType.m_269166_());
        // The three navy rects form a body with 2-unit notched corners: a full-width middle band
        // plus narrower strips above and below it.
        rect(quads, matrix, -half, TOP + 2, half, BOTTOM - 2, 0x07131D, 0.66F * alpha); // glass navy
        rect(quads, matrix, -half + 2, TOP, half - 2, TOP + 2, 0x07131D, 0.66F * alpha);
        rect(quads, matrix, -half + 2, BOTTOM - 2, half - 2, BOTTOM, 0x07131D, 0.66F * alpha);
        // Faixa luminosa de topo e filete fantasma na base
        rect(quads, matrix, -half + 2, TOP, half - 2, TOP + 1, accent, 0.85F * alpha);
        rect(quads, matrix, -half + 2, BOTTOM - 1, half - 2, BOTTOM, accent, 0.3F * alpha);
        // Marcas de canto em acento
        int arm = 6;
        // Accent marks 6 units long on the left and right edges, brighter at the top than at the
        // bottom.
        rect(quads, matrix, -half, TOP + 2, -half + 1, TOP + 2 + arm, accent, alpha);
        rect(quads, matrix, half - 1, TOP + 2, half, TOP + 2 + arm, accent, alpha);
        rect(quads, matrix, -half, BOTTOM - 2 - arm, -half + 1, BOTTOM - 2, accent, 0.6F * alpha);
        rect(quads, matrix, half - 1, BOTTOM - 2 - arm, half, BOTTOM - 2, accent, 0.6F * alpha);
        // Linha de scan descendo o card
        float scan = TOP + 2 + (time * 12F % 24F);
        // The scan line moves 12 units per second and wraps every 24, i.e. every 2 seconds,
        // starting from TOP + 2.
        rect(quads, matrix, -half + 1, scan, half - 1, scan + 1F, accent, 0.10F * alpha);

        // Pílula da contagem: caixa translúcida com faixa de acento no topo
        rect(quads, matrix, pillLeft, TOP + 3, pillRight, TOP + 12, accent, 0.22F * alpha);
        // Accent strip along the top of the pill.
        rect(quads, matrix, pillLeft, TOP + 3, pillRight, TOP + 4, accent, 0.7F * alpha);

        // Segmentos: N traços iguais sobre [barLeft, barRight]; lampejam branco ao serem extraídos.
        float gap = 2F;
        // Splits the bar into equal segments with 2-unit gaps; a bar from -48 to 25 with 4 units
        // gives segments (73 - 6) / 4 = 16.75 wide.
        float segment = (barRight - barLeft - gap * (quantidade - 1)) / quantidade;
        float filled = fill * quantidade;
        for (int i = 0; i < quantidade; i++) {
            float left = barLeft + i * (segment + gap);
            float right = left + segment;
            float flash = i < FLASH.length ? FLASH[i] : 0F;
            // A lit segment grows up to 1.5 units above and below the bar.
            float bump = flash * 1.5F;
            rect(quads, matrix, left, BAR_TOP, right, BAR_BOTTOM, 0xFFFFFF, 0.08F * alpha); // caixa vazia
            // Fill fraction of segment i: filled 2.4 fills segments 0 and 1 fully, fills segment 2
            // to 0.4 and leaves the rest empty.
            float part = Mth.m_14036_(filled - i, 0F, 1F);
            if (part <= 0F) continue;
            float end = left + segment * part;
            rect(quads, matrix, left, BAR_TOP - bump, end, BAR_BOTTOM + bump, accent, 0.9F * alpha);
            rect(quads, matrix, left, BAR_TOP - bump, end, BAR_TOP + 1 - bump, 0xFFFFFF, 0.3F * alpha);
            if (flash > 0F) { // faísca da quebra: halo branco de 2px ao redor do segmento
                rect(quads, matrix, left - 2F * flash, BAR_TOP - 2 - bump, right + 2F * flash, BAR_BOTTOM + 2 + bump, 0xFFFFFF, 0.55F * flash * alpha);
            }
            // Only a partly filled segment gets the pulsing cursor at its fill edge.
            if (part < 1F) rect(quads, matrix, end - 1F, BAR_TOP - 1, end, BAR_BOTTOM + 1, 0xFFFFFF, (0.5F + 0.3F * Mth.m_14031_(time * 20F)) * alpha); // cursor vivo
        }

        // Fio de progresso sob a barra
        if (mining) {
            // Thin line under the bar whose length follows the same fill fraction.
            rect(quads, matrix, barLeft, BOTTOM - 7, barLeft + (barRight - barLeft) * fill, BOTTOM - 6, accent, 0.25F * alpha);
        }
        // Desenha os retângulos antes do texto
        BUFFERS.m_109911_();

        // Nome à esquerda, contagem na pílula em cor de acento
        font.m_272077_(name, -half + 5, TOP + 4, color(0xCFE3F0, 0.92F * alpha), false, matrix, source, Font.DisplayMode.NORMAL, 0, 15728880);
        font.m_272077_(count, pillLeft + 4, TOP + 4, color(accent, alpha), false, matrix, source, Font.DisplayMode.NORMAL, 0, 15728880);

        // Percentagem à direita da barra; acento enquanto mina.
        Component percent = ChampionsPresentationTheme.text(Component.m_237113_(Math.round(fill * 100F) + "%"));
        // The percentage rounds the shown fill, e.g. 0.666 gives "67%"; it is gray while nothing
        // is being mined.
        font.m_272077_(percent, barRight + 4, BAR_TOP - 1, color(mining ? accent : 0x8FA6BA, alpha), false, matrix, source, Font.DisplayMode.NORMAL, 0, 15728880);
        // Draws the queued text before the method returns.
        BUFFERS.m_109911_();
    }

    /** Ganhos flutuantes do "+N": sobem suavemente e desaparecem sozinhos. */
    private static void ganhos(Minecraft mc, RenderLevelStageEvent event, PoseStack pose, Vec3 camera, float partial) {
        if (GANHOS.isEmpty()) return;
        long now = CorePresentationClock.now(mc.f_91073_);
        Font font = mc.f_91062_;
        Iterator<Ganho> it = GANHOS.iterator();
        while (it.hasNext()) {
            Ganho g = it.next();
            // t runs from 0 to 1 over 30 ticks, about 1.5 seconds at 20 ticks per second; entries
            // outside that range, including ones stamped later than now, are removed.
            float t = (now - g.start + partial) / 30F; // ~1.5s
            if (t >= 1F || t < 0F) { it.remove(); continue; }
            // Quadratic ease-out: at t 0.5 the label has already covered 0.75 of its 1.4-block
            // climb.
            float ease = 1F - (1F - t) * (1F - t);
            // Fully opaque for the first 70%, then fades linearly to 0 at t = 1.
            float alpha = t < 0.7F ? 1F : 1F - (t - 0.7F) / 0.3F;
            // Nasce em 60% da escala e cresce depressa no início; o jackpot fica maior.
            float pop = t < 0.12F ? Math.min(1F, 0.6F + 0.4F * (t / 0.12F) * 1.25F) : 1F;
            float scale = SCALE * (g.jackpot ? 1.6F : 1.25F) * pop;
            pose.m_85836_();
            // Starts 0.6 above the block center and ends 2.0 above it.
            pose.m_85837_(g.pos.f_82479_ - camera.f_82479_, g.pos.f_82480_ + 0.6 + ease * 1.4 - camera.f_82480_,
                    g.pos.f_82481_ - camera.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Component text = ChampionsPresentationTheme.text(g.text);
            int w = font.m_92852_(text);
            // Labels always use the depth-tested Layer, so walls hide them.
            MultiBufferSource source = type -> BUFFERS.m_6299_(Layer.of(type, false));
            VertexConsumer quads = source.m_6299_(RenderType.m_269166_());
            rect(quads, matrix, -w / 2F - 6, -3, w / 2F + 6, 11, 0x07131D, 0.6F * alpha);
            // Top strip in the label's accent, or a fixed color for a jackpot.
            rect(quads, matrix, -w / 2F - 6, -3, w / 2F + 6, -2, g.jackpot ? 0xF1C24B : g.accent, 0.9F * alpha);
            // Boxes are flushed before the text so the text draws over them.
            BUFFERS.m_109911_();
            font.m_272077_(text, -w / 2F, 0, color(g.accent, alpha), false, matrix, source, Font.DisplayMode.NORMAL, 0, 15728880);
            BUFFERS.m_109911_();
            pose.m_85849_();
        }
    }

    /**
     * Emits one quad as four vertices at z 0 through the matrix; an alpha that rounds to 0 emits
     * nothing.
     */
    private static void rect(VertexConsumer out, Matrix4f matrix, float x0, float y0, float x1, float y1, int rgb, float alpha) {
        int a = Math.round(Mth.m_14036_(alpha, 0F, 1F) * 255F);
        if (a <= 0) return;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        out.m_252986_(matrix, x0, y0, 0F).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, x0, y1, 0F).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, x1, y1, 0F).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, x1, y0, 0F).m_6122_(r, g, b, a).m_5752_();
    }

    private static int color(int rgb, float alpha) {
        // Alpha is floored at 5 because the font draws colors whose top six alpha bits are all
        // zero as fully opaque; 5 keeps one of those bits set.
        int a = Math.max(5, Math.round(Mth.m_14036_(alpha, 0F, 1F) * 255F));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Camada do holograma: não escreve profundidade; a versão das paredes também ignora o teste de
     *  profundidade para aparecer através delas. */
    private static final class Layer extends RenderType {
        /**
         * One wrapper per source type and mode, cached by identity, so later frames reuse the same
         * RenderType instead of building new ones.
         */
        private static final Map<RenderType, RenderType> NORMAL = new IdentityHashMap<>();
        private static final Map<RenderType, RenderType> WALLS = new IdentityHashMap<>();

        static RenderType of(RenderType source, boolean walls) {
            return (walls ? WALLS : NORMAL).computeIfAbsent(source, type -> new Layer(type, walls));
        }

        private Layer(RenderType source, boolean walls) {
            // Copies vertex format, mode and buffer size from the source type, with the crumbling
            // and sort-on-upload flags off.
            super("championscore_vein_hologram", source.m_110508_(), source.m_173186_(), source.m_110507_(),
                    false, false, () -> {
                // Runs the source setup, then turns off depth writes so hologram pieces do not
                // hide each other or the world; walls mode also turns off the depth test.
                source.m_110185_();
                RenderSystem.depthMask(false);
                if (walls) RenderSystem.disableDepthTest();
            }, () -> {
                // Runs the source clear, then re-enables depth writes and the depth test in both
                // modes.
                source.m_110188_();
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
            });
        }
    }
}
