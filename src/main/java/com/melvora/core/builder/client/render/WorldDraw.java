/*
 * Draws camera-relative world primitives by breaking boxes, faces, rings and circles into calls to
 * line and quad. Those two fetch vertex buffers from the shared buffer source and write each
 * position, minus the camera position, through the current pose matrix. Most shapes are drawn
 * twice: once with the normal render type and once with the x-ray type at a lower alpha. Labels
 * are only queued in WorldLabels here, for a later screen-space pass. The pose is read on every
 * call, so a change to it between calls affects only the primitives drawn afterwards.
 */
package com.melvora.core.builder.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Helpers for drawing simple world-space primitives — outlined boxes, faces,
 * rings and labels — as line segments and filled quads relative to the camera.
 */
public final class WorldDraw {
  public final PoseStack pose;
  public final MultiBufferSource.BufferSource buffers;
  /**
   * Subtracted from every vertex, so callers pass absolute world coordinates.
   */
  public final Vec3 camera;

  public WorldDraw(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera) {
    this.pose = pose;
    this.buffers = buffers;
    this.camera = camera;
  }

  /**
   * Each unpacks one channel of a packed ARGB int into 0..1; for 0x80FF0000, a gives 128/255 ≈
   * 0.50, r gives 1.0, and g and b give 0.
   */
  private static float r(int c) { return ((c >> 16) & 0xFF) / 255f; }
  private static float g(int c) { return ((c >> 8) & 0xFF) / 255f; }
  private static float b(int c) { return (c & 0xFF) / 255f; }
  private static float a(int c) { return ((c >>> 24) & 0xFF) / 255f; }

  public void line(double x1, double y1, double z1, double x2, double y2, double z2, int color, boolean xray) {
    VertexConsumer vc = buffers.m_6299_(xray ? BuilderRenderTypes.LINES_XRAY : BuilderRenderTypes.LINES);
    Matrix4f matrix = pose.m_85850_().m_252922_();
    Matrix3f normals = pose.m_85850_().m_252943_();
    float dx = (float) (x2 - x1);
    float dy = (float) (y2 - y1);
    float dz = (float) (z2 - z1);
    float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Normalizing a zero-length segment would divide by zero, so such segments are dropped rather
    // than given NaN normals; otherwise the unit direction becomes the normal of both endpoints.
    if (len < 1.0E-6f) {
      return;
    }
    dx /= len;
    dy /= len;
    dz /= len;
    vc.m_252986_(matrix, (float) (x1 - camera.f_82479_), (float) (y1 - camera.f_82480_), (float) (z1 - camera.f_82481_))
        .m_85950_(r(color), g(color), b(color), a(color))
        .m_252939_(normals, dx, dy, dz).m_5752_();
    vc.m_252986_(matrix, (float) (x2 - camera.f_82479_), (float) (y2 - camera.f_82480_), (float) (z2 - camera.f_82481_))
        .m_85950_(r(color), g(color), b(color), a(color))
        .m_252939_(normals, dx, dy, dz).m_5752_();
  }

  /**
   * Emits the twelve edges: four along x, then four along y, then four along z.
   */
  public void boxLines(AABB box, int color, boolean xray) {
    double x1 = box.f_82288_;
    double y1 = box.f_82289_;
    double z1 = box.f_82290_;
    double x2 = box.f_82291_;
    double y2 = box.f_82292_;
    double z2 = box.f_82293_;
    line(x1, y1, z1, x2, y1, z1, color, xray);
    line(x1, y1, z2, x2, y1, z2, color, xray);
    line(x1, y2, z1, x2, y2, z1, color, xray);
    line(x1, y2, z2, x2, y2, z2, color, xray);
    line(x1, y1, z1, x1, y2, z1, color, xray);
    line(x2, y1, z1, x2, y2, z1, color, xray);
    line(x1, y1, z2, x1, y2, z2, color, xray);
    line(x2, y1, z2, x2, y2, z2, color, xray);
    line(x1, y1, z1, x1, y1, z2, color, xray);
    line(x2, y1, z1, x2, y1, z2, color, xray);
    line(x1, y2, z1, x1, y2, z2, color, xray);
    line(x2, y2, z1, x2, y2, z2, color, xray);
  }

  /** Cage plus faint x-ray shell. */
  public void box(AABB box, int color) {
    boxLines(box, color, false);
    // The x-ray pass keeps the RGB and replaces the alpha with 0x50 (80/255 ≈ 0.31), so 0xFFEBC568
    // becomes 0x50EBC568.
    boxLines(box, (color & 0x00FFFFFF) | 0x50000000, true);
  }

