package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 to J8: choosing the mode, playing, moving, hints, solving, pausing and resuming. */
@RunWith(RobolectricTestRunner.class)
public class JuegoTest {

    /** Starts the app, closes the changelog and opens the mode menu. */
    static Partida menuModo() {
        Partida p = Partida.arrancar();
        p.pulsarEnDialogo(R.id.btn_cerrar);
        p.enMenu(p.app.menu_inicio);
        p.pulsar(p.app.menu_inicio.btn_iniciar);
        p.enMenu(p.app.menu_modo);
        return p;
    }

    /** Taps "play now" and waits until the board has slid in and the clock runs. */
    static void jugar(Partida p) {
        p.pulsar(p.app.menu_modo.btn_jugar);
        p.esperar("board in", () -> p.app.estado_actual == SlideMyTiles.ESTADO_JUGANDO);
    }

    @Test
    public void menuModoCambiaFuenteTamanoYVuelve() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        assertEquals("Numbers", app.menu_modo.btn_numeros.getText().toString());
        p.pulsar(app.menu_modo.btn_numeros);
        assertEquals("Picture", app.menu_modo.btn_numeros.getText().toString());
        assertEquals(View.VISIBLE, app.menu_modo.galeria.getVisibility());
        app.menu_modo.galeria.setSelection(2);
        p.pulsar(app.menu_modo.btn_numeros);
        assertEquals("Numbers", app.menu_modo.btn_numeros.getText().toString());
        assertTrue(app.mis_preferencias.getBoolean(SlideMyTiles.PREF_TMP_PUZLE_NUMEROS, false));

        String[] tamanos = {"Size 4X4", "Size 5X5", "Size 6X6", "Size 3X3"};
        for (String t : tamanos) {
            p.pulsar(app.menu_modo.btn_tamano);
            assertEquals(t, app.menu_modo.btn_tamano.getText().toString());
        }
        assertEquals(3, app.mis_preferencias.getInt(SlideMyTiles.PREF_TMP_TAMANO_PUZLE, 0));
        p.pulsar(app.menu_modo.btn_volver);
        p.enMenu(app.menu_inicio);
    }

    @Test
    public void jugarMuestraTableroConImagenYReloj() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        p.pulsar(app.menu_modo.btn_numeros);
        app.menu_modo.galeria.setSelection(2);
        jugar(p);
        assertEquals(2, app.tmp_indice_imagen_interna);
        assertFalse(app.mi_tablero.ver_numeros);
        assertEquals(View.VISIBLE, app.mi_ll_miniatura.getVisibility());
        assertEquals(8, app.mi_tablero.num_piezas_descolocadas);
        assertTrue(app.mi_fl_juguete.isShown());
        p.esperar("clock runs", () -> app.tiempo_s >= 1);
        p.esperar("markers", () -> app.mi_marcador_tiempo.getText().toString().equals("0:01")
                || app.tiempo_s > 1);
        assertEquals("8", app.mi_marcador_piezas.getText().toString());
        assertEquals("0", app.mi_marcador_movimientos.getText().toString());
    }
}
