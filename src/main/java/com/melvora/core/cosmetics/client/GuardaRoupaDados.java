package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Dados estáticos do guarda-roupa: a raridade, a origem de desbloqueio, a ordem, o evento e o selo
 * de cada item.
 *
 * <p>A tabela vem do {@code vitrine.json} empacotado no cliente. Os assets do item vencem a tabela;
 * o que nenhum dos dois diz cai na política do item.</p>
 */
public final class GuardaRoupaDados {

    private GuardaRoupaDados() {
    }

    /** As 7 raridades, da menor para a maior. */
    public static final int COMUM = 0;
    public static final int INCOMUM = 1;
    public static final int RARO = 2;
    public static final int EPICO = 3;
    public static final int LENDARIO = 4;
    public static final int MITICO = 5;
    public static final int EXOTICO = 6;

    /** Ordem de item sem ordem conhecida. */
    public static final int ORDEM_DESCONHECIDA = 1_000;

    /** Comandos que o clique na origem pode disparar; qualquer outro vira vazio. */
    public static final Set<String> COMANDOS_SEGUROS = Set.of("passe", "passeevento", "lumenshop");

    /** Linha da tabela por item; campo ausente vem como -1, vazio ou nulo. */
    public record Linha(
            int raridade,
            String origem,
            List<String> args,
            String comando,
            int ordem,
            Boolean evento,
            String selo
    ) {
        /** Textos e lista nulos viram vazios. */
        public Linha(int raridade, String origem, List<String> args, String comando, int ordem, Boolean evento, String selo) {
            // List.copyOf makes an immutable copy and rejects null elements.
            this.args = args == null ? List.of() : List.copyOf(args);
            this.raridade = raridade;
            this.origem = origem == null ? "" : origem;
            this.comando = comando == null ? "" : comando;
            this.ordem = ordem;
            this.evento = evento;
            this.selo = selo == null ? "" : selo;
        }

        /** Linha de item que a tabela não conhece. */
        static final Linha VAZIA = new Linha(-1, "", List.of(), "", -1, null, "");
    }

    /** Tudo que o guarda-roupa precisa saber de um item, já resolvido. */
    public record Info(
            int raridade,
            String origem,
            List<String> args,
            String comando,
            int ordem,
            boolean evento,
            String selo
    ) {
        public Info {
            // A null args list or a null element throws here.
            args = List.copyOf(args);
        }
    }

    /** A tabela lida, com as origens do evento. */
    record Tabela(Map<String, Linha> itens, Set<String> origensDoEvento) {
    }