  /**
   * Emits the four corners in the given order with no normal; callers choose that order, and xray
   * picks the face render type.
   */
  public void quad(double x1, double y1, double z1, double x2, double y2, double z2,
      double x3, double y3, double z3, double x4, double y4, double z4, int color, boolean xray) {
    VertexConsumer vc = buffers.m_6299_(xray ? BuilderRenderTypes.FACES_XRAY : BuilderRenderTypes.FACES);
    Matrix4f matrix = pose.m_85850_().m_252922_();
    vertex(vc, matrix, x1, y1, z1, color);
    vertex(vc, matrix, x2, y2, z2, color);
    vertex(vc, matrix, x3, y3, z3, color);
    vertex(vc, matrix, x4, y4, z4, color);
  }

  private void vertex(VertexConsumer vc, Matrix4f matrix, double x, double y, double z, int color) {
    vc.m_252986_(matrix, (float) (x - camera.f_82479_), (float) (y - camera.f_82480_), (float) (z - camera.f_82481_))
        .m_85950_(r(color), g(color), b(color), a(color))
        .m_5752_();
  }

  /**
   * Faces go in a fixed order: minimum y, maximum y, minimum z, maximum z, minimum x, maximum x,
   * which matches the corner orders boxFace uses for indices 0 to 5.
   */
  public void boxFaces(AABB box, int color, boolean xray) {
    double x1 = box.f_82288_;
    double y1 = box.f_82289_;
    double z1 = box.f_82290_;
    double x2 = box.f_82291_;
    double y2 = box.f_82292_;
    double z2 = box.f_82293_;
    quad(x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, color, xray);
    quad(x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1, color, xray);
    quad(x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1, color, xray);
    quad(x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, color, xray);
    quad(x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, color, xray);
    quad(x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2, color, xray);
  }

  public void boxFace(AABB box, int face, int color, boolean xray) {
    double x1 = box.f_82288_;
    double y1 = box.f_82289_;
    double z1 = box.f_82290_;
    double x2 = box.f_82291_;
    double y2 = box.f_82292_;
    double z2 = box.f_82293_;
    // Indices 0 to 4 pick a face; any other value, including negatives or values above 5, falls to
    // the default and draws the maximum-x face.
    switch (face) {
      case 0 -> quad(x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, color, xray);
      case 1 -> quad(x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1, color, xray);
      case 2 -> quad(x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1, color, xray);
      case 3 -> quad(x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, color, xray);
      case 4 -> quad(x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, color, xray);
      default -> quad(x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2, color, xray);
    }
  }

  /** Three wire rings in the XZ, XY and YZ planes around the center. */
  public void sphere(double cx, double cy, double cz, double radius, int color) {
    final int segments = 32;
    // Ring 0 puts cosine on x and sine on z, ring 1 cosine on x and sine on y, ring 2 cosine on y
    // and sine on z.
    for (int ring = 0; ring < 3; ring++) {
      double previousX = 0.0;
      double previousY = 0.0;
      double previousZ = 0.0;
      // Visits 33 points to draw 32 segments; the last point returns to angle 2π and closes the
      // ring, and the first only seeds the previous coordinates.
      for (int i = 0; i <= segments; i++) {
        double angle = Math.PI * 2.0 * i / segments;
        double dx = Math.cos(angle) * radius;
        double dz = Math.sin(angle) * radius;
        double x = cx + (ring == 0 ? dx : ring == 1 ? dx : 0.0);
        double y = cy + (ring == 0 ? 0.0 : ring == 1 ? dz : dx);
        double z = cz + (ring == 0 ? dz : ring == 1 ? 0.0 : dz);
        if (i > 0) {
          line(previousX, previousY, previousZ, x, y, z, color, false);
          // Each segment is repeated as x-ray with alpha 0x40 (64/255 ≈ 0.25).
          line(previousX, previousY, previousZ, x, y, z,
              (color & 0x00FFFFFF) | 0x40000000, true);
        }
        previousX = x;
        previousY = y;
        previousZ = z;
      }
    }
  }

  /** A horizontal XZ circle at {@code cy}. */
  public void circle(double cx, double cy, double cz, double radius, int color) {
    // Follows the same scheme as sphere, with one ring at height cy: 41 points give 40 segments.
    final int segments = 40;
    double px = 0.0;
    double pz = 0.0;
    for (int i = 0; i <= segments; i++) {
      double angle = Math.PI * 2.0 * i / segments;
      double x = cx + Math.cos(angle) * radius;
      double z = cz + Math.sin(angle) * radius;
      if (i > 0) {
        line(px, cy, pz, x, cy, z, color, false);
        line(px, cy, pz, x, cy, z, (color & 0x00FFFFFF) | 0x40000000, true);
      }
      px = x;
      pz = z;
    }
  }

  /** Schedules a screen-projected label, drawn by {@link WorldLabels#draw}. */
  public void label(Component text, double x, double y, double z, int color) {
    // The shared list keeps at most 64 labels until begin clears it.
    WorldLabels.add(text, new Vec3(x, y, z), color);
  }

  public void flush() {
    buffers.m_109911_();
  }
}
