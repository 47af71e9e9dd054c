/*
 * Decodes an embedded image into a NativeImage after checking its encoded size and header
 * dimensions against MeshImageLimits, and rejects any decoded result whose size differs from the
 * header.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/** Native image decoding after independent header and dimension admission are both complete. */
final class MeshImageDecoder {
  private MeshImageDecoder() {}

  static NativeImage decode(byte[] encoded) throws IOException {
    if (!MeshImageLimits.encodedSizeAllowed(encoded)) {
      throw new IOException(encoded == null || encoded.length == 0
          ? "Embedded image is empty" : "Embedded image exceeds the encoded size limit");
    }
    MeshImageLimits.Dimensions dimensions = MeshImageLimits.dimensions(encoded);
    if (!MeshImageLimits.allowed(dimensions)) {
      throw new IOException("Embedded image dimensions are outside the supported limits");
    }
    ByteBuffer nativeBytes = null;
    NativeImage image = null;
    // The bytes are copied into native memory that finally always frees. image is set to null
    // before returning, so the catch closes only an image that failed the size check.
    try {
      // The encoded size has already been admitted by MeshImageLimits before allocation.
      nativeBytes = MemoryUtil.memAlloc(encoded.length);
      nativeBytes.put(encoded).flip();
      image = NativeImage.m_85062_(nativeBytes);
      if (image == null) throw new IOException("Native image decoder returned no image");
      if (image.m_84982_() != dimensions.width() || image.m_85084_() != dimensions.height()) {
        throw new IOException("Decoded image dimensions differ from header");
      }
      NativeImage result = image;
      image = null;
      return result;
    } catch (IOException | RuntimeException | Error exception) {
      if (image != null) image.close();
      throw exception;
    } finally {
      if (nativeBytes != null) MemoryUtil.memFree(nativeBytes);
    }
  }
}
