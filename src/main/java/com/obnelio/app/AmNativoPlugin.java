/*
 * Bridges the web Painel to Android features through a Capacitor plugin registered as "AmNativo".
 * The loaded instance is kept in a static field so notification code can push an "abrirCaso" event
 * to JavaScript. If that isn't possible, the case id is parked until the Painel asks for it
 * through casoPendente. Settings, instant notifications, the live activity and the widget summary
 * are either written to CasosWorker's shared preferences or handed to CasosWorker. AmWidget
 * redraws the widget from the stored summary.
 */
package com.obnelio.app;

import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Ponte JS (Painel) ↔ Android.

@CapacitorPlugin(name = "AmNativo")
public class AmNativoPlugin extends Plugin {

  /**
   * Set in load and read by the static abrirCaso; it stays null until Capacitor loads the plugin.
   */
  static AmNativoPlugin ativo;
  static String casoPendente; // notificação tocada antes do app subir

  @Override
  public void load() {
    // Registers this instance and calls CasosWorker.criarCanais before any JS method can run.
    ativo = this;
    CasosWorker.criarCanais(getContext());
  }

  /**
   * Delivers the id live only when an instance exists and JS has subscribed to "abrirCaso".
   * Otherwise it overwrites any earlier pending id, so only the latest tap is kept.
   */
  static void abrirCaso(String id) {
    if (ativo != null && ativo.hasListeners("abrirCaso")) {
      JSObject d = new JSObject(); d.put("id", id);
      ativo.notifyListeners("abrirCaso", d);
    } else {
      casoPendente = id;
    }
  }

  @PluginMethod
  public void casoPendente(PluginCall call) {
    // Reads and clears in one step, so a pending id is handed out once; the field stays null until
    // another tap arrives.
    JSObject r = new JSObject(); r.put("id", casoPendente);
    casoPendente = null;
    call.resolve(r);
  }

  @PluginMethod
  public void biometriaDisponivel(PluginCall call) {
    // Only weak biometrics are checked, matching the authenticator set on the prompt in biometria.
    // Any result other than BIOMETRIC_SUCCESS reports false.
    int r = BiometricManager.from(getContext()).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK);
    JSObject o = new JSObject(); o.put("disponivel", r == BiometricManager.BIOMETRIC_SUCCESS);
    call.resolve(o);
  }

  // Pede biometria do aparelho (face/digital)
  @PluginMethod
  public void biometria(PluginCall call) {
    String motivo = call.getString("motivo", "Abrir o AM LAB");
    FragmentActivity act = getActivity();
    // BiometricPrompt is built and shown on the UI thread. The call resolves only from the
    // callbacks: ok true on success, or ok false plus the system message on error, which includes
    // pressing Cancelar.
    act.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(act,
          ContextCompat.getMainExecutor(act),
          new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
              JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
              JSObject o = new JSObject(); o.put("ok", false); o.put("motivo", String.valueOf(msg));
              call.resolve(o);
            }
          });
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle("AM LAB")
          .setSubtitle(motivo)
          .setNegativeButtonText("Cancelar")
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
          .build();
      prompt.authenticate(info);
    });
  }

  // Liga/desliga os avisos e a atividade ao vivo
  @PluginMethod
  public void configurar(PluginCall call) {
    // Missing options default to true, so configurar({}) turns both on.
    boolean avisos = call.getBoolean("avisos", true);
    boolean aoVivo = call.getBoolean("aoVivo", true);
    // The flags are stored before the worker is scheduled and run below, so both steps happen with
    // the updated values already saved.
    CasosWorker.prefs(getContext()).edit()
        .putBoolean("avisos", avisos).putBoolean("aoVivo", aoVivo).apply();
    // Background checks keep running while either feature is on and stop only when both are off.
    // The live activity is ended separately whenever aoVivo alone is off.
    if (avisos || aoVivo) {
      CasosWorker.agendar(getContext());
      CasosWorker.agoraUmaVez(getContext()); // primeira checagem imediata
    } else {
      CasosWorker.parar(getContext());
    }
    if (!aoVivo) CasosWorker.atividadeAoVivo(getContext(), null);
    call.resolve();
  }

  // Checa agora
  @PluginMethod
  public void sincronizar(PluginCall call) {
    CasosWorker.agoraUmaVez(getContext());
    call.resolve();
  }

  // ─── Aviso instantâneo ─────────────
  @PluginMethod
  public void avisar(PluginCall call) {
    CasosWorker.criarCanais(getContext());
    // Only tipo "mensagem" uses the mensagens channel; any other or missing tipo goes to etapas.
    String canal = "mensagem".equals(call.getString("tipo")) ? "mensagens" : "etapas";
    String id = call.getString("id");
    String titulo = call.getString("titulo", "AM LAB");
    String texto = call.getString("texto", "");
    // The notification number is the hash of id plus the raw title, so the same pair always gives
    // the same number. A missing id uses "teste", and a missing title adds nothing here even
    // though "AM LAB" is shown. Example: id "42" and titulo "X" give "42X".hashCode() = 51610.
    int noId = ((id != null ? id : "teste") + call.getString("titulo", "")).hashCode();
    CasosWorker.notificar(getContext(), canal, noId, titulo, texto, id);
    call.resolve();
  }

  // ─── Atividade ao vivo ──────────────
  // Sem id ou com a opção desligada, encerra a atividade.
  @PluginMethod
  public void aoVivo(PluginCall call) {
    SharedPreferences p = CasosWorker.prefs(getContext());
    // The stored flag wins over the call: with aoVivo off, any request only ends the activity.
    if (!p.getBoolean("aoVivo", true)) { // respeita a opção do cliente
      CasosWorker.atividadeAoVivo(getContext(), null, null, null, 0, null);
      call.resolve();
      return;
    }
    String id = call.getString("id");
    if (id == null) {
      CasosWorker.atividadeAoVivo(getContext(), null, null, null, 0, null);
    } else {
      // etapa and resumo default to empty text and indice to 0; entrega may be null.
      CasosWorker.atividadeAoVivo(getContext(), id,
          call.getString("etapa", ""), call.getString("resumo", ""),
          call.getInt("indice", 0), call.getString("entrega"));
    }
    call.resolve();
  }

  // Widget da tela inicial — o Painel manda o resumo, o aparelho desenha.
  @PluginMethod
  public void atualizarWidget(PluginCall call) {
    // The summary is stored as a raw JSON string, "{}" when absent, and AmWidget.desenhar parses
    // it when drawing.
    CasosWorker.prefs(getContext()).edit()
        .putString("widget", call.getString("resumo", "{}")).apply();
    AmWidget.atualizar(getContext());
    call.resolve();
  }
}
