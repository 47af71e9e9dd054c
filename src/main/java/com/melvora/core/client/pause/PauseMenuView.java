/*
 * Turns the catalog JSON into an immutable pause-menu view, and answers id and category lookups on
 * the result. Every read goes through the small helpers at the bottom (object, array, string,
 * text, bool). When a field is missing or has the wrong JSON type, they give null, an empty array
 * or the caller's fallback instead of failing. parse reads each section into mutable collections,
 * skips invalid items, stops adding at the count caps, and then stores immutable copies. The
 * lookup methods scan these copied lists in catalog order.
 */
package com.melvora.core.client.pause;

import com.melvora.core.api.hud.ResourceCompassModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * View imutável do menu de pausa, montada a partir do JSON do catálogo.
 */
public record PauseMenuView(
  String brandTitle,
  Status status,                     // quais indicadores da faixa de status aparecem
  Entry primary,                     // entrada principal, nulo = sem primary
  List<String> profileLines,         // no máximo 4 linhas de perfil
  String walletInstance,
  List<ResourceCompassModel.Resource> walletResources, // recursos da carteira, no máximo 3
  Combat combat,                     // guarda de combate: bloqueio de comandos com allowlist
  List<News> news,                   // até 40
  List<Category> categories,         // até 12
  List<Entry> entries,               // até 160 no total
  Set<String> systemHide,            // ids de sistema ocultados pelo catálogo
  boolean disconnectConfirmation,    // padrão true; false = desconecta direto
  Map<String, Map<String, String>> translations,
  int combatSeconds                  // limitado a 0..3600
) {
  // limites contra payload exagerado
  static final int MAX_TEXT = 1024;
  /**
   * Count caps that parse enforces. Once a cap is reached, later items are silently skipped, not
   * rejected; MAX_LINES applies to profile lines.
   */
  static final int MAX_ENTRIES = 160;
  static final int MAX_CATEGORIES = 12;
  static final int MAX_NEWS = 40;
  static final int MAX_LINES = 4;

  /** Uma ação declarativa do catálogo. */
  public record Action(String type,
                       String value,
                       String label,
                       boolean close,
                       String confirmation) { }

  /** Quais indicadores da faixa de status ficam visíveis. */
  public record Status(boolean online, boolean ping, boolean clock, boolean session) {
    /**
     * Used when the status object is absent; when it is present, each flag missing from it still
     * defaults to true.
     */
    static final Status ALL = new Status(true, true, true, true);
  }

  /** Uma entrada do painel. */
  public record Entry(String id,
                      String category,     // "" = sem categoria
                      boolean featured,
                      boolean toggle,
                      boolean state,
                      String title,
                      String subtitle,
                      String description,
                      String icon,
                      String badge,
                      String badgeColor,
                      int accent,          // ARGB validado, 0 = sem cor
                      boolean enabled,
                      String disabledReason,
                      Action action) {
  }

  public record Category(String id, String title, String description, String icon, int accent) { }

  public record News(String id, String tag, String title, String body, Action action) {
    /**
     * Gives a news item the Entry shape: enabled, no category, accent 0, body as description, with
     * the tag dropped.
     */
    Entry asEntry() { return new Entry(id, "", false, false, false, title, "", body, "", "", "", 0, true, "", action); }
  }

  /** Guarda de combate: bloqueio de comandos com allowlist. */
  public record Combat(boolean lockCommands,
                       Set<String> allowed) {
    /**
     * Used when the combat object is absent: commands stay unlocked and the allowlist is empty.
     */
    static final Combat NONE = new Combat(false, Set.of());
  }

  /** A view vazia, com os valores padrão. */
  public static final PauseMenuView EMPTY = new PauseMenuView("DMZ CHAMPIONS",
    Status.ALL, null, List.of(), null, List.of(), Combat.NONE, List.of(), List.of(), List.of(), Set.of(), true, Map.of(), 0);

  /** Entradas de uma categoria, na ordem do catálogo. */
  public List<Entry> entriesOf(String categoryId) {
    List<Entry> out = new ArrayList<>();
    // Passing "" returns the uncategorized entries, because parsed entries fall back to an empty
    // category.
    for (Entry entry : entries) if (entry.category().equals(categoryId)) out.add(entry);
    return out;
  }

  /** A entrada pelo id, ou nulo. */
  public Entry entry(String id) {
    // Ids are not deduplicated in parse, so the first entry with a given id wins.
    for (Entry entry : entries) if (entry.id().equals(id)) return entry;
    return null;
  }

  /** A notícia pelo id, ou nulo. */
  public News newsItem(String id) {
    for (News item : news) if (item.id().equals(id)) return item;
    return null;
  }

  /** Parse defensivo do JSON do catálogo: campos inválidos são ignorados ou caem no padrão. */
  public static PauseMenuView parse(String json) {
    // The root is not read defensively: a null or empty document, or a root that is not an object,
    // makes getAsJsonObject throw, and malformed JSON throws from the parser.
    JsonObject root = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
    JsonObject brand = object(root, "brand");
    JsonObject status = object(root, "status");
    JsonObject profile = object(root, "profile");
    JsonObject wallet = object(root, "wallet");
    JsonObject combat = object(root, "combat");
    // The "system" section holds both the hide list and disconnectConfirmation.
    JsonObject alerts = object(root, "system");
    Status statusValue = status == null ? Status.ALL
      : new Status(bool(status, "online", true), bool(status, "ping", true),
                   bool(status, "clock", true), bool(status, "session", true));

    List<String> lines = new ArrayList<>();
    for (JsonElement line : array(profile, "lines")) {
      String raw = string(line);
      // Non-string lines are skipped without using up one of the four slots, and each kept line is
      // cut to MAX_TEXT.
      if (raw != null && lines.size() < MAX_LINES) lines.add(bound(raw));
    }
    Set<String> allowed = new LinkedHashSet<>();
    for (JsonElement command : array(combat, "allowed")) {
      String raw = string(command);
      // Normalizes allowlist commands: trim, remove one leading slash, lowercase. For example, "
      // /Spawn " becomes "spawn", and duplicates collapse in the set.
      if (raw != null) allowed.add(raw.trim().replaceFirst("^/", "").toLowerCase(Locale.ROOT));
    }
    Combat combatValue = combat == null ? Combat.NONE
      : new Combat(bool(combat, "lockCommands", false), Set.copyOf(allowed));

    List<News> news = new ArrayList<>();
    for (JsonElement item : array(root, "news")) {
      // Items that are not objects are ignored; once 40 news items are kept, the rest are not
      // read.
      if (item instanceof JsonObject entry && news.size() < MAX_NEWS) {
        String id = text(entry, "id", "");
        if (id.isEmpty()) continue;
        news.add(new News(id, text(entry, "tag", ""), text(entry, "title", ""),
          text(entry, "body", ""), action(object(entry, "action"))));
      }
    }

    List<Category> categories = new ArrayList<>();
    for (JsonElement item : array(root, "categories")) {
      if (item instanceof JsonObject entry && categories.size() < MAX_CATEGORIES) {
        String id = text(entry, "id", "");
        if (id.isEmpty()) continue;
        // The title falls back to the id, the icon to "glyph:menu", and the accent to 0 unless it
        // is "#RRGGBB".
        categories.add(new Category(id, text(entry, "title", id), text(entry, "description", ""),
          text(entry, "icon", "glyph:menu"), color(text(entry, "accent", ""))));
      }
    }

    List<Entry> entries = new ArrayList<>();
    for (JsonElement item : array(root, "entries")) {
      if (item instanceof JsonObject entry && entries.size() < MAX_ENTRIES) {
        // Entradas sem id são descartadas.
        Entry parsed = entry(entry, "");
        if (!parsed.id().isEmpty()) entries.add(parsed);
      }
    }

    // The primary entry is not counted against MAX_ENTRIES, and it gets the id "primary" when none
    // is given.
    JsonObject primary = object(root, "primary");
    Set<String> hide = new LinkedHashSet<>();
    for (JsonElement id : array(alerts, "hide")) {
      String raw = string(id);
      // Hide ids are stored as given, unlike allowlist commands, which are trimmed and lowercased.
      if (raw != null) hide.add(raw);
    }
    Map<String, Map<String, String>> translations = new HashMap<>();
    JsonObject translationsJson = object(root, "translations");
    if (translationsJson != null) {
      // Outer language keys are kept as given and inner keys are lowercased, so two keys that
      // differ only in case end up in one slot. A key whose value is not an object is skipped, and
      // non-string values inside a table are skipped too.
      for (Map.Entry<String, JsonElement> key : translationsJson.entrySet()) {
        if (!(key.getValue() instanceof JsonObject values)) continue;
        Map<String, String> table = new HashMap<>();
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
          String raw = string(value.getValue());
          if (raw != null) table.put(value.getKey().toLowerCase(Locale.ROOT), bound(raw));
        }
        translations.put(key.getKey(), Map.copyOf(table));
      }
    }
    // Any value other than a JSON number becomes 0; the result is clamped later to 0..3600, so
    // 99999 becomes 3600 and -5 becomes 0.
    long combatSeconds = root.get("combatSeconds") instanceof JsonPrimitive number && number.isNumber()
      ? number.getAsLong() : 0L;
    List<ResourceCompassModel.Resource> walletResources = new ArrayList<>();
    for (JsonElement resource : array(wallet, "resources")) {
      // At most three resources are kept. An item is skipped if it is not an object or if its
      // value is missing or not a string, and an invalid accent becomes 0xFF88D5BC.
      if (!(resource instanceof JsonObject item) || walletResources.size() >= 3) continue;
      String value = text(item, "value", null);
      if (value == null) continue; // recurso sem valor é ignorado
      int accent = color(text(item, "accent", ""));
      walletResources.add(new ResourceCompassModel.Resource(
        text(item, "id", ""), "", value, text(item, "icon", ""),
        -1, accent == 0 ? 0xFF88D5BC : accent));
    }
    // Null when the wallet section is absent or its instance field is missing or is not a string.
    String walletInstance = wallet == null ? null : text(wallet, "instance", null);
    // disconnectConfirmation stays true both when the system section is missing and when its field
    // is missing. Set.copyOf does not keep the insertion order of the hide set.
    return new PauseMenuView(
      text(brand, "title", "DMZ CHAMPIONS"), statusValue,
      primary == null ? null : entry(primary, "primary"), List.copyOf(lines),
      walletInstance, List.copyOf(walletResources), combatValue,
      List.copyOf(news), List.copyOf(categories), List.copyOf(entries), Set.copyOf(hide),
      alerts == null || bool(alerts, "disconnectConfirmation", true),
      Map.copyOf(translations), (int) Math.max(0L, Math.min(3600L, combatSeconds)));
  }

  /**
   * Defaults: featured, toggle and state are false, enabled is true, strings are "", and the
   * accent is 0.
   */
  private static Entry entry(JsonObject j, String defaultId) {
    return new Entry(
      text(j, "id", defaultId), text(j, "category", ""),
      bool(j, "featured", false), bool(j, "toggle", false), bool(j, "state", false),
      text(j, "title", ""), text(j, "subtitle", ""), text(j, "description", ""),
      text(j, "icon", ""), text(j, "badge", ""), text(j, "badgeColor", ""), color(text(j, "accent", "")),
      bool(j, "enabled", true), text(j, "disabledReason", ""),
      action(object(j, "action")));
  }

  private static Action action(JsonObject action) {
    if (action == null) return null;
    // Only the type is lowercased; value and label are kept as given. close defaults to true.
    String type = text(action, "type", "").toLowerCase(Locale.ROOT);
    if (type.isEmpty()) return null;   // ação sem tipo é ignorada
    // A blank confirmation is stored as null.
    String confirmation = text(action, "confirmation", "");
    return new Action(type, text(action, "value", ""), text(action, "label", ""),
      bool(action, "close", true), confirmation.isBlank() ? null : confirmation);
  }

  /** {@code #RRGGBB} → ARGB opaco; qualquer outra coisa → 0. */
  static int color(String raw) {
    // "#1A2B3C" becomes 0xFF1A2B3C; "#FFF", "1A2B3C" and "#1A2B3C4D" become 0. Because the result
    // always carries alpha 0xFF, "#000000" is still distinct from 0, which means no color.
    return raw == null || !raw.matches("#[0-9a-fA-F]{6}") ? 0 : 0xFF000000 | Integer.parseInt(raw.substring(1), 16);
  }

  private static String bound(String value) {
    // Truncates to the first MAX_TEXT UTF-16 chars.
    return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT);
  }

  private static JsonObject object(JsonObject parent, String key) {
    // Returns null when the parent is null or the value is not an object, so calls can chain
    // without checks.
    return parent != null && parent.get(key) instanceof JsonObject object ? object : null;
  }

  private static JsonArray array(JsonObject parent, String key) {
    // A fresh empty array lets the for-each loops in parse run zero times when a section or field
    // is absent.
    return parent != null && parent.get(key) instanceof JsonArray array ? array : new JsonArray();
  }

  private static String string(JsonElement element) {
    // Numbers and booleans are not turned into strings; they give null.
    return element instanceof JsonPrimitive primitive && primitive.isString() ? primitive.getAsString() : null;
  }

  /** String do campo limitada a {@link #MAX_TEXT}, ou o fallback se ausente ou não for string. */
  private static String text(JsonObject parent, String key, String fallback) {
    // Only a value read from the JSON is truncated; the fallback is returned exactly as passed,
    // including null.
    String raw = parent == null ? null : string(parent.get(key));
    return raw == null ? fallback : bound(raw);
  }

  private static boolean bool(JsonObject parent, String key, boolean fallback) {
    // Only a real JSON boolean counts; the string "true" falls back.
    return parent != null && parent.get(key) instanceof JsonPrimitive primitive && primitive.isBoolean()
      ? primitive.getAsBoolean() : fallback;
  }
}