    /**
     * Lê o {@code vitrine.json}. JSON torto devolve o que foi lido até o ponto em que quebrou.
     */
    public static Tabela ler(String json) {
        Map<String, Linha> itens = new HashMap<>();
        Set<String> origensDoEvento = new HashSet<>();
        try {
            // A root that isn't an object throws and yields an empty table.
            JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
            if (raiz.has("origensDoEvento") && raiz.get("origensDoEvento").isJsonArray()) {
                for (JsonElement e : raiz.getAsJsonArray("origensDoEvento")) {
                    // A non-string entry here ends all reading, so no items are read either.
                    origensDoEvento.add(e.getAsString());
                }
            }
            if (raiz.has("itens") && raiz.get("itens").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entrada : raiz.getAsJsonObject("itens").entrySet()) {
                    // A malformed item is dropped whole, and the items read before it are kept.
                    try {
                        JsonObject o = entrada.getValue().getAsJsonObject();
                        List<String> args = new ArrayList<>();
                        if (o.has("a") && o.get("a").isJsonArray()) {
                            for (JsonElement e : o.getAsJsonArray("a")) {
                                args.add(e.getAsString());
                            }
                        }
                        // The short keys are r rarity, o origin, a args, c command, n order, e
                        // event and s seal.
                        itens.put(entrada.getKey(), new Linha(
                                o.has("r") ? raridade(o.get("r").getAsString()) : -1,
                                o.has("o") ? o.get("o").getAsString() : "",
                                args,
                                o.has("c") ? o.get("c").getAsString() : "",
                                o.has("n") ? o.get("n").getAsInt() : -1,
                                // Ausente fica nulo, não false: quem resolve cai então nas origens do evento.
                                o.has("e") ? o.get("e").getAsBoolean() : null,
                                o.has("s") ? o.get("s").getAsString() : ""));
                    } catch (RuntimeException itemTorto) {
                        // Uma linha ruim não derruba o lote.
                    }
                }
            }
        } catch (RuntimeException json_torto) {
            // JSON torto devolve o que já foi lido: o guarda-roupa nunca engasga por causa de cosmético.
        }
        // The copies are immutable, so the table can be shared without changes.
        return new Tabela(Map.copyOf(itens), Set.copyOf(origensDoEvento));
    }

    /**
     * Two first callers may both parse. Both get a result from the same resource, and the last
     * write stays.
     */
    private static volatile Tabela tabela;

    static Tabela tabela() {
        Tabela t = tabela;
        if (t != null) return t;
        // A missing resource reads as "{}", which gives an empty table.
        String json = "{}";
        try (var in = GuardaRoupaDados.class.getResourceAsStream("/assets/championscore/cosmetics/vitrine.json")) {
            if (in != null) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignorado) {
            // Recurso ilegível vira tabela vazia.
            json = "{}";
        }
        t = ler(json);
        tabela = t;
        return t;
    }

    /**
     * Instala a tabela lida do JSON dado. {@code null} devolve ao carregamento do recurso.
     */
    public static void tabela(String json) {
        // Null clears the cache, so the next tabela() reads the resource again.
        tabela = json == null ? null : ler(json);
    }

    /* ─────────────────────── Raridade ─────────────────────── */

    /**
     * Raridade por número (0..6) ou por nome, em português ou inglês.
     * Acento e caixa não contam; "Épico" e "epico" são a mesma coisa. Devolve -1 quando não reconhece.
     */
    public static int raridade(String v) {
        if (v == null) return -1;
        // NFD and then removing marks turns "Épico" into "epico". Locale.ROOT keeps the
        // lowercasing independent of the user's locale.
        String s = Normalizer.normalize(v.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        // Only a single digit matches. "7" or "10" fall to the switch and give -1.
        if (s.matches("[0-6]")) return Integer.parseInt(s);
        return switch (s) {
            case "comum", "common" -> COMUM;
            case "incomum", "uncommon" -> INCOMUM;
            case "raro", "rare" -> RARO;
            case "epico", "epic" -> EPICO;
            case "lendario", "legendary" -> LENDARIO;
            case "mitico", "mythic" -> MITICO;
            case "exotico", "exotic" -> EXOTICO;
            default -> -1;
        };
    }

    /** Preço em Lumens vira a raridade da peça. Acima de 3000 fica mítica. */
    public static int raridadePorPreco(long preco) {
        // The bounds are inclusive: 400 gives COMUM and 401 INCOMUM; 3000 gives LENDARIO and 3001
        // MITICO. A negative price gives COMUM. Price never yields EXOTICO.
        if (preco <= 400L) return COMUM;
        if (preco <= 650L) return INCOMUM;
        if (preco <= 1_000L) return RARO;
        if (preco <= 1_500L) return EPICO;
        if (preco <= 3_000L) return LENDARIO;
        return MITICO;
    }

    /**
     * Resolve tudo de um item: primeiro os assets, depois a tabela, por fim a
     * {@link CosmeticsAdmin.ItemPolicy}.
     */
    public static Info info(Cosmetics.Item item, CosmeticsAdmin.ItemPolicy policy) {
        return info(item, policy, tabela());
    }

    static Info info(Cosmetics.Item item, CosmeticsAdmin.ItemPolicy policy, Tabela tabela) {
        Linha linha = tabela.itens().getOrDefault(item.id(), Linha.VAZIA);
        Map<String, String> assets = item.assets();
        CosmeticsAdmin.ItemPolicy p = policy == null ? CosmeticsAdmin.ItemPolicy.free() : policy;

        int raridade = raridade(assets.get("raridade"));
        if (raridade < 0) raridade = linha.raridade();
        // Sem raridade conhecida: item da loja usa o preço, o resto fica raro.
        if (raridade < 0) {
            raridade = p.access() == CosmeticsAdmin.AccessMode.SHOP
                    ? raridadePorPreco(p.priceLumens()) : RARO;
        }

        String origem = texto(assets.get("origem"));
        // Os argumentos andam junto com a origem.
        List<String> args = origem.isEmpty() ? linha.args() : argumentos(assets.get("origemArgs"));
        if (origem.isEmpty()) origem = linha.origem();
        // Sem origem, o modo de acesso dá o rótulo.
        if (origem.isEmpty()) {
            origem = switch (p.access()) {
                case FREE -> "gratis";
                case SHOP -> "loja";
                default -> "especial";
            };
        }

        String comando = texto(assets.get("origemComando"));
        if (comando.isEmpty()) comando = linha.comando();
        // The filter runs after the table fallback, so table commands are filtered too.
        if (!COMANDOS_SEGUROS.contains(comando)) comando = "";

        // A non-numeric asset uses the table order. A table value of -1, or any negative one,
        // becomes ORDEM_DESCONHECIDA (1000).
        int ordem = inteiro(assets.get("ordem"), linha.ordem() >= 0 ? linha.ordem() : ORDEM_DESCONHECIDA);
        // Evento: asset do item, depois a tabela, depois a lista de origens do evento.
        boolean evento = assets.containsKey("evento")
                ? Boolean.parseBoolean(assets.get("evento"))
                : linha.evento() != null
                        ? linha.evento()
                        : tabela.origensDoEvento().contains(origem);
        String selo = texto(assets.get("selo"));
        if (selo.isEmpty()) selo = linha.selo();
        // The clamp keeps the rarity in 0..6.
        return new Info(Math.max(0, Math.min(6, raridade)), origem, args, comando, ordem, evento, selo);
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /** Até 4 argumentos separados por '|', cada um cortado em 48 caracteres. */
    private static List<String> argumentos(String bruto) {
        if (bruto == null || bruto.isBlank()) return List.of();
        List<String> a = new ArrayList<>();
        // A limit of -1 keeps trailing empties: "a||" gives ["a", "", ""]. Pieces after the fourth
        // are ignored.
        for (String arg : bruto.split("\\|", -1)) {
            if (a.size() < 4) a.add(arg.length() > 48 ? arg.substring(0, 48) : arg);
        }
        return a;
    }

    private static int inteiro(String valor, int padrao) {
        if (valor == null) return padrao;
        try {
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException ignorado) {
            return padrao;
        }
    }
}
