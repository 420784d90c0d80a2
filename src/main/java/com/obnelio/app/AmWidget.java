/*
 * Draws the home-screen widget from the JSON summary the plugin saves under "widget" in
 * CasosWorker's preferences. Both the system's onUpdate and the app's atualizar lead to desenhar.
 * It builds one RemoteViews per placed widget, with a case count, a label and up to three case
 * rows. Each row gets a PendingIntent from CasosWorker.abrir for its case id, and the widget
 * background gets one with no id.
 */
package com.obnelio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

// Widget da tela inicial.
// O Painel envia o resumo; aqui só desenha. Até 3 casos, cada um abre o seu.

public class AmWidget extends AppWidgetProvider {

  /**
   * These arrays are index-aligned: row i uses LINHAS[i], TXT[i], EST[i] and PONTO[i].
   */
  static final int[] LINHAS = {R.id.w_l1, R.id.w_l2, R.id.w_l3};
  static final int[] TXT = {R.id.w_t1, R.id.w_t2, R.id.w_t3};
  static final int[] EST = {R.id.w_s1, R.id.w_s2, R.id.w_s3};
  static final int[] PONTO = {R.id.w_d1, R.id.w_d2, R.id.w_d3};

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    desenhar(ctx, mgr, ids);
  }

  static void atualizar(Context ctx) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, AmWidget.class));
    // Does nothing when no instance of this widget is placed.
    if (ids.length > 0) desenhar(ctx, mgr, ids);
  }

  static void desenhar(Context ctx, AppWidgetManager mgr, int[] ids) {
    JSONObject d;
    try {
      // Malformed or missing JSON falls back to an empty object. That draws 0 cases, hides every
      // row and shows the "nenhum caso em andamento" label.
      d = new JSONObject(CasosWorker.prefs(ctx).getString("widget", "{}"));
    } catch (Exception e) {
      d = new JSONObject();
    }
    int andamento = d.optInt("andamento", 0);
    int hoje = d.optInt("hoje", 0);
    JSONArray itens = d.optJSONArray("itens");

    for (int id : ids) {
      RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_amlab);
      v.setTextViewText(R.id.w_num, String.valueOf(andamento));
      // Example: hoje 2 gives "em andamento · 2 hoje"; hoje 0 or below leaves just "em andamento".
      v.setTextViewText(R.id.w_rot, "em andamento" + (hoje > 0 ? " · " + hoje + " hoje" : ""));

      // Exactly three rows are laid out. Items beyond the third are ignored, and a missing or
      // non-object item hides its row.
      for (int i = 0; i < LINHAS.length; i++) {
        JSONObject it = itens != null ? itens.optJSONObject(i) : null;
        if (it == null) {
          v.setViewVisibility(LINHAS[i], View.GONE);
          continue;
        }
        v.setViewVisibility(LINHAS[i], View.VISIBLE);
        v.setTextViewText(TXT[i], it.optString("t"));
        String st = it.optString("s");
        v.setTextViewText(EST[i], st);
        // "aprovar" paints both the dot and the status blue, "hoje" lightens only the dot, and
        // anything else leaves both grey.
        v.setTextColor(PONTO[i], st.equals("aprovar") ? 0xFF4F7BFF
            : st.equals("hoje") ? 0xFFF5F5F7 : 0xFF8E8E93);
        v.setTextColor(EST[i], st.equals("aprovar") ? 0xFF7F9BFF : 0xFF8E8E93);
        // Toque na linha abre esse caso
        v.setOnClickPendingIntent(LINHAS[i],
            CasosWorker.abrir(ctx, it.optString("id"), 900 + i));
      }
      // Zero cases overrides the label set above, dropping any "hoje" count.
      if (andamento == 0) {
        v.setTextViewText(R.id.w_rot, "nenhum caso em andamento");
      }
      // Rows pass request codes 900 to 902 and the background uses 899, so all four intents carry
      // distinct codes.
      v.setOnClickPendingIntent(R.id.w_raiz, CasosWorker.abrir(ctx, null, 899));
      mgr.updateAppWidget(id, v);
    }
  }
}
