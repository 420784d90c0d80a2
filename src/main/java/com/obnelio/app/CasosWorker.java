/*
 * Runs as a WorkManager job that reads the signed-in session, fetches every non-draft case, and
 * compares each case's "status|due_at" pair with the snapshot saved by the previous run. Each
 * difference becomes a stage or deadline notification. New messages from other authors are fetched
 * from a timestamp cursor. The same loop picks one case for the ongoing notification and builds up
 * to three rows for the widget. State shared between runs lives in the "amlab" preferences
 * ("snapshot", "ultimaMsg", "widget" and the two toggles), and criarCanais runs before anything is
 * posted.
 */
package com.obnelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consulta o Supabase com a sessão do aparelho, a cada 15 minutos, e traduz o
 * que mudou em três coisas:
 *
 *  1. AVISOS por caso — um aviso por mudança de etapa, outro quando o prazo de
 *     entrega mudar, e as mensagens novas dos casos.
 *
 *  2. ATIVIDADE AO VIVO — o caso que mais pede atenção, fixo na tela de
 *     bloqueio e na barra de status, com a etapa em que está.
 *
 *  3. WIDGET — o resumo que a tela inicial lê.
 */
public class CasosWorker extends Worker {

    /**
     * Channel ids are kept by the system on API 26+. Renaming one leaves the old channel on the
     * device unless it is deleted the way "ao_vivo" is in criarCanais.
     */
    static final String CANAL_ETAPAS = "etapas";
    static final String CANAL_VIVO = "atividade";
    static final String CANAL_MSG = "mensagens";

    /**
     * One fixed id for the single ongoing notification, so each post replaces the last one and
     * parar can cancel it. It also serves as the PendingIntent request code for that notification.
     */
    static final int ID_VIVO = 7;

    /** Ordem de produção: o número que move a barra da atividade ao vivo. */
    static final List<String> ORDEM = Arrays.asList(
            "enviado", "confirmado", "em_desenho", "aguardando_aprovacao",
            "em_producao", "enviado_dentista", "entregue");

    /**
     * Indexed in parallel with ORDEM: NOMES[i] labels ORDEM[i]. Both lists must keep the same
     * order and length of 7, which the hardcoded seven progress segments also assume.
     */
    static final String[] NOMES = {
            "Em análise", "Confirmado", "Em desenho", "Desenho para aprovar",
            "Em produção", "A caminho", "Entregue"
    };

    public CasosWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    /**
     * doWork writes the snapshot, the message cursor and the widget summary here before calling
     * AmWidget.atualizar.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("amlab", Context.MODE_PRIVATE);
    }

    // ───────────────────── agendamento ─────────────────────

    /**
     * Liga o acompanhamento periódico.
     * "Unique + KEEP": se já existe um agendamento, agendar de novo não
     * duplica nada e não zera o relógio.
     */
    static void agendar(Context c) {
        // The run waits for connectivity, so the fetches in doWork are not attempted offline.
        Constraints rede = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        // 15 minutes is the smallest periodic interval WorkManager accepts.
        PeriodicWorkRequest periodico = new PeriodicWorkRequest.Builder(
                        CasosWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(rede).build();
        // The unique name "casos" ties this method to parar, which cancels by the same name.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                "casos", ExistingPeriodicWorkPolicy.KEEP, periodico);
    }

    /** Uma consulta AGORA, fora da conta dos 15 minutos. */
    static void agoraUmaVez(Context c) {
        // This request is not unique, so repeated calls queue several runs. A run that follows
        // another finds no difference from the fresh snapshot and posts no stage notices.
        Constraints rede = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager.getInstance(c).enqueue(
                new OneTimeWorkRequest.Builder(CasosWorker.class).setConstraints(rede).build());
    }

    /** Cancela o acompanhamento e remove a atividade ao vivo. */
    static void parar(Context c) {
        // Only the periodic work named "casos" is cancelled. One-off runs queued by agoraUmaVez do
        // not carry that name.
        WorkManager.getInstance(c).cancelUniqueWork("casos");
        // Cleared here because no later run will refresh or remove the ongoing notification.
        NotificationManagerCompat.from(c).cancel(ID_VIVO);
    }

    // ───────────────────── canais ─────────────────────

    /** Cria os canais de notificação e remove o canal antigo "ao_vivo". */
    static void criarCanais(Context c) {
        // Channels exist only from API 26. On older versions the builders ignore the channel id,
        // so returning early is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        NotificationChannel etapas = new NotificationChannel(
                CANAL_ETAPAS, "Etapas dos casos", NotificationManager.IMPORTANCE_DEFAULT);
        etapas.setDescription("Um aviso por etapa: prazo e valor, desenho para aprovar, peça a caminho.");

        NotificationChannel vivo = new NotificationChannel(
                CANAL_VIVO, "Atividade ao vivo", NotificationManager.IMPORTANCE_DEFAULT);
        vivo.setDescription("A etapa do caso que mais pede atenção, fixa na tela de bloqueio e na barra.");
        // This channel is reposted on every run, so it stays silent and shows no badge.
        vivo.setShowBadge(false);
        vivo.setSound(null, null);
        vivo.enableVibration(false);
        vivo.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // O canal da atividade ao vivo se chamava "ao_vivo": remove o antigo.
        nm.deleteNotificationChannel("ao_vivo");

        NotificationChannel msgs = new NotificationChannel(
                CANAL_MSG, "Mensagens do técnico", NotificationManager.IMPORTANCE_DEFAULT);

        // Creating a channel whose id already exists keeps the settings the user changed, so
        // calling this on every run is harmless.
        nm.createNotificationChannel(etapas);
        nm.createNotificationChannel(vivo);
        nm.createNotificationChannel(msgs);
    }

