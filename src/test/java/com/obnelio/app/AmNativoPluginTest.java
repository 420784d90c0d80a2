/*
 * Drives AmNativo the way the Painel does, one bridge command at a time, and checks the printed
 * output together with the phone's state: active notifications, WorkManager requests, the placed
 * widget's texts and the biometric prompt. The rule gives each test a freshly started MainActivity
 * and local Supabase server. The Painel's output formats ("method → result", "aviso id [channel]
 * title | text", "widget: text (colour)") are compared exactly, so they are part of every
 * expectation here.
 */
package com.obnelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obnelio.stubs.Painel;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AmNativo's methods as the Painel calls them through the bridge, and the phone's answers. */
@RunWith(RobolectricTestRunner.class)
public class AmNativoPluginTest {

    /**
     * JUnit runs before and after around each test, so every test starts the app anew and stops
     * the server bound to port 54321 when it ends.
     */
    @Rule
    public final Painel painel = new Painel();

    /** One line of the Painel, with ' for ". */
    private String f(String linha) throws Exception {
        // Every single quote becomes a double quote, so a value written through this helper cannot
        // hold an apostrophe.
        return painel.fazer(linha.replace('\'', '"'));
    }

    private static int avisos() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    /**
     * WorkManager tags each request with its worker's class name, so this returns every
     * CasosWorker request, one-time and periodic alike.
     */
    private static List<WorkInfo> checagens() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(CasosWorker.class.getName()).get();
    }

    /**
     * Only the unique work named casos, which the tests below expect configurar to schedule.
     */
    private static List<WorkInfo> periodica() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("casos").get();
    }

    @Test
    public void avisarPostaNoCanalDoTipoESubstituiOMesmoAviso() throws Exception {
        // The expected id is the hash of case id plus title, so the third call, with the same id
        // and title, replaces the first notice instead of adding one; two active notices confirm
        // it.
        int id = ("c1" + "Oi").hashCode();
        assertTrue(f("avisar {'tipo':'mensagem','id':'c1','titulo':'Oi','texto':'um'}").contains("aviso " + id + " [mensagens] Oi | um"));
        assertTrue(f("avisar {'tipo':'etapa','id':'c2','titulo':'Etapa','texto':'dois'}").contains("[etapas] Etapa | dois"));
        assertTrue(f("avisar {'tipo':'mensagem','id':'c1','titulo':'Oi','texto':'três'}").contains("aviso " + id + " [mensagens] Oi | três"));
        assertEquals(2, avisos());
        // No abrirCaso listener exists yet, so tapping the notice leaves its case pending for
        // casoPendente.
        f("tocar " + id);
        assertEquals("casoPendente → {\"id\":\"c1\"}\n", f("casoPendente {}"));
    }

    @Test
    public void casoTocadoVaiAoPainelOuFicaPendenteUmaVez() throws Exception {
        f("aoVivo {'id':'c7','etapa':'Em produção','resumo':'Maria','indice':4}");
        // The live notice's id is 7 in every expectation, so this taps it.
        f("tocar 7");
        assertEquals("casoPendente → {\"id\":\"c7\"}\n", f("casoPendente {}"));
        // A pending case is handed out once; the second call resolves empty.
        assertEquals("casoPendente → {}\n", f("casoPendente {}"));
        // With a listener the tap arrives as the abrirCaso event, and nothing is left pending.
        f("ouvir abrirCaso");
        assertEquals("abrirCaso {\"id\":\"c7\"}\n", f("tocar 7"));
        assertEquals("casoPendente → {}\n", f("casoPendente {}"));
    }

    @Test
    public void aoVivoMostraAEtapaEOsSegmentosESemIdOuDesligadoRemove() throws Exception {
        String saida = f("aoVivo {'id':'c1','etapa':'Em produção','resumo':'Maria · coroa 11','indice':4,'entrega':'sex, 20/12'}");
        // The expected segments trace indice 4 as step 5 of 7: four blocks in the first colour,
        // the fifth lighter, the last two grey, so the index counts from zero.
        assertTrue(saida, saida.contains("aviso 7 [atividade] Em produção | Maria · coroa 11 · entrega sex, 20/12 | etapa 5 de 7"
                + " | AM LAB · ao vivo / Em produção / Maria · coroa 11 / entrega  / sex, 20/12 / "
                + "[FF2F5CFF] [FF2F5CFF] [FF2F5CFF] [FF2F5CFF] [FF7F9BFF] [33808080] [33808080]"));
        assertTrue(f("aoVivo {}").contains("aviso 7 removido"));

        f("aoVivo {'id':'c1','etapa':'Em produção','resumo':'Maria','indice':4}");
        // Turning aoVivo off removes the live notice, and later aoVivo calls post nothing.
        assertTrue(f("configurar {'avisos':true,'aoVivo':false}").contains("aviso 7 removido"));
        assertFalse(f("aoVivo {'id':'c1','etapa':'Em produção','resumo':'Maria','indice':4}").contains("aviso 7"));
    }

    @Test
    public void atualizarWidgetDesenhaContagensLinhasEPontos() throws Exception {
        // The summary travels as a JSON string inside the call data; it is sent before any widget
        // is placed, and placing one afterwards draws it.
        f("atualizarWidget {'resumo':'{\\'andamento\\':2,\\'hoje\\':1,\\'itens\\':"
                + "[{\\'id\\':\\'c1\\',\\'t\\':\\'Maria\\',\\'s\\':\\'aprovar\\'},{\\'id\\':\\'c2\\',\\'t\\':\\'João\\',\\'s\\':\\'hoje\\'}]}'}");
        // The widget placed afterwards draws the stored summary on onUpdate.
        assertEquals("widget: 2 (FFF5F5F7) / em andamento · 1 hoje (FF8E8E93) / ● (FF4F7BFF) / Maria (FFF5F5F7) / aprovar (FF7F9BFF) / "
                + "● (FFF5F5F7) / João (FFF5F5F7) / hoje (FF8E8E93) / \n", f("widget"));
        // A summary that is not JSON still resolves, and the placed widget falls back to zero with
        // its empty-state text.
        assertEquals("atualizarWidget → {}\nwidget: 0 (FFF5F5F7) / nenhum caso em andamento (FF8E8E93) / \n",
                f("atualizarWidget {'resumo':'nada'}"));
    }

    @Test
    public void configurarAgendaOuParaEDesligarAoVivoRemoveOAviso() throws Exception {
        f("configurar {'avisos':true,'aoVivo':true}");
        assertEquals(1, periodica().size());
        assertEquals(WorkInfo.State.ENQUEUED, periodica().get(0).getState());
        // Two tagged requests, the periodic one among them, so configurar also enqueues a one-time
        // check.
        assertEquals(2, checagens().size());

        f("aoVivo {'id':'c1','etapa':'Em produção','resumo':'Maria','indice':4}");
        assertTrue(f("configurar {'avisos':false,'aoVivo':false}").contains("aviso 7 removido"));
        // Turning both options off cancels the periodic work.
        assertEquals(WorkInfo.State.CANCELLED, periodica().get(0).getState());
    }

    @Test
    public void sincronizarEnfileiraUmaChecagem() throws Exception {
        f("sincronizar {}");
        assertEquals(1, checagens().size());
        // sincronizar adds no unique periodic work.
        assertTrue(periodica().isEmpty());
    }

    @Test
    public void biometriaDisponivelEOResultadoDaDigital() throws Exception {
        // "biometria sim|nao" only sets the phone's answer and prints nothing, so the
        // concatenation holds just the call's result.
        assertEquals("biometriaDisponivel → {\"disponivel\":false}\n", f("biometria nao") + f("biometriaDisponivel {}"));
        assertEquals("biometriaDisponivel → {\"disponivel\":true}\n", f("biometria sim") + f("biometriaDisponivel {}"));
        assertEquals("biometria → em aberto\n", f("biometria {'motivo':'Entrar'}"));
        // A failed try leaves the prompt open, so nothing resolves yet.
        assertEquals("", f("digital falha"));
        assertEquals("biometria → {\"ok\":true}\n", f("digital ok"));
        f("biometria {}");
        // A lockout error resolves ok false, with the error's text as motivo.
        assertEquals("biometria → {\"ok\":false,\"motivo\":\"Muitas tentativas\"}\n", f("digital erro"));
    }
}
