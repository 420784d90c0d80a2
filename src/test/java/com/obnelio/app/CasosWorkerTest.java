/*
 * Runs CasosWorker through WorkManager against tables loaded into the local Supabase server, then
 * checks what the run posts, stores or schedules. Each check enqueues a one-time run with
 * sincronizar and then meets its constraints with the rede command, so the synchronous executor
 * runs it at once. entrar stores a session under the same preferences key that Supa.sessao reads.
 * The first run with a session only records a baseline, so changes show up on a later run.
 */
package com.obnelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obnelio.stubs.Painel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CasosWorker.doWork as WorkManager runs it, against the Supabase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CasosWorkerTest {

    @Rule
    public final Painel painel = new Painel();

    /**
     * Single quotes are swapped for double quotes in supabase(); a null due gives a JSON null, so
     * due_at is present either way.
     */
    private static String caso(String id, String status, String due) {
        return "{'id':'" + id + "','code':'AM-" + id + "','status':'" + status + "','work_type':'Coroa unitária',"
                + "'teeth':[11],'due_at':" + (due == null ? "null" : "'" + due + "'")
                + ",'patient_name':'Maria Alves','updated_at':'2026-12-18T09:00:00+00:00'}";
    }

    /** The lab's tables now hold these cases, plus other tables' entries. */
    private void supabase(String casos, String outras) throws Exception {
        // outras must begin with a comma; a table given again there, as case_events is below,
        // takes the place of the empty one.
        painel.supabase.carregar(("{'profiles':[{'id':'u-tec','full_name':'Bruno Lima'}],'cases':[" + casos + "]"
                + ",'case_events':[],'case_messages':[]" + outras + "}").replace('\'', '"'));
    }

    /** One check now: what the Painel printed after it. */
    private String checar() throws Exception {
        painel.fazer("sincronizar {}");
        // The run's notices print on this second command, once rede has let it run.
        return painel.fazer("rede");
    }

    private WorkInfo ultimaChecagem() throws Exception {
        // get(0) relies on a single tagged request, which holds because none of these tests calls
        // configurar.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(CasosWorker.class.getName()).get().get(0);
    }

    private void entrar() throws Exception {
        // The user is u-ana, so messages by u-ana count as the user's own.
        painel.fazer("entrar {\"access_token\":\"t\",\"user\":{\"id\":\"u-ana\"}}");
    }

    @Test
    public void semSessaoNadaEPara() throws Exception {
        supabase(caso("c1", "em_desenho", null), "");
        assertEquals("", checar());
        // Without a session the run does nothing and ends as SUCCEEDED rather than asking for a
        // retry.
        assertEquals(WorkInfo.State.SUCCEEDED, ultimaChecagem().getState());
    }

    @Test
    public void falhaNaConsultaTentaDeNovo() throws Exception {
        entrar();
        // With no tables at all the query answers 404, Supa.get returns null, and the run is
        // retried: ENQUEUED again after one attempt.
        painel.supabase.carregar("{}");
        assertEquals("", checar());
        assertEquals(WorkInfo.State.ENQUEUED, ultimaChecagem().getState());
        assertEquals(1, ultimaChecagem().getRunAttemptCount());
    }

    @Test
    public void primeiraVezSoGuardaABaseDepoisAvisaAEtapa() throws Exception {
        entrar();
        String msg = ",'case_messages':[{'id':'m1','case_id':'c1','author_id':'u-tec','body':'Oi','created_at':'2099-01-01T00:00:00+00:00'}]";
        supabase(caso("c1", "em_desenho", null), msg);
        String saida = checar();
        // The baseline run posts nothing, even for a message dated 2099.
        assertFalse(saida, saida.contains("[etapas]") || saida.contains("[mensagens]"));

        supabase(caso("c1", "aguardando_aprovacao", null), "");
        saida = checar();
        // Moving from em_desenho to aguardando_aprovacao posts the etapas notice, with the
        // patient's first name and tooth 11 as coroa 11.
        assertTrue(saida, saida.contains("[etapas] Desenho pronto para aprovar | Maria · coroa 11. Gire a peça e aprove pelo app."));
        assertEquals(WorkInfo.State.SUCCEEDED, ultimaChecagem().getState());
    }

    @Test
    public void novaDataDeEntregaAvisaComOMotivoDoEvento() throws Exception {
        entrar();
        supabase(caso("c1", "em_producao", "2026-12-22T12:00:00+00:00"), "");
        checar();
        supabase(caso("c1", "em_producao", "2026-12-23T12:00:00+00:00"), ",'case_events':["
                + "{'case_id':'c1','note':'antigo','created_at':'2026-12-17T10:00:00+00:00'},"
                + "{'case_id':'c1','note':'Falta o modelo','created_at':'2026-12-18T10:00:00+00:00'},"
                + "{'case_id':'c1','note':null,'created_at':'2026-12-18T11:00:00+00:00'},"
                + "{'case_id':'c2','note':'outro caso','created_at':'2026-12-18T12:00:00+00:00'}]");
        String saida = checar();
        // The due date moves from the 22nd to the 23rd; the expected motivo is the 10:00 note,
        // since the later c1 event has a null note and the 12:00 one belongs to c2.
        assertTrue(saida, saida.contains("[etapas] A data de entrega mudou | Maria · coroa 11: nova data qua, 23/12. Motivo: Falta o modelo"));
    }

    @Test
    public void mensagemDeOutroAvisaUmaVezComOPrimeiroNome() throws Exception {
        entrar();
        supabase(caso("c1", "em_desenho", null), "");
        checar();
        supabase(caso("c1", "em_desenho", null), ",'case_messages':["
                + "{'id':'m1','case_id':'c1','author_id':'u-tec','body':'Desenho pronto','created_at':'2099-01-01T00:00:00+00:00'},"
                + "{'id':'m2','case_id':'c1','author_id':'u-ana','body':'Minha','created_at':'2099-01-02T00:00:00+00:00'}]");
        String saida = checar();
        // Another author's message shows their first name plus AM LAB; m2, written by the user,
        // posts nothing.
        assertTrue(saida, saida.contains("[mensagens] Bruno · AM LAB | Desenho pronto"));
        assertFalse(saida, saida.contains("Minha"));

        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // With every notice cleared, a further run still posts no message notice, so the run does
        // not depend on the notice staying active.
        saida = checar();
        assertFalse(saida, saida.contains("[mensagens]"));
    }

    @Test
    public void resumoDoWidgetEAtividadeDoCasoQueMaisPedeAtencao() throws Exception {
        entrar();
        // Due at 12:00 UTC on today's date in the default time zone, which the expected hoje count
        // of 1 relies on.
        String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "T12:00:00+00:00";
        supabase(caso("c1", "em_producao", hoje) + "," + caso("c2", "entregue", null) + ","
                + caso("c3", "aguardando_aprovacao", null) + "," + caso("c4", "revisao", null) + ","
                + caso("c5", "confirmado", null), "");
        String saida = checar();
        JSONObject w = new JSONObject(CasosWorker.prefs(RuntimeEnvironment.getApplication()).getString("widget", ""));
        // Four of the five cases count as in progress; the widget summary keeps three items, the
        // second of them shown as aprovar.
        assertEquals(4, w.getInt("andamento"));
        assertEquals(1, w.getInt("hoje"));
        assertEquals(3, w.getJSONArray("itens").length());
        assertEquals("aprovar", w.getJSONArray("itens").getJSONObject(1).getString("s"));
        // The live notice follows the case awaiting approval, at step 4 of 7.
        assertTrue(saida, saida.contains("aviso 7 [atividade] Desenho para aprovar | Maria · coroa 11 | etapa 4 de 7"));
    }
}
