/*
 * Starts MainActivity under Robolectric and checks that the AmNativo plugin is loaded with this
 * activity and that the etapas, atividade and mensagens notification channels exist.
 */
package com.obnelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void iniciarCarregaOPluginECriaOsCanais() {
        // An ao_vivo channel created before launch must be gone afterwards, so starting the
        // activity deletes it.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("ao_vivo", "Ao vivo", 3));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals(a, AmNativoPlugin.ativo.getActivity());
        for (String canal : new String[] {"etapas", "atividade", "mensagens"}) {
            assertNotNull(canal, nm.getNotificationChannel(canal));
        }
        assertNull(nm.getNotificationChannel("ao_vivo"));
    }
}