    // ───────────────────── trabalho ─────────────────────

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences p = prefs(c);
        // Interruptores separados: avisos e atividade ao vivo.
        boolean avisos = p.getBoolean("avisos", true);
        // Both toggles default to on when the key has never been written.
        boolean aoVivo = p.getBoolean("aoVivo", true);

        JSONObject sessao = Supa.sessao(c);
        // Returning success instead of retry avoids backoff retries. The periodic schedule still
        // starts the next run.
        if (sessao == null) return Result.success(); // não logado: para de tentar

        JSONObject me = sessao.optJSONObject("user");
        // When there is no user object, meId stays empty and goes into the message author filter
        // as is.
        String meId = me != null ? me.optString("id") : "";

        criarCanais(c);

        // Drafts are excluded, and results are sorted by most recently updated. The first three
        // active cases in this order become the widget rows, and ties for the ongoing notification
        // go to the more recently updated case.
        JSONArray cases = Supa.get(sessao,
                "cases?select=id,code,status,work_type,teeth,due_at,patient_name,updated_at"
                + "&status=neq.rascunho&order=updated_at.desc");
        // The snapshot is left untouched, so the retried run compares against the same previous
        // state.
        if (cases == null) return Result.retry(); // o WorkManager tenta de novo

        JSONObject anterior;
        // An unreadable snapshot becomes empty. Every case then looks new and no stage notice
        // fires on this run.
        try { anterior = new JSONObject(p.getString("snapshot", "{}")); } catch (Exception e) { anterior = new JSONObject(); }
        // Only a missing key counts as the first run. Both paths save the snapshot at the end, so
        // the next run compares normally.
        boolean primeiraVez = !p.contains("snapshot");

        JSONObject atual = new JSONObject();
        JSONArray resumoCasos = new JSONArray();
        int andamento = 0, hoje = 0;
        JSONObject casoAoVivo = null;
        int melhorOrdem = -1;

