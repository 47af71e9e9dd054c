package com.melvora.core.server.dragon;

/** Picks the release position, with world lookups kept behind {@link Terrain}. */
final class DragonReleasePosition {
  /**
   * Holder prefix that marks a release still waiting, followed by the altitude.
   */
  private static final String PENDING = "release:";

  interface Terrain {
    int minY();

    int maxY();

    boolean available(DragonCycle.Position position);

    /** Surface height of the column; a value at or below {@code minY()} means none. */
    int surfaceY(DragonCycle.Position position);

    boolean clear(DragonCycle.Position position);

    boolean safeFloor(DragonCycle.Position position);
  }

  private DragonReleasePosition() {}

  /** Exposure (moving unreachable balls to reachable ground) is on unless the property is "false". */
  static boolean exposed() {
    return !"false".equalsIgnoreCase(
        System.getProperty("championscore.dragon.exposed", "true").trim());
  }

  static boolean pending(String holder) {
    return holder.startsWith(PENDING);
  }

  static String pendingHolder(double altitude) {
    return PENDING + altitude;
  }

  static double pendingAltitude(String holder) {
    try {
      return Double.parseDouble(holder.substring(PENDING.length()));
    } catch (RuntimeException invalid) {
      // An unreadable altitude becomes negative infinity, which highestY maps to no valid height.
      return Double.NEGATIVE_INFINITY;
    }
  }

  /**
   * Two blocks below the floored exit altitude and two below the build limit; for 70.9 and 320 it
   * returns 68. Infinity uses only the build limit.
   */
  static int highestY(double exitAltitude, int maxBuildY) {
    if (Double.isNaN(exitAltitude) || exitAltitude == Double.NEGATIVE_INFINITY)
      return Integer.MIN_VALUE;
    double limit =
        Double.isFinite(exitAltitude) ? Math.floor(exitAltitude) - 2.0 : Integer.MAX_VALUE;
    return (int)
        Math.min((long) maxBuildY - 2L, Math.max((long) Integer.MIN_VALUE, limit));
  }

  static DragonCycle.Position find(
      DragonCycle.Position origin, double exitAltitude, Terrain terrain) {
    if (!terrain.available(origin)) return null;
    int low = terrain.minY() + 1;
    int high = highestY(exitAltitude, terrain.maxY());
    if (high < low) return null;
    if (origin.y() >= low
        && origin.y() <= high
        && terrain.clear(origin)
        && terrain.safeFloor(origin)) return origin;

    // The search starts no higher than the origin, the height cap or a real surface.
    int surface = terrain.surfaceY(origin);
    int top = Math.min(origin.y(), high);
    if (surface > terrain.minY()) top = Math.min(top, surface);
    DragonCycle.Position air = null;
    for (int y = top; y >= low; y--) {
      var at = new DragonCycle.Position(origin.dimension(), origin.x(), y, origin.z());
      if (!terrain.clear(at)) continue;
      // Prefer a clear spot with a safe floor; otherwise fall back to the highest clear one.
      if (terrain.safeFloor(at)) return at;
      if (air == null) air = at;
    }
    return air;
  }
}
