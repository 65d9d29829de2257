package com.dalbenex.pdatest;

import android.view.View;

/** Una prueba individual. start() crea y devuelve la vista; stop() libera recursos. */
abstract class PdaTest {
    /**
     * Every test shows its UI through act and reports through rep. Both are fixed for the test's
     * lifetime.
     */
    protected final TestActivity act;
    protected final Reporter rep;

    PdaTest(TestActivity act, Reporter rep) {
        this.act = act;
        this.rep = rep;
    }

    /** Construye la UI de la prueba y devuelve su vista raíz. */
    abstract View start();

    /** Libera recursos (hilos, sensores, etc.). Por defecto no hace nada. */
    void stop() { }
}
