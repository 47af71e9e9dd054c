/*
 * Turns a key-wish grant into a list of pool entries after validating the wish. The random seed
 * comes from the grant id, so the same grant always yields the same list.
 */
package com.melvora.core.server.dragon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;

public final class DragonRewardRoll {
  private DragonRewardRoll() {}

  /**
   * Rolls the keys of a key wish, seeded from the grant id; any other wish or an invalid or
   * duplicate pool is rejected.
   */
  public static List<String> keys(DragonCycle.Grant grant) {
    var wish = grant.wish();
    if (!wish.category().equals("personal")
        || !wish.effect().equals("script")
        || !Set.of("dragon_weapon_keys", "dragon_rift_keys").contains(wish.param("script", "")))
      throw new IllegalArgumentException("invalid_key_wish");
    // count defaults to 10. A non-numeric value throws NumberFormatException from parseInt rather
    // than invalid_key_pool.
    int count = Integer.parseInt(wish.param("count", "10"));
    // The limit of -1 keeps trailing empty entries, so "a,b," gives three entries, and the empty
    // one then fails the pattern check.
    String[] pool = wish.param("pool", "").split(",", -1);
    if (count < 1 || count > 64 || pool.length < 1 || pool.length > 32) {
      throw new IllegalArgumentException("invalid_key_pool");
    }
    HashSet<String> unique = new HashSet<>();
    for (String item : pool)
      if (!item.matches("[a-zA-Z0-9_-]{1,64}") || !unique.add(item))
        throw new IllegalArgumentException("invalid_key_pool");
    // The seed XORs the high half of the UUID with the low half rotated left by 17.
    var rng =
        new SplittableRandom(
            grant.id().getMostSignificantBits() ^ Long.rotateLeft(grant.id().getLeastSignificantBits(), 17));
    var result = new ArrayList<String>();
    // Entries are drawn with replacement, so a key can appear more than once.
    for (int i = 0; i < count; i++) result.add(pool[rng.nextInt(pool.length)]);
    return List.copyOf(result);
  }
}