        // Uses the device's local date. A case counts as due today when the first ten characters
        // of due_at match this yyyy-MM-dd string.
        String diaHoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        try {
            for (int i = 0; i < cases.length(); i++) {
                JSONObject k = cases.getJSONObject(i);
                String id = k.optString("id");
                String st = k.optString("status");
                // An absent due_at and a JSON null both end up as the text "null", which is why
                // the code below compares against that string.
                String due = k.optString("due_at", "null");
                // Example entry: id → "em_desenho|null" for a case in design with no due date.
                atual.put(id, st + "|" + due);

                // Delivered and cancelled cases are left out of the counts, the widget rows and
                // the choice of ongoing case.
                boolean vivo = !st.equals("entregue") && !st.equals("cancelado");
                if (vivo) {
                    andamento++;
                    if (due.startsWith(diaHoje)) hoje++;
                    // "revisao" takes the em_producao position (4). An unknown status gives -1,
                    // and since melhorOrdem starts at -1 and the comparison is strict, such a case
                    // is never chosen. Forcing 100 beats the highest ORDEM index, which is 6.
                    int ord = ORDEM.indexOf(st.equals("revisao") ? "em_producao" : st);
                    // Aprovar o desenho não é "o caso mais adiantado": é O QUE O
                    // TÉCNICO TEM A FAZER AGORA. Precede tudo.
                    if (st.equals("aguardando_aprovacao")) ord = 100;
                    if (ord > melhorOrdem) { melhorOrdem = ord; casoAoVivo = k; }
                    // The "s" field is "aprovar" for a case awaiting approval, the short due date
                    // when there is one, and otherwise the lowercased stage label, such as "em
                    // desenho".
                    if (resumoCasos.length() < 3) {
                        resumoCasos.put(new JSONObject()
                                .put("id", id)
                                .put("t", resumo(k))
                                .put("s", st.equals("aguardando_aprovacao") ? "aprovar"
                                        : (!due.equals("null") ? diaCurto(due) : nome(st).toLowerCase(Locale.ROOT))));
                    }
                }

                // Counting above already happened. The snapshot is still saved, so switching
                // notices back on does not replay changes made while they were off.
                if (primeiraVez || !avisos) continue;
                String antes = anterior.optString(id, null);
                if (antes == null) continue; // caso novo: não avisa
                String antesSt = antes.split("\\|")[0];
                // Splits the previous value. For example, "confirmado|null" gives antesSt
                // "confirmado" and antesDue "null".
                String antesDue = antes.contains("|") ? antes.substring(antes.indexOf('|') + 1) : "null";
                // A status change wins. When status and date change in the same run, only the
                // stage notice is posted; the confirmado and enviado_dentista texts include the
                // date anyway.
                if (!antesSt.equals(st)) {
                    avisarEtapa(c, k, st);
                } else if (!antesDue.equals(due) && !antesDue.equals("null") && vivo) {
                    avisarPrazo(c, sessao, k);
                }
            }

            if (!primeiraVez && avisos) {
                avisarMensagens(c, sessao, meId, p);
            } else {
                // Moving the cursor to now means messages from before the first run, or from while
                // notices were off, are never announced later.
                p.edit().putString("ultimaMsg", iso(new Date())).apply();
            }

            // Reached only if the loop and the message step finished. An exception earlier returns
            // retry with the old snapshot still in place.
            p.edit().putString("snapshot", atual.toString()).apply();
            // Widget shape: {"andamento": active count, "hoje": due today, "itens": up to three
            // {id, t, s} rows}.
            JSONObject w = new JSONObject().put("andamento", andamento).put("hoje", hoje).put("itens", resumoCasos);
            p.edit().putString("widget", w.toString()).apply();
            AmWidget.atualizar(c);

            // Passing null when the toggle is off cancels the ongoing notification.
            atividadeAoVivo(c, aoVivo ? casoAoVivo : null);
        } catch (Exception e) {
            return Result.retry();
        }
        return Result.success();
    }

    // ───────────────────── avisos ─────────────────────

    /** PendingIntent que abre o app (e, melhor, o caso). */
    static PendingIntent abrir(Context c, String caso, int rc) {
        // With SINGLE_TOP, a MainActivity already on top receives the intent through onNewIntent
        // instead of starting a new instance.
        Intent i = new Intent(c, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (caso != null) i.putExtra("caso", caso);
        // Intents that differ only in extras match the same PendingIntent. A distinct request code
        // per notification keeps FLAG_UPDATE_CURRENT from overwriting another notification's
        // "caso" extra.
        return PendingIntent.getActivity(c, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void notificar(Context c, String canal, int id, String titulo, String texto, String caso) {
        // On API 33+ without the runtime permission, the notice is skipped without any error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        Notification n = new NotificationCompat.Builder(c, canal)
                .setSmallIcon(R.drawable.ic_stat_am)
                .setColor(0xFF2F5CFF)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                // Conteúdo privado: na tela de bloqueio aparece só a versão pública.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(c, canal)
                        .setSmallIcon(R.drawable.ic_stat_am)
                        .setContentTitle("AM LAB").setContentText(titulo).build())
                .setContentIntent(abrir(c, caso, id))
                .build();
        // Reusing an id replaces the earlier notification. Each case's stage notices share one id,
        // so a new stage replaces the previous notice.
        NotificationManagerCompat.from(c).notify(id, n);
    }

    /**
     * st is the new status. Statuses without a case below, such as "enviado", return without
     * posting anything.
     */
    static void avisarEtapa(Context c, JSONObject k, String st) {
        String res = resumo(k), titulo, corpo;
        switch (st) {
            case "confirmado":
                titulo = "Prazo e valor confirmados";
                // With a due date the body reads like "<resumo>. Entrega qua, 27/05."; without one
                // it is just the summary.
                corpo = res + (k.optString("due_at", "null").equals("null") ? "" : ". Entrega " + diaCurto(k.optString("due_at")) + ".");
                break;
            case "em_desenho":
                titulo = "O desenho começou";
                corpo = res + ".";
                break;
            case "aguardando_aprovacao":
                titulo = "Desenho pronto para aprovar";
                corpo = res + ". Gire a peça e aprove pelo app.";
                break;
            case "em_producao":
                titulo = "Em produção";
                corpo = res + ": fresagem, sinterização e cerâmica.";
                break;
            case "enviado_dentista":
                titulo = "Peça a caminho";
                corpo = res + (k.optString("due_at", "null").equals("null") ? "." : ". Chega " + diaCurto(k.optString("due_at")) + ".");
                break;
            case "entregue":
                titulo = "Entregue"; corpo = res + ".";
                break;
            case "revisao":
                titulo = "Caso em revisão"; corpo = res + ". Veja o motivo no caso.";
                break;
            case "cancelado":
                titulo = "Pedido cancelado"; corpo = res + ".";
                break;
            default:
                return;
        }
        // The hash of the case id keeps one stage slot per case. avisarPrazo uses hash + 1 so both
        // notices can be shown together.
        notificar(c, CANAL_ETAPAS, k.optString("id").hashCode(), titulo, corpo, k.optString("id"));
    }

    /**
     * Makes an extra request for each case whose date changed, inside the doWork loop.
     */
    static void avisarPrazo(Context c, JSONObject sessao, JSONObject k) {
        // O motivo da mudança mora no EVENTO, não no caso.
        JSONArray ev = Supa.get(sessao, "case_events?select=note&case_id=eq." + k.optString("id")
                + "&note=not.is.null&order=created_at.desc&limit=1");
        // A failed or empty lookup leaves the reason out of the text.
        String motivo = (ev != null && ev.length() > 0) ? ev.optJSONObject(0).optString("note", "") : "";
        String texto = resumo(k) + ": nova data " + diaCurto(k.optString("due_at")) + "."
                + (motivo.isEmpty() ? "" : " Motivo: " + motivo);
        notificar(c, CANAL_ETAPAS, k.optString("id").hashCode() + 1,
                "A data de entrega mudou", texto, k.optString("id"));
    }

    /**
     * Exceptions propagate to doWork, which returns retry without saving the snapshot.
     */
    static void avisarMensagens(Context c, JSONObject sessao, String meId, SharedPreferences p) throws Exception {
        // With no stored cursor, only messages created after now are considered.
        String desde = p.getString("ultimaMsg", iso(new Date()));
        // Excludes the user's own messages, sorts oldest first and limits to 20, so the cursor
        // moves forward in order and any remainder is picked up on the next run. The timestamp is
        // URL-encoded to keep it intact in the query.
        JSONArray msgs = Supa.get(sessao, "case_messages?select=id,case_id,body,created_at,author:profiles(full_name)"
                + "&author_id=neq." + meId + "&created_at=gt."
                + URLEncoder.encode(desde, StandardCharsets.UTF_8.name())
                + "&order=created_at.asc&limit=20");
        // A failed fetch leaves the cursor where it was for the next run.
        if (msgs == null) return;
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            JSONObject autor = m.optJSONObject("author");
            String quem = "Técnico";
            if (autor != null && !autor.optString("full_name").isEmpty()) {
                // Only the first word of the author's name is shown.
                quem = autor.optString("full_name").split(" ")[0];
            }
            notificar(c, CANAL_MSG, m.optString("id").hashCode(),
                    quem + " · AM LAB", m.optString("body"), m.optString("case_id"));
            // After the loop, the cursor holds the created_at of the newest message notified.
            desde = m.optString("created_at", desde);
        }
        p.edit().putString("ultimaMsg", desde).apply();
    }

    // ───────────────────── atividade ao vivo ─────────────────────

    /** Persistente e visível: não é aviso, é o acompanhamento do caso atual. */
    static void atividadeAoVivo(Context c, JSONObject k) {
        if (k == null) {
            // Nada a acompanhar: remove a atividade ao vivo.
            atividadeAoVivo(c, null, null, null, 0, null);
            return;
        }
        String st = k.optString("status");
        String due = k.optString("due_at", "null");
        // Math.max turns an unknown status (-1) into stage 0. For example, aguardando_aprovacao
        // maps to 3, shown as "etapa 4 de 7".
        int ord = Math.max(0, ORDEM.indexOf(st.equals("revisao") ? "em_producao" : st));
        atividadeAoVivo(c, k.optString("id"), nome(st), resumo(k), ord,
                due.equals("null") ? null : diaCurto(due));
    }

    static void atividadeAoVivo(Context c, String id, String etapa, String res, int ord, String dia) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // A null id means nothing to follow, so the notification is cancelled.
        if (id == null) { nm.cancel(ID_VIVO); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // Also called from here because this overload can run outside doWork.
        criarCanais(c);

        PendingIntent pi = abrir(c, id, ID_VIVO);
        // Example: "<resumo> · entrega qua, 27/05", or just the summary when there is no date.
        String linha2 = res + (dia == null ? "" : " · entrega " + dia);

        // From API 36 on, the platform progress style draws the segments itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            // Android 16: barra de progresso em segmentos da própria plataforma.
            List<Notification.ProgressStyle.Segment> segs = new ArrayList<>();
            // Seven equal-weight segments, one for each ORDEM stage.
            for (int i = 0; i < 7; i++) {
                segs.add(new Notification.ProgressStyle.Segment(1).setColor(0xFF2F5CFF));
            }
            // With ord 3, progress 4 fills four of the seven segments.
            Notification.ProgressStyle style = new Notification.ProgressStyle()
                    .setStyledByProgress(true)
                    .setProgressSegments(segs)
                    .setProgress(ord + 1);

            Notification.Builder b = new Notification.Builder(c, CANAL_VIVO)
                    .setSmallIcon(R.drawable.ic_stat_am)
                    .setContentTitle(etapa)
                    .setContentText(linha2)
                    .setSubText("etapa " + (ord + 1) + " de 7")
                    .setStyle(style)
                    .setOngoing(true).setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(pi);
            // A short text the system can show in the status bar when it promotes the
            // notification.
            if (dia != null) b.setShortCriticalText(dia);
            // Pede ao sistema que promova a notificação contínua.
            b.getExtras().putBoolean("android.requestPromotedOngoing", true);
            // Posted through the platform NotificationManager because ProgressStyle is a platform
            // style used with Notification.Builder.
            c.getSystemService(NotificationManager.class).notify(ID_VIVO, b.build());
            return;
        }

        // Antes do Android 16: o mosaico de 7 retângulos montado com RemoteViews,
        // porque o progresso da plataforma não aceita segmentos.
        RemoteViews grande = new RemoteViews(c.getPackageName(), R.layout.notif_vivo);
        grande.setTextViewText(R.id.v_res, res);
        grande.setTextViewText(R.id.v_tit, etapa);
        // Without a date, the whole delivery block is hidden.
        if (dia == null) {
            grande.setViewVisibility(R.id.v_ent, View.GONE);
        } else {
            grande.setTextViewText(R.id.v_dia, dia);
        }
        // Segment ids in stage order, matching ORDEM indexes 0 to 6.
        int[] seg = {R.id.v_s1, R.id.v_s2, R.id.v_s3, R.id.v_s4, R.id.v_s5, R.id.v_s6, R.id.v_s7};
        for (int i = 0; i < seg.length; i++) {
            // Segments before ord get the first color, the current one the second, and later ones
            // the third. For ord 2, segments 1–2 are filled, 3 is highlighted and 4–7 are dimmed.
            int cor = i < ord ? 0xFF2F5CFF : (i == ord ? 0xFF7F9BFF : 0x33808080);
            grande.setInt(seg[i], "setBackgroundColor", cor);
        }

        Notification n = new NotificationCompat.Builder(c, CANAL_VIVO)
                .setSmallIcon(R.drawable.ic_stat_am).setColor(0xFF2F5CFF)
                .setContentTitle(etapa)
                .setContentText(linha2)
                .setSubText("etapa " + (ord + 1) + " de 7")
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                // Fechada: a versão curta do mesmo layout grande.
                .setCustomContentView(curta(grande))
                .setCustomBigContentView(grande)
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .build();
        // The same id as the API 36 path, so a repost updates in place and setOnlyAlertOnce keeps
        // updates quiet.
        nm.notify(ID_VIVO, n);
    }

    /** Versão curta do layout: esconde resumo, rótulo e legenda da entrega, e reduz os textos. */
    static RemoteViews curta(RemoteViews grande) {
        // Cloned so the expanded layout keeps every view the collapsed copy hides.
        RemoteViews c = grande.clone();
        c.setViewVisibility(R.id.v_res, View.GONE);
        c.setViewVisibility(R.id.v_rot, View.GONE);
        c.setViewVisibility(R.id.v_entlbl, View.GONE);
        c.setTextViewTextSize(R.id.v_tit, android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        c.setTextViewTextSize(R.id.v_dia, android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        return c;
    }

    // ───────────────────── textos ─────────────────────

    static String nome(String st) {
        // "revisao" and "cancelado" are not in ORDEM, so they get their labels here. Any other
        // unknown status is returned unchanged.
        if (st.equals("revisao")) return "Em revisão";
        if (st.equals("cancelado")) return "Cancelado";
        int i = ORDEM.indexOf(st);
        return i >= 0 ? NOMES[i] : st;
    }

    static String resumo(JSONObject k) {
        String pac = k.optString("patient_name", "");
        // The text "null" covers a JSON null patient name. With no name, the case code is used,
        // falling back to "Caso".
        String head = pac.isEmpty() || pac.equals("null") ? k.optString("code", "Caso") : pac.split(" ")[0];
        // The replacements match the exact capitalization before lowercasing. For example, "Coroa
        // unitária" becomes "coroa".
        String trab = k.optString("work_type", "trabalho")
                .replace("Coroa unitária", "coroa").replace("Faceta / laminado", "facetas");
        JSONArray ts = k.optJSONArray("teeth");
        String dente = "";
        if (ts != null && ts.length() > 0) {
            // With several teeth, the first and last entries in array order form the range. For
            // example, [11, 12, 13] gives " 11–13".
            dente = ts.length() == 1 ? " " + ts.optInt(0)
                    : " " + ts.optInt(0) + "–" + ts.optInt(ts.length() - 1);
        }
        return head + " · " + trab.toLowerCase(Locale.ROOT) + dente;
    }

    static String diaCurto(String iso) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Only the first ten characters are read, so time and zone are ignored. A shorter or
            // unparsable string ends in the catch and returns "".
            Date d = in.parse(iso.substring(0, 10));
            // ex.: "qua, 27/05"
            return new SimpleDateFormat("EEE, dd/MM", new Locale("pt", "BR")).format(d).replace(".", "");
        } catch (Exception e) { return ""; }
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // UTC with millisecond precision, the same shape that doWork and avisarMensagens store as
        // the message cursor.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
