// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

/** A decoded image (decoded with ImageIO; only its size is kept). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private boolean closed;

    /**
     * Keeps just the size; the game's NativeImage holds the decoded pixels in native memory.
     */
    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read(InputStream) */
    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Could not load image: not a supported image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    /** read(ByteBuffer) */
    public static NativeImage m_85062_(ByteBuffer buffer) throws IOException {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return m_85058_(new ByteArrayInputStream(bytes));
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    @Override
    public void close() {
        // Only sets a flag; the game's close frees that native pixel memory.
        closed = true;
    }
}
