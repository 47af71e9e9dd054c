package com.melvora.core.client.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Camada tardia para shaderpacks do Iris.
 *
 * <p>Os lotes registrados guardam as matrizes de projeção e de vista do momento do registro e são
 * desenhados no fim do mundo ({@code AFTER_LEVEL}), no framebuffer principal, com teste de profundidade.
 * Depois o estado GL anterior é reposto.</p>
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class CamadaTardiaPack {
    /**
     * Same switch as BufferAdiado, read once at class load.
     */
    private static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.fxFormatoShader", "true"));

    /**
     * Batches are kept by identity, so one registered twice in a frame is drawn once, with the
     * matrices from its last registration.
     */
    private static final List<Lote> PENDENTES = new ArrayList<>();
    private static boolean procurado;
    private static Object api;
    private static Method emUso;
    private static Method sombra;

    private CamadaTardiaPack() {}

    /** Há um shaderpack do Iris em uso fora da passagem de sombra? */
    public static boolean ativo() {
        if (!LIGADO) {
            return false;
        }
        // The lookup runs once. If it fails, ativo() stays false for the rest of the session.
        if (!procurado) {
            procurado = true;
            // Tries the newer package name first. If a class resolves but a later lookup fails,
            // api is reset and the next name is tried.
            for (String nome : new String[] {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
                try {
                    Class<?> classe = Class.forName(nome);
                    api = classe.getMethod("getInstance").invoke(null);
                    emUso = classe.getMethod("isShaderPackInUse");
                    // Without this method, every pass counts as outside the shadow pass.
                    try {
                        sombra = classe.getMethod("isRenderingShadowPass");
                    } catch (NoSuchMethodException ausente) {
                        sombra = null;
                    }
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    // Sem essa API do Iris: tenta o próximo nome.
                    api = null;
                }
            }
        }
        if (api == null) {
            return false;
        }
        try {
            // Só conta com shaderpack em uso e fora da passagem de sombra.
            return Boolean.TRUE.equals(emUso.invoke(api)) && (sombra == null || !Boolean.TRUE.equals(sombra.invoke(api)));
        } catch (ReflectiveOperationException | RuntimeException falha) {
            // Any reflection failure counts as no shaderpack.
            return false;
        }
    }

    /** Um lote com o seu próprio buffer para um único {@link RenderType}. */
    public static final class Lote {
        private final RenderType tipo;
        private final MultiBufferSource.BufferSource buffers;
        private Matrix4f projecao;
        private Matrix4f vista;

        public Lote(RenderType tipo, int tamanho) {
            this.tipo = tipo;
            // This is a private buffer holding only this type, so flushing it never touches the
            // game's shared buffers. The 256-byte builder is the fallback.
            this.buffers =
                    MultiBufferSource.m_109900_(Map.of(tipo, new BufferBuilder(tamanho)), new BufferBuilder(256));
        }

        /** Onde o efeito escreve os vértices deste lote. */
        public VertexConsumer caneta() {
            return buffers.m_6299_(tipo);
        }

        /**
         * Guarda as matrizes atuais e agenda o lote para ser desenhado no fim do mundo, uma vez por
         * registro.
         */
        public void depoisDoMundo() {
            // Taken at registration, so the batch later draws with the camera of that moment.
            projecao = new Matrix4f(RenderSystem.getProjectionMatrix()); // cópia das matrizes atuais
            vista = new Matrix4f(RenderSystem.getModelViewMatrix());
            if (!PENDENTES.contains(this)) {
                PENDENTES.add(this);
            }
        }
    }

    /**
     * HIGH priority runs this ahead of normal-priority handlers for the same stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void depoisDoMundo(RenderLevelStageEvent event) {
        // Other stages, and frames with nothing queued, skip all the state queries below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || PENDENTES.isEmpty()) {
            return;
        }

        // Everything captured here is restored in finally, so later rendering sees no change.
        int leituraAntes = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int escritaAntes = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewportAntes = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportAntes);
        Matrix4f projecaoAtual = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAtual = RenderSystem.getVertexSorting();
        ShaderInstance shaderAntes = RenderSystem.getShader();
        PoseStack pilha = RenderSystem.getModelViewStack();
        boolean profundidadeAntes = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean maskAntes = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean blendAntes = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cullAntes = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int depthAntes = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int srcRgb = GL11.glGetInteger(32969), dstRgb = GL11.glGetInteger(32968); // GL_BLEND_SRC/DST_RGB
        int srcA = GL11.glGetInteger(32971), dstA = GL11.glGetInteger(32970); // GL_BLEND_SRC/DST_ALPHA
        float[] cor = RenderSystem.getShaderColor().clone();
        // Paired with the call in finally so the model-view stack stays balanced.
        pilha.m_85836_();
        try {
            // Desenha no framebuffer principal do jogo.
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            // Cor neutra para os lotes.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Teste de profundidade contra a geometria do mundo.
            RenderSystem.enableDepthTest();
            // LEQUAL lets fragments at exactly the stored depth pass.
            RenderSystem.depthFunc(GL11.GL_LEQUAL);

            for (Lote lote : PENDENTES) {
                // Each batch uses its own stored projection with the current vertex sorting.
                RenderSystem.setProjectionMatrix(lote.projecao, ordemAtual);
                // Overwrites the top model-view matrix with the stored view. applyModelViewMatrix
                // then makes it current.
                pilha.m_85850_().m_252922_().set(lote.vista);
                RenderSystem.applyModelViewMatrix();
                lote.buffers.m_109912_(lote.tipo);
            }
        } finally {
            PENDENTES.clear();
            // Repõe o estado GL anterior.
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
            if (blendAntes) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cullAntes) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(maskAntes);
            RenderSystem.depthFunc(depthAntes);
            if (profundidadeAntes) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(cor[0], cor[1], cor[2], cor[3]);
            RenderSystem.setShader(() -> shaderAntes);
            // The stack is restored first, and the model-view is applied again after it, so the
            // current matrix matches the restored stack.
            pilha.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecaoAtual, ordemAtual);
            // Framebuffers and viewport go back last, undoing the bind to the main target.
            Volta.voltar(leituraAntes, escritaAntes, viewportAntes);
        }
    }

    /** Repõe os framebuffers de leitura e escrita e o viewport. */
    private static final class Volta {
        static void voltar(int leitura, int escrita, int[] viewport) {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, leitura);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, escrita);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }
}
