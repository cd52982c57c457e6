/*
 * Drives the puzzle through its game flow under Robolectric: choosing source and size in the mode
 * menu, starting a board, dragging pieces, holding the miniature for a hint, solving and entering
 * a record, pausing, and resuming after the activity is destroyed. Each test builds its own
 * session through the Partida helper. It either walks in from the start screen with menuModo and
 * jugar, or starts straight on a board from a position string. In a position string, entry i gives
 * the row,column of piece i, and entries are separated by semicolons. The restore test rebuilds
 * the same shape from the board to compare with the saved preference.
 */
package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing the mode, playing, moving, hints, solving, pausing and resuming. */
@RunWith(RobolectricTestRunner.class)
public class JuegoTest {

    /** Starts the app, closes the changelog and opens the mode menu. */
    static Partida menuModo() {
        Partida p = Partida.arrancarEnMenu();
        p.abrir(p.app.menu_inicio.btn_iniciar, p.app.menu_modo);
        return p;
    }

    /** Taps "play now" and waits until the board has slid in and the clock runs. */
    static void jugar(Partida p) {
        p.pulsar(p.app.menu_modo.btn_jugar);
        // Waiting on the state, not on a fixed delay, lets the slide-in animation take however
        // many frames it needs.
        p.esperar("board in", () -> p.app.estado_actual == SlideMyTiles.ESTADO_JUGANDO);
    }

    @Test
    public void menuModoCambiaFuenteTamanoYVuelve() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        assertEquals("Numbers", app.menu_modo.btn_numeros.getText().toString());
        p.pulsar(app.menu_modo.btn_numeros);
        // The source button toggles between numbers and the built-in picture, and the picture
        // carousel is visible only in picture mode.
        assertEquals("Picture", app.menu_modo.btn_numeros.getText().toString());
        assertEquals(View.VISIBLE, app.menu_modo.galeria.getVisibility());
        app.menu_modo.galeria.setSelection(2);
        p.pulsar(app.menu_modo.btn_numeros);
        assertEquals("Numbers", app.menu_modo.btn_numeros.getText().toString());
        // After toggling back to numbers, the temporary numbers flag reads true, so the menu
        // writes the choice to preferences as it changes.
        assertTrue(app.mis_preferencias.getBoolean(SlideMyTiles.PREF_TMP_PUZLE_NUMEROS, false));

