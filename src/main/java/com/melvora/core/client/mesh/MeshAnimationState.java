package com.melvora.core.client.mesh;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Matrix4f;

/**
 * Game-driven animation inputs plus the per-frame node evaluator.
 *
 * <p>Game code sets <em>targets</em> on named params; each current value eases toward its
 * target with an exponential time constant when {@link #advance} runs. Node motion (jitter,
 * strobe, flicker, rates) reads the <em>current</em> params.
 */
public final class MeshAnimationState {
    /**
     * Clamp on frame delta so a hitch or pause never jumps easing or phases forward by more than a
     * quarter second.
     */
    private static final float MAX_STEP = 0.25f;

    /**
     * Each entry is [current, target, tauSeconds]; tau of 0 or less snaps current to target in
     * advance.
     */
    private final Map<String, float[]> params = new HashMap<>(); // [current, target, tauSeconds]
    private final Map<MeshNode, NodeFrame> frames = new IdentityHashMap<>();
    private final Map<String, Integer> memo = new HashMap<>();
    private final Map<String, NodeFrame> byName = new HashMap<>();
    private final int seed;
    /**
     * Called at most once per advance; null means no derived params.
     */
    private Consumer<MeshAnimationState> deriver;
    /**
     * NaN marks no previous advance, so the first frame has dt of 0.
     */
    private float last = Float.NaN;
    private float now;

    public MeshAnimationState(int seed) {
        this.seed = seed;
    }

    /**
     * The consumer's hook. Runs inside {@link #advance} after the params are eased and before
     * the nodes are evaluated, so params set here affect the same frame.
     */
    public MeshAnimationState deriver(Consumer<MeshAnimationState> deriver) {
        this.deriver = deriver;
        return this;
    }

    /** Set (or retarget) a continuous parameter; ease toward it with time constant {@code tau}. */
    public MeshAnimationState target(String name, float value, float tau) {
        float[] p = params.get(name);
        if (p == null) {
            // A new param starts at its target, so the first value appears without easing.
            params.put(name, new float[]{value, value, tau});
        } else {
            p[1] = value;
            p[2] = tau;
        }
        return this;
    }

    /** Retarget with a default half-second time constant. */
    public MeshAnimationState target(String name, float value) {
        return target(name, value, 0.5f);
    }

    /** Snap a parameter with no easing. */
    public void set(String name, float value) {
        float[] p = params.get(name);
        if (p == null) {
            params.put(name, new float[]{value, value, 0f});
        } else {
            p[0] = value;
            p[1] = value;
            p[2] = 0f;
        }
    }

    /**
     * Fire a transient: rise instantly to {@code value}, then fall exponentially (tau
     * seconds) toward 0. The current value only ratchets up, so rapid re-fires never lower
     * a still-decaying impulse.
     */
    public void impulse(String name, float value, float tau) {
        float[] p = params.get(name);
        if (p == null) {
            // A new impulse starts at value and targets 0, so it decays unless retargeted.
            params.put(name, new float[]{value, 0f, tau});
        } else {
            p[0] = Math.max(p[0], value);
            p[1] = 0f;
            p[2] = tau;
        }
    }

    /**
     * Stores {@code value} under {@code key} and returns the previously stored value, or
     * {@code fallback} on first use.
     */
    public int remember(String key, int value, int fallback) {
        // Each call overwrites the stored value, so the return is always the value from the
        // previous call.
        Integer previous = memo.put(key, value);
        return previous == null ? fallback : previous;
    }

    public float param(String name) {
        float[] p = params.get(name);
        return p == null ? 0f : p[0];
    }

    /** Seconds passed to the most recent {@link #advance}. */
    public float now() {
        return now;
    }

    /** Ease params, run the deriver, then advance every animated node's phase. */
    public void advance(List<MeshNode> roots, float seconds) {
        // Backwards time, for example after the clock wraps, gives dt of 0 rather than a negative
        // step.
        float dt = Float.isNaN(last) ? 0f : seconds - last;
        if (dt < 0f) {
            dt = 0f;
        }
        if (dt > MAX_STEP) {
            dt = MAX_STEP;
        }
        last = seconds;
        this.now = seconds;
        for (float[] p : params.values()) {
            if (p[2] <= 0f) {
                p[0] = p[1];
            } else {
                // Exponential ease: with dt 0.05 and tau 0.5 the value covers about 9.5% of the
                // remaining gap.
                p[0] += (p[1] - p[0]) * (1f - (float) Math.exp(-dt / p[2]));
            }
        }
        if (deriver != null) {
            deriver.accept(this);
        }
        if (roots != null) {
            for (MeshNode root : roots) {
                evaluate(root, seconds, dt);
            }
        }
    }

