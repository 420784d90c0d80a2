package com.obnelio.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Indica se a activity está em primeiro plano (entre onResume e onPause). */
    static volatile boolean emUso = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the Capacitor bridge.
        registerPlugin(AmNativoPlugin.class);
        super.onCreate(savedInstanceState);
        lerCaso(getIntent());
    }

    /** Recebe o caso de um aviso tocado com a activity já aberta. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lerCaso(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        emUso = true;
    }

    @Override
    public void onPause() {
        emUso = false;
        super.onPause();
    }

    private void lerCaso(Intent intent) {
        String caso = intent != null ? intent.getStringExtra("caso") : null;
        if (caso != null) {
            AmNativoPlugin.abrirCaso(caso);
            // Removing the extra keeps the same intent from reopening the case again later.
            intent.removeExtra("caso");
        }
    }
}
