// Stand-in for the Painel, AM LAB's web app, which calls AmNativo from Capacitor's WebView and
// can't run here. It starts MainActivity under Robolectric as the phone does, with the Supabase
// stand-in listening, and replays the file named by -Dpainel=FILE: one of the Painel's calls or
// the user's actions a line. After each line it prints what came back, the notifications posted,
// changed or removed and the placed widget's texts.
// The tests use it as a rule: each test starts the app through it and acts as the Painel.
package com.obnelio.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.obnelio.app.AmWidget;
import com.obnelio.app.MainActivity;
import com.obnelio.app.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class Painel extends ExternalResource {

    public Supabase supabase;
    public ActivityController<MainActivity> tela;
    private Application app;
    private int widget = -1;
    private final StringBuilder saida = new StringBuilder();
    private final Map<PluginCall, String> abertas = new LinkedHashMap<>();
    private Map<Integer, String> avisos = new HashMap<>();
    private String textosWidget = "";

    @Test
    public void rodar() throws Exception {
        before();
        try {
            for (String linha : Files.readAllLines(Paths.get(System.getProperty("painel")))) {
                if (!linha.isBlank() && !linha.startsWith("#")) System.out.print("> " + linha + "\n" + fazer(linha));
            }
        } finally {
            after();
        }
    }

    /** The phone starts the app: WorkManager, the notification permission, Supabase listening. */
    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        supabase = new Supabase(54321);
        tela = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Override
    protected void after() {
        supabase.parar();
    }

    /** One line of the file; returns what it printed. */
    public String fazer(String linha) throws Exception {
        String[] p = linha.trim().split(" ", 2);
        String resto = p.length > 1 ? p[1].trim() : "";
        // "biometria sim|nao" is the phone's; "biometria {...}" is the plugin's method.
        switch (p[0].equals("biometria") && resto.startsWith("{") ? "" : p[0]) {
            case "ouvir":
                tela.get().addListener("AmNativo", resto, d -> saida.append(resto).append(' ').append(d).append('\n'));
                break;
            case "entrar":
                String host = Uri.parse(app.getString(R.string.supabase_url)).getHost().split("\\.")[0];
                app.getSharedPreferences("CapacitorStorage", 0).edit()
                        .putString("sb-" + host + "-auth-token", resto).commit();
                break;
            case "supabase":
                supabase.carregar(new String(Files.readAllBytes(Paths.get(resto)), "UTF-8"));
                break;
            case "rede":
                rede();
                break;
            case "widget":
                widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AmWidget.class, R.layout.widget_amlab);
                break;
            case "tocar":
                tocar(resto);
                break;
            case "digital":
                if (resto.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else if (resto.equals("erro")) ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Muitas tentativas");
                else ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            case "biometria":
                ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                        .setCanAuthenticate(resto.equals("sim"));
                break;
            default:
                abertas.put(tela.get().call("AmNativo", p[0], new JSObject(resto.isEmpty() ? "{}" : resto)), p[0]);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Map.Entry<PluginCall, String> c : abertas.entrySet()) {
            JSObject r = c.getKey().getResolved();
            if (r != null || c.getValue().equals(p[0])) saida.append(c.getValue()).append(" → ").append(r != null ? r : "em aberto").append('\n');
        }
        abertas.keySet().removeIf(c -> c.getResolved() != null);
        mudancas();
        String r = saida.toString();
        saida.setLength(0);
        return r;
    }

    /** The network is up: WorkManager runs the work that waits, periodic work included. */
    private void rede() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (w.getPeriodicityInfo() != null) driver.setPeriodDelayMet(w.getId());
            driver.setAllConstraintsMet(w.getId());
        }
    }

    /** The user taps a notice (its id) or a widget row (widget 1|2|3|raiz); the intent reaches MainActivity. */
    private void tocar(String alvo) throws Exception {
        if (alvo.startsWith("widget")) {
            String linha = alvo.substring(7);
            View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
            v.findViewById(new int[] {R.id.w_raiz, R.id.w_l1, R.id.w_l2, R.id.w_l3}[
                    linha.equals("raiz") ? 0 : Integer.parseInt(linha)]).performClick();
        } else {
            for (StatusBarNotification s : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
                if (s.getId() == Integer.parseInt(alvo)) s.getNotification().contentIntent.send();
            }
        }
        shadowOf(getMainLooper()).idle();
        // A copy, as each delivery parcels the PendingIntent's intent anew.
        tela.newIntent(new Intent(shadowOf(app).getNextStartedActivity()));
    }

    /** Prints the notifications posted, changed or removed, and the widget's texts when they change. */
    private void mudancas() {
        Map<Integer, String> agora = new HashMap<>();
        for (StatusBarNotification s : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = s.getNotification();
            Bundle e = n.extras;
            String d = "aviso " + s.getId() + " [" + n.getChannelId() + "] " + e.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + e.getCharSequence(Notification.EXTRA_TEXT)
                    + (e.getCharSequence(Notification.EXTRA_SUB_TEXT) != null ? " | " + e.getCharSequence(Notification.EXTRA_SUB_TEXT) : "");
            if (n.bigContentView != null) d += " | " + textos(n.bigContentView.apply(app, null), false);
            agora.put(s.getId(), d);
            if (!d.equals(avisos.get(s.getId()))) saida.append(d).append('\n');
        }
        for (Integer id : avisos.keySet()) if (!agora.containsKey(id)) saida.append("aviso ").append(id).append(" removido\n");
        avisos = agora;
        if (widget >= 0) {
            String w = "widget: " + textos(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), true);
            if (!w.equals(textosWidget)) saida.append(w).append('\n');
            textosWidget = w;
        }
    }

    /** The visible texts of a view tree (with their colours, or not), and the colour of each plain block. */
    private static String textos(View v, boolean cores) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            return ((TextView) v).getText() + (cores ? String.format(" (%08X)", ((TextView) v).getCurrentTextColor()) : "") + " / ";
        }
        StringBuilder s = new StringBuilder();
        if (v.getBackground() instanceof ColorDrawable) s.append(String.format("[%08X] ", ((ColorDrawable) v.getBackground()).getColor()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i), cores));
        return s.toString();
    }
}
