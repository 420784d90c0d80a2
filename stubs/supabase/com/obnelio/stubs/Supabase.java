// Stand-in for Supabase, which can't be had here: a small HTTP server on localhost that answers
// the worker's PostgREST queries (GET /rest/v1/<table>?...) from tables held in memory, as loaded
// from a JSON file ({"cases": [...], "case_events": [...], "case_messages": [...], "profiles": [...]}).
package com.obnelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Supabase {

    private final HttpServer servidor;
    private volatile JSONObject tabelas = new JSONObject();

    public Supabase(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/rest/v1/", this::responder);
        servidor.start();
    }

    /** The tables now held: a JSON object of table name to an array of rows. */
    public void carregar(String json) throws Exception { tabelas = new JSONObject(json); }

    public void parar() { servidor.stop(0); }

    private void responder(HttpExchange t) throws IOException {
        int codigo = 200;
        String corpo;
        String auth = t.getRequestHeaders().getFirst("Authorization");
        JSONArray linhas = tabelas.optJSONArray(t.getRequestURI().getPath().substring("/rest/v1/".length()));
        // Only presence is checked: any apikey and any Bearer value pass in this stub, whereas
        // Supabase rejects a key or JWT it cannot verify.
        if (t.getRequestHeaders().getFirst("apikey") == null || auth == null || !auth.startsWith("Bearer ")) {
            codigo = 401;
            corpo = "{\"message\":\"No API key or token found in request\"}";
        } else if (linhas == null) {
            codigo = 404;
            corpo = "{\"message\":\"relation does not exist\"}";
        } else {
            try {
                corpo = consultar(linhas, t.getRequestURI().getRawQuery()).toString();
            } catch (Exception e) {
                codigo = 400;
                corpo = JSONObject.quote(String.valueOf(e.getMessage()));
            }
        }
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "application/json");
        t.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = t.getResponseBody()) { o.write(b); }
    }

    /** select, filters (col=eq.|neq.|gt.v, is.null, not.is.null), order=col.asc|desc and limit. */
    private JSONArray consultar(JSONArray linhas, String query) throws Exception {
        String select = "*", ordem = null;
        int limite = Integer.MAX_VALUE;
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < linhas.length(); i++) r.add(linhas.getJSONObject(i));
        for (String par : query == null ? new String[0] : query.split("&")) {
            String k = URLDecoder.decode(par.substring(0, par.indexOf('=')), "UTF-8");
            String v = URLDecoder.decode(par.substring(par.indexOf('=') + 1), "UTF-8");
            if (k.equals("select")) select = v;
            else if (k.equals("order")) ordem = v;
            else if (k.equals("limit")) limite = Integer.parseInt(v);
            else r.removeIf(linha -> !passa(linha.opt(k), v));
        }
        if (ordem != null) {
            String col = ordem.substring(0, ordem.lastIndexOf('.'));
            int sinal = ordem.endsWith(".desc") ? -1 : 1;
            r.sort((a, b) -> sinal * comparar(a.opt(col), b.opt(col)));
        }
        JSONArray saida = new JSONArray();
        for (JSONObject linha : r.subList(0, Math.min(limite, r.size()))) saida.put(colunas(linha, select));
        return saida;
    }

    private static boolean passa(Object valor, String filtro) {
        boolean nulo = valor == null || valor == JSONObject.NULL;
        if (filtro.equals("is.null")) return nulo;
        if (filtro.equals("not.is.null")) return !nulo;
        // As in SQL, a comparison with null is never true.
        if (nulo) return false;
        int c = comparar(valor, filtro.substring(filtro.indexOf('.') + 1));
        // Only eq, neq and gt are handled; other PostgREST operators such as lt or gte end in a
        // 400 in this stub, while PostgREST accepts them.
        switch (filtro.substring(0, filtro.indexOf('.'))) {
            case "eq": return c == 0;
            case "neq": return c != 0;
            case "gt": return c > 0;
            default: throw new IllegalArgumentException("filtro desconhecido: " + filtro);
        }
    }

    /** Timestamps compare as instants (Z and +00:00 alike), numbers as numbers, the rest as text. */
    private static int comparar(Object a, Object b) {
        String x = String.valueOf(a), y = String.valueOf(b);
        try {
            return OffsetDateTime.parse(x).toInstant().compareTo(OffsetDateTime.parse(y).toInstant());
        } catch (RuntimeException e) {
            // not two timestamps
        }
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    /** The columns of select; alias:table(cols) embeds the row of table whose id is alias_id. */
    private JSONObject colunas(JSONObject linha, String select) throws Exception {
        if (select.equals("*")) return linha;
        JSONObject r = new JSONObject();
        for (String col : select.split(",(?![^(]*\\))")) {
            int p = col.indexOf('(');
            if (p < 0) {
                r.put(col, linha.opt(col));
                continue;
            }
            // The embed is found only through a column named alias plus _id, whereas PostgREST
            // resolves embeds through foreign keys.
            String alias = col.substring(0, col.indexOf(':')), tabela = col.substring(col.indexOf(':') + 1, p);
            JSONArray alvo = tabelas.optJSONArray(tabela);
            Object chave = linha.opt(alias + "_id");
            JSONObject achado = null;
            for (int i = 0; alvo != null && i < alvo.length(); i++) {
                if (chave != null && chave.equals(alvo.getJSONObject(i).opt("id"))) achado = alvo.getJSONObject(i);
            }
            r.put(alias, achado == null ? JSONObject.NULL : colunas(achado, col.substring(p + 1, col.length() - 1)));
        }
        return r;
    }
}