        // The board starts at 3x3, so four taps step through 4, 5 and 6 and wrap back to 3, and
        // the stored size ends as 3.
        String[] tamanos = {"Size 4X4", "Size 5X5", "Size 6X6", "Size 3X3"};
        for (String t : tamanos) {
            p.pulsar(app.menu_modo.btn_tamano);
            assertEquals(t, app.menu_modo.btn_tamano.getText().toString());
        }
        assertEquals(3, app.mis_preferencias.getInt(SlideMyTiles.PREF_TMP_TAMANO_PUZLE, 0));
        p.abrir(app.menu_modo.btn_volver, app.menu_inicio);
    }

    @Test
    public void jugarMuestraTableroConImagenYReloj() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        // One tap switches to picture mode, so the board below uses built-in picture 2 and hides
        // numbers.
        p.pulsar(app.menu_modo.btn_numeros);
        app.menu_modo.galeria.setSelection(2);
        jugar(p);
        assertEquals(2, app.tmp_indice_imagen_interna);
        assertFalse(app.mi_tablero.ver_numeros);
        assertEquals(View.VISIBLE, app.mi_ll_miniatura.getVisibility());
        // A 3x3 board has 8 pieces besides the hole, and every one of them is expected out of
        // place after shuffling.
        assertEquals(8, app.mi_tablero.num_piezas_descolocadas);
        assertTrue(app.mi_fl_juguete.isShown());
        // The time marker is read only after the clock has ticked. The second condition allows for
        // the clock having passed one second before the check runs.
        p.esperar("clock runs", () -> app.tiempo_s >= 1);
        p.esperar("markers", () -> app.mi_marcador_tiempo.getText().toString().equals("0:01")
                || app.tiempo_s > 1);
        assertEquals("8", app.mi_marcador_piezas.getText().toString());
        assertEquals("0", app.mi_marcador_movimientos.getText().toString());
    }

    /** The board's sound pool, to see which effects played. */
    static ShadowSoundPool sonidos(SlideMyTiles app) {
        // The sound pool is a private field, so it is fetched by reflection and wrapped in its
        // Robolectric shadow to ask which resources played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(app, "mi_soundpool"));
    }

    @Test
    public void moverPiezaDeshacerYVolverSiEsCorto() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        jugar(p);
        tablero t = app.mi_tablero;
        int hf = t.hueco_f, hc = t.hueco_c;
        // Directions are signed: ±1 moves along rows and ±2 along columns, as the hole checks
        // below decode. The value must be one that moves a piece, since the full drag expects one
        // move.
        int dir = p.direccionPosible();

        // A drag of only 0.2 of the full length lets the piece go back. No move is counted, the
        // hole stays put and no slide sound plays.
        p.arrastrar(dir, 0.2f);
        assertEquals(0, t.num_movimientos);
        assertEquals(hf, t.hueco_f);
        assertEquals(hc, t.hueco_c);
        assertFalse(sonidos(app).wasResourcePlayed(R.raw.slide));

        // A full drag moves the piece, and the hole shifts the opposite way. For example, dir = 1
        // takes the hole from row hf to hf - 1, and dir = -2 takes it from column hc to hc + 1.
        p.arrastrar(dir, 1f);
        assertEquals(1, t.num_movimientos);
        assertEquals(hf - (Math.abs(dir) == 1 ? dir : 0), t.hueco_f);
        assertEquals(hc - (Math.abs(dir) == 2 ? dir / 2 : 0), t.hueco_c);
        assertTrue(sonidos(app).wasResourcePlayed(R.raw.slide));
        p.esperar("moves marker", () -> app.mi_marcador_movimientos.getText().toString().equals("1"));
        assertEquals(String.valueOf(t.num_piezas_descolocadas), app.mi_marcador_piezas.getText().toString());

        // Dragging the same piece back undoes the move, so the counter drops to 0 instead of
        // rising to 2.
        p.arrastrar(-dir, 1f);
        assertEquals(0, t.num_movimientos);
        assertEquals(hf, t.hueco_f);
        assertEquals(hc, t.hueco_c);
        p.esperar("moves marker", () -> app.mi_marcador_movimientos.getText().toString().equals("0"));
    }

    /** 6x6 picture board with every piece home but the last two of the bottom row. */
    static final String CASI_RESUELTO_6 = casiResuelto(6);

    /**
     * Places each piece i at its home row i / n and column i % n, except that the last two swap
     * columns. For n = 3, pieces 7 and 8 get 2,2 and 2,1, which is exactly CASI_RESUELTO_3.
     */
    static String casiResuelto(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n * n; i++) {
            int f = i / n, c = i % n;
            if (i == n * n - 2) {
                c = n - 1;
            } else if (i == n * n - 1) {
                c = n - 2;
            }
            // The separator is skipped before the first entry, so the string has no leading
            // semicolon.
            sb.append(i == 0 ? "" : ";").append(f).append(',').append(c);
        }
        return sb.toString();
    }

    @Test
    public void pistaMuestraOriginalYMarcaPiezasColocadas() {
        Partida p = Partida.arrancarJuego(6, false, CASI_RESUELTO_6);
        SlideMyTiles app = p.app;
        tablero t = app.mi_tablero;
        // The hint is asked for by touching inside the miniature's touch rectangle, not the board.
        Rect mini = app.mi_marco.rect_imagen_mini_toque;
        p.tocar(MotionEvent.ACTION_DOWN, mini.centerX(), mini.centerY());
        // The hint counter rises on the press itself, before any release.
        assertEquals(1, app.contador_pistas);
        p.esperar("original shown", () -> t.tablero_actualizar == 0);
        // Pixels are sampled at the middle of a piece: piece (0,0) at (medio, medio), and the
        // bottom-right cell 5 pieces across and down on this 6x6 board.
        int medio = t.alto_pieza / 2;
        // A piece in place carries the mark; the hole's cell shows the plain picture.
        assertEquals(Color.rgb(47, 168, 79), app.mi_sview.mi_buffer.getPixel(medio, medio) | 0xff000000);
        int x = t.ancho_pieza * 5 + medio, y = t.alto_pieza * 5 + medio;
        assertEquals(t.imagen_tab.getPixel(x, y), app.mi_sview.mi_buffer.getPixel(x, y));
        // Releasing ends the hint, after which piece (0,0) is drawn again from its own bitmap.
        p.tocar(MotionEvent.ACTION_UP, mini.centerX(), mini.centerY());
        p.esperar("pieces back", () -> !t.ver_img_ori && t.tablero_actualizar == 0);
        assertEquals(t.mis_casillas[0][0].imagen.getPixel(medio, medio), app.mi_sview.mi_buffer.getPixel(medio, medio));

        // A second press and release counts as a second hint.
        p.tocar(MotionEvent.ACTION_DOWN, mini.centerX(), mini.centerY());
        p.tocar(MotionEvent.ACTION_UP, mini.centerX(), mini.centerY());
        assertEquals(2, app.contador_pistas);
        // The clock is stopped so both score computations use the same time. The difference
        // between the scores with one hint and with two must then equal PUNTOS_PISTA.
        app.parar_reloj(false);
        app.calcula_puntuacion();
        int conDos = app.mi_puntuacion;
        app.contador_pistas = 1;
        app.calcula_puntuacion();
        assertEquals(SlideMyTiles.PUNTOS_PISTA, app.mi_puntuacion - conDos);
    }

    /** 3x3 numbers board one move from solved: the hole in cell (2,1), its piece in (2,2). */
    static final String CASI_RESUELTO_3 = "0,0;0,1;0,2;1,0;1,1;1,2;2,0;2,2;2,1";

    @Test
    public void resolverPideNombreGuardaRecordYMuestraTabla() {
        Partida p = Partida.arrancarJuego(3, true, CASI_RESUELTO_3);
        SlideMyTiles app = p.app;
        // Direction -2 moves the hole from column 1 to column 2. This brings the piece at (2,2)
        // home and solves the board.
        p.arrastrar(-2, 1f);
        assertTrue(app.puzle_resuelto);
        assertEquals(0, app.mi_tablero.num_piezas_descolocadas);
        assertTrue(sonidos(app).wasResourcePlayed(R.raw.fanfarria));
        // The time is taken at the moment of solving, so the later check shows the clock stayed
        // still while the final message animated.
        int segundos = app.tiempo_s;
        p.esperar("final message", () -> app.estado_actual == SlideMyTiles.ESTADO_ANIMA_MENSAJE_FINAL
                && app.mi_ll_mensaje_final.getVisibility() == View.VISIBLE);
        assertEquals(segundos, app.tiempo_s);
        assertEquals("Touch to enter your name", app.mi_mf_linea[3].getText().toString());
        // The final message blinks: it must be seen going invisible after it has been visible.
        p.esperar("message blinks", () -> app.mi_ll_mensaje_final.getVisibility() == View.INVISIBLE);

        Rect tab = app.mi_tablero.rect_toque_tab;
        // Touching the board while the final message shows opens the name dialog.
        p.tocar(MotionEvent.ACTION_DOWN, tab.centerX(), tab.centerY());
        Dialog nombre = p.dialogo();
        assertTrue(nombre instanceof DialogoNombreRecord);
        ((EditText) nombre.findViewById(R.id.nombre_record)).setText("   ");
        // A name of only spaces is refused. After 1.5 s of running the loop, the dialog is still
        // open.
        p.pulsar(nombre.findViewById(R.id.btn_ok));
        long fin = System.currentTimeMillis() + 1500;
        p.esperar("blank name kept open", () -> System.currentTimeMillis() > fin);
        assertTrue(nombre.isShowing());
        ((EditText) nombre.findViewById(R.id.nombre_record)).setText("Ana");
        p.pulsarEnDialogo(R.id.btn_ok);

        p.esperar("records shown", () -> p.dialogo() instanceof DialogoRecords && p.dialogo().isShowing());
        TableLayout tabla = p.dialogo().findViewById(R.id.tabla);
        // Row 0 is the header, so the single new record makes two rows.
        assertEquals(2, tabla.getChildCount());
        TableRow fila = (TableRow) tabla.getChildAt(1);
        assertEquals("Ana", ((TextView) fila.getChildAt(1)).getText().toString());
        // The row of the record just saved carries its own background colour, which is checked
        // exactly.
        assertEquals(Color.argb(255, 200, 130, 0), ((ColorDrawable) fila.getBackground()).getColor());
        p.pulsarEnDialogo(R.id.btn_cerrar);
        // Closing the table returns to the mode menu, not the start menu.
        p.enMenu(app.menu_modo);
        assertEquals(SlideMyTiles.ESTADO_MENU, app.estado_actual);
    }

    @Test
    public void cancelarNombreVuelveAlMenu() {
        Partida p = Partida.arrancarJuego(3, true, CASI_RESUELTO_3);
        SlideMyTiles app = p.app;
        p.arrastrar(-2, 1f);
        p.esperar("final message", () -> app.estado_actual == SlideMyTiles.ESTADO_ANIMA_MENSAJE_FINAL);
        Rect tab = app.mi_tablero.rect_toque_tab;
        p.tocar(MotionEvent.ACTION_DOWN, tab.centerX(), tab.centerY());
        // Cancelling the name stores nothing, so the query for numbers at size 3 comes back null.
        p.pulsarEnDialogo(R.id.btn_cancel);
        p.enMenu(app.menu_modo);
        app.mis_records.open();
        assertEquals(null, app.mis_records.leer_records_categoria(true, 3, 10));
        app.mis_records.close();
    }

    @Test
    public void pausaConAtrasMenuOSalirDeLaApp() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        jugar(p);
        // The Back key pauses play and opens the "Game paused" dialog, and cancel there resumes.
        p.tecla(KeyEvent.KEYCODE_BACK);
        assertEquals(SlideMyTiles.ESTADO_PAUSADO, app.estado_actual);
        assertEquals("Game paused", titulo(p.dialogo()));
        p.pulsarEnDialogo(R.id.btn_cancel);
        assertEquals(SlideMyTiles.ESTADO_JUGANDO, app.estado_actual);

        p.tecla(KeyEvent.KEYCODE_MENU);
        assertEquals(SlideMyTiles.ESTADO_PAUSADO, app.estado_actual);
        // From the pause opened by the Menu key, cancel leads to a confirmation dialog. Pausing
        // and resuming the activity must leave it showing. Accepting it returns to the mode menu
        // with juego_flip_actual back at 0.
        p.pulsarEnDialogo(R.id.btn_cancel);
        p.control.pause();
        assertTrue(p.dialogo() instanceof DialogoConfirmar && p.dialogo().isShowing());
        p.control.resume();
        p.pulsarEnDialogo(R.id.btn_ok);
        p.enMenu(app.menu_modo);
        assertEquals(0, app.juego_flip_actual);
    }

    static String titulo(Dialog d) {
        // The title is the first child of the dialog frame. The cast means this only works for
        // dialogs that extend BaseDialogoMenus.
        return ((TextView) ((BaseDialogoMenus) d).mMarcoDialogo.getChildAt(0)).getText().toString();
    }

    @Test
    public void salirYVolverReanudaElJuego() {
        Partida p = menuModo();
        SlideMyTiles app = p.app;
        // One tap makes the board 4x4, which tot_filas on the restored board confirms.
        p.pulsar(app.menu_modo.btn_tamano);
        jugar(p);
        p.arrastrar(p.direccionPosible(), 1f);
        p.esperar("clock runs", () -> app.tiempo_s >= 1);
        // The saved state is read right after pause and before destroy. It is then compared with
        // the board the next launch rebuilds.
        p.control.pause();
        String posiciones = app.mis_preferencias.getString(SlideMyTiles.PREF_ESTADO_POSICION_PIEZAS, "");
        int segundos = app.mis_preferencias.getInt(SlideMyTiles.PREF_ESTADO_TIEMPO_S, -1);
        int puntos = app.mis_preferencias.getInt(SlideMyTiles.PREF_ESTADO_MI_PUNTUACION, -1);
        p.control.stop().destroy();

        Partida otra = Partida.arrancar();
        // The new launch goes straight back into play without passing through the menus.
        otra.esperar("board in", () -> otra.app.estado_actual == SlideMyTiles.ESTADO_JUGANDO);
        SlideMyTiles app2 = otra.app;
        assertEquals(4, app2.mi_tablero.tot_filas);
        assertEquals(1, app2.mi_tablero.num_movimientos);
        assertEquals(segundos, app2.tiempo_s);
        assertEquals(puntos, app2.mi_puntuacion);
        StringBuilder sb = new StringBuilder();
        // Rebuilds the position string from the restored board, taking the row from y and the
        // column from x, for all 16 cells of the 4x4 board.
        for (int i = 0; i < 16; i++) {
            sb.append(i == 0 ? "" : ";").append(app2.mi_tablero.casillero[i / 4][i % 4].y).append(',')
                    .append(app2.mi_tablero.casillero[i / 4][i % 4].x);
        }
        assertEquals(posiciones, sb.toString());
    }

    @Test
    public void salirYVolverReabreElMenu() {
        Partida p = OpcionesTest.menuOpciones();
        // The app is left while the options menu is open, and the next launch must reopen that
        // same menu.
        p.control.pause().stop().destroy();
        Partida otra = Partida.arrancar();
        otra.enMenu(otra.app.menu_opciones);
    }

    @Test
    public void tableroGuardadoDeOtroTamanoVaAlMenuPrincipal() {
        // A 3x3 position string is handed to a size-4 start. The app opens the main menu with no
        // board instead of restoring it.
        Partida p = Partida.arrancarEn(4, true, CASI_RESUELTO_3);
        p.enMenu(p.app.menu_inicio);
        assertEquals(null, p.app.mi_tablero);
    }
}