    /** Y spin angle in degrees for the last evaluated node with this name; 0 if none. */
    public float spinYDegrees(String nodeName, float spinY) {
        NodeFrame f = byName.get(nodeName);
        return f == null ? 0f : (float) (spinY * f.phase % 360.0);
    }

    /** Per-node evaluated values; null when the node has not been evaluated. */
    NodeFrame frame(MeshNode node) {
        return frames.get(node);
    }

    private void evaluate(MeshNode node, float seconds, float dt) {
        MeshNodeAnimation a = node.animation();
        if (a != MeshNodeAnimation.NONE) {
            // Frames are keyed by node identity; the salt mixes identity hash and seed, so noise
            // differs per node and per state.
            NodeFrame f = frames.computeIfAbsent(node, n -> new NodeFrame(System.identityHashCode(n) ^ seed));
            // Nodes sharing a name overwrite each other here; the last evaluated wins for
            // spinYDegrees.
            byName.put(node.name(), f);
            // Negative rates are clamped to 0, so phase never runs backwards.
            f.phase += Math.max(0f, MeshNodeAnimation.product(a.rate(), this)) * dt;
            double t = f.phase;
            float jitter = 0f;
            for (MeshNodeAnimation.Effect e : a.jitter()) {
                jitter += clamp01(param(e.param())) * e.value();
            }
            float bob = a.bobPeriod() > 0f
                    ? a.bobAmplitude() * (float) Math.sin(2.0 * Math.PI * t / a.bobPeriod()) : 0f;
            // Jitter/bob offset first, then the node's own transform, then the spins.
            Matrix4f m = f.matrix.identity();
            if (jitter > 0f) {
                // Jitter changes in 24 discrete steps per second instead of every frame.
                long step = (long) Math.floor(seconds * 24f);
                m.translate(jitter * noise(step, f.salt), bob + jitter * noise(step, f.salt + 1),
                        jitter * noise(step, f.salt + 2));
            } else if (bob != 0f) {
                m.translate(0f, bob, 0f);
            }
            m.mul(MeshNodeTransformCache.matrix(node));
            if (a.spinX() != 0f) {
                m.rotateX((float) Math.toRadians((a.spinX() * t) % 360.0));
            }
            if (a.spinY() != 0f) {
                m.rotateY((float) Math.toRadians((a.spinY() * t) % 360.0));
            }
            if (a.spinZ() != 0f) {
                m.rotateZ((float) Math.toRadians((a.spinZ() * t) % 360.0));
            }
            float glow = MeshNodeAnimation.product(a.glow(), this);
            if (a.pulsePeriod() > 0f && a.pulseMin() < 1f) {
                glow *= a.pulseMin() + (1f - a.pulseMin()) * (float) (0.5 + 0.5 * Math.sin(2.0 * Math.PI * t / a.pulsePeriod()));
            }
            float off = 0f;
            for (MeshNodeAnimation.Effect e : a.strobe()) {
                float w = clamp01(param(e.param()));
                // With weight above 0, the glow is cut for the second half of each period of
                // e.value() seconds.
                if (w > 0f && (seconds / e.value()) % 1f >= 0.5f) {
                    off = Math.max(off, w);
                }
            }
            glow *= 1f - off;
            float drop = 0f;
            for (MeshNodeAnimation.Effect e : a.flicker()) {
                drop = Math.max(drop, clamp01(param(e.param())) * e.value());
            }
            if (drop > 0f) {
                // Flicker is re-rolled 15 times per second.
                long step = (long) Math.floor(seconds * 15f);
                float n = 0.5f + 0.5f * noise(step, f.salt + 3);
                // Blackout chance grows with drop: at drop 1, noise below 0.6 means about 60% of
                // steps.
                if (n < drop * 0.6f) {
                    glow *= 0.12f; // near-blackout flicker frame
                } else {
                    glow *= 1f - 0.25f * drop * (0.5f + 0.5f * noise(step, f.salt + 4));
                }
            }
            f.glow = clamp01(glow);
            f.fade = clamp01(MeshNodeAnimation.product(a.fade(), this));
        }
        for (MeshNode child : node.children()) {
            evaluate(child, seconds, dt);
        }
    }

    /** Deterministic hash noise in [-1,1]; same step+salt always yields the same value. */
    private static float noise(long step, int salt) {
        long h = step * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // Top 24 bits scaled to [0,1), then mapped to [-1,1).
        return ((h >>> 40) / (float) (1 << 24)) * 2f - 1f;
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(1f, value);
    }

    /** Mutable per-node evaluation output, reused across frames. */
    static final class NodeFrame {
        /**
         * Reused each frame through identity(), so no matrix is allocated per evaluation.
         */
        final org.joml.Matrix4f matrix = new org.joml.Matrix4f();
        final int salt;
        double phase;
        float glow = 1f;
        float fade = 1f;

        NodeFrame(int salt) {
            this.salt = salt;
        }
    }
}
