package com.melvora.core.client.mesh;

/** Count and size limits for mesh preparation, decoding and GPU residency. */
public final class MeshResourceBudget {
    public static final int MAX_MODELS_PER_GENERATION = 64;

    public static final int MAX_PENDING_GPU_MODELS = 8;

    public static final long MAX_CPU_PREPARATION_BYTES = 512L * 1024L * 1024L;

    public static final long MAX_PENDING_DECODED_BYTES = 128L * 1024L * 1024L;

    /**
     * Kept for existing callers only.
     */
    @Deprecated
    public static final long MAX_PENDING_DECODED_PIXELS = 32L * 1024L * 1024L;

    public static final long MAX_RESIDENT_GPU_BYTES = 256L * 1024L * 1024L;

    private MeshResourceBudget() { }

    /** Whether current + additional stays within limit, without overflowing. */
    public static boolean within(long current, long additional, long limit) {
        // Written as additional <= limit - current so the sum cannot overflow; negative inputs
        // always fail.
        return current >= 0L && additional >= 0L && current <= limit
                && additional <= limit - current;
    }
}
