package com.obnelio.app;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O Supabase do laboratório, com a sessão que o Painel abriu: a URL e a chave
 * anônima vêm de strings.xml.
 */
public class Supa {

    static String url, chave;

    /**
     * A sessão que o cliente Supabase do Painel guarda pelo Preferences do
     * Capacitor, ou null sem sessão.
     */
    static JSONObject sessao(Context c) {
        url = c.getString(R.string.supabase_url);
        chave = c.getString(R.string.supabase_anon_key);
        String host = Uri.parse(url).getHost();
        String s = c.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .getString("sb-" + host.split("\\.")[0] + "-auth-token", null);
        try { return s == null ? null : new JSONObject(s); } catch (Exception e) { return null; }
    }

    /** GET no PostgREST: o array de uma resposta 2xx, ou null em qualquer falha. */
    static JSONArray get(JSONObject sessao, String path) {
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(url + "/rest/v1/" + path).openConnection();
            h.setRequestProperty("apikey", chave);
            h.setRequestProperty("Authorization", "Bearer " + sessao.optString("access_token"));
            if (h.getResponseCode() / 100 != 2) return null;
            try (InputStream in = h.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return new JSONArray(b.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
