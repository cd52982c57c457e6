/*
 * Exercises the screens reached from the start menu. These are the records table with its filters;
 * the dialogs for volume, frame colour and graphic quality; the two board options; the help texts;
 * exit; background music; and the ad banner. The volume and colour dialogs apply each change to
 * the running app at once, store it in preferences on OK and put back the previous values on
 * cancel, and the tests check both sides. Timed behaviour is driven by advancing Robolectric's
 * main looper clock.
 */
package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velnetor.lib.publicidad_admob.LinearLayout_Publicidad;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Records, options, help, exit, music and the banner. */
@RunWith(RobolectricTestRunner.class)
public class OpcionesTest {

    static Partida menuOpciones() {
        Partida p = Partida.arrancarEnMenu();
        p.abrir(p.app.menu_inicio.btn_opciones, p.app.menu_opciones);
        return p;
    }

    /**
     * Reads the text of one cell. Row 0 is the header, so data starts at row 1.
     */
    static String celda(TableLayout tabla, int fila, int columna) {
        return ((TextView) ((TableRow) tabla.getChildAt(fila)).getChildAt(columna)).getText().toString();
    }

    @Test
    public void recordsMuestraTipoYTamanoYVuelve() {
        // Records are inserted into the database before launch, one each for numbers 3x3, pictures
        // 3x3 and numbers 4x4.
        Records r = new Records(RuntimeEnvironment.getApplication());
        r.open();
        r.insertar_record(900, 50, 20, "Numeros3", 3, true);
        r.insertar_record(800, 50, 20, "Imagen3", 3, false);
        r.insertar_record(700, 50, 20, "Numeros4", 4, true);
        r.close();
        Partida p = Partida.arrancarEnMenu();
        p.pulsar(p.app.menu_inicio.btn_records);
        DialogoRecords d = (DialogoRecords) p.dialogo();
        View raiz = d.getWindow().getDecorView();
        // Both filter buttons must have a size and lie wholly inside the dialog's decor view, with
        // nothing clipped.
        for (View b : new View[] {d.btn_numerico, d.btn_tamano}) {
            Rect visible = new Rect();
            assertTrue("not whole on screen: " + b, b.getWidth() > 0 && b.getHeight() > 0 && b.getGlobalVisibleRect(visible)
                    && visible.width() == b.getWidth() && visible.height() == b.getHeight()
                    && new Rect(0, 0, raiz.getWidth(), raiz.getHeight()).contains(visible));
        }
        TableLayout tabla = d.findViewById(R.id.tabla);
        assertEquals("Numeros3", celda(tabla, 1, 1));
        assertEquals("900", celda(tabla, 1, 2));
        // The type button toggles Numbers to Pictures, and the size button steps 3, 4, 5, 6 and
        // wraps to 3. Each change reloads the first data row.
        p.pulsar(d.btn_numerico);
        assertEquals("Pictures", d.btn_numerico.getText().toString());
        assertEquals("Imagen3", celda(tabla, 1, 1));
        p.pulsar(d.btn_numerico);
        p.pulsar(d.btn_tamano);
        assertEquals("4X4", d.btn_tamano.getText().toString());
        assertEquals("Numeros4", celda(tabla, 1, 1));
        p.pulsar(d.btn_tamano);
        p.pulsar(d.btn_tamano);
        p.pulsar(d.btn_tamano);
        assertEquals("3X3", d.btn_tamano.getText().toString());
        p.pulsarEnDialogo(R.id.btn_cerrar);
        p.enMenu(p.app.menu_inicio);
    }

    @Test
    public void volumenAplicaAlMomentoGuardaConOkYRestauraConCancelar() {
        Partida p = menuOpciones();
        SlideMyTiles app = p.app;
        // 0.28 is set directly, and the dialog shows progress 50 for it. Cancel must bring back
        // exactly 0.28, even though progress 50 maps to 0.2825.
        app.vol_musica = 0.28f;
        p.pulsar(app.menu_opciones.btn_volumen);
        Dialog d = p.dialogo();
        SeekBar musica = d.findViewById(R.id.barra_m);
        SeekBar efectos = d.findViewById(R.id.barra_e);
        assertEquals(50, musica.getProgress());
        assertEquals(100, efectos.getProgress());
        // Moving a bar sets the app volume and the media player at once: music 57 gives 0.355,
        // music 50 gives 0.2825, and effects 14 gives 0.035.
        musica.setProgress(57);
        assertEquals(0.355f, app.vol_musica, 1e-4);
        assertEquals(0.355f, shadowOf(app.mi_mediaplayer).getLeftVolume(), 1e-4);
        musica.setProgress(50);
        assertEquals(0.2825f, app.vol_musica, 1e-4);
        efectos.setProgress(14);
        assertEquals(0.035f, app.vol_efectos, 1e-4);
        p.pulsarEnDialogo(R.id.btn_cancel);
        assertEquals(0.28f, app.vol_musica, 1e-4);
        assertEquals(1f, app.vol_efectos, 1e-4);
        p.enMenu(app.menu_opciones);

        p.pulsar(app.menu_opciones.btn_volumen);
        d = p.dialogo();
        ((SeekBar) d.findViewById(R.id.barra_m)).setProgress(86);
        // With music at 86 and mute pressed, the player goes silent and the bar is disabled. OK
        // stores 0.75 for music and 0 for the toggle.
        p.pulsar(d.findViewById(R.id.sin_sonido));
        assertEquals(0f, shadowOf(app.mi_mediaplayer).getLeftVolume(), 1e-4);
        assertFalse(d.findViewById(R.id.barra_m).isEnabled());
        p.pulsarEnDialogo(R.id.btn_ok);
        assertEquals(0.75f, app.mis_preferencias.getFloat(SlideMyTiles.PREF_VOLUMEN_MUSICA, 0), 1e-4);
        assertEquals(0f, app.mis_preferencias.getFloat(SlideMyTiles.PREF_VOLUMEN_TOGGLE, 1), 1e-4);
    }

    @Test
    public void colorDelMarcoTineVistaPreviaYElSiguienteJuego() {
        Partida p = menuOpciones();
        SlideMyTiles app = p.app;
        int antes = app.color_marco;
        p.pulsar(app.menu_opciones.btn_color);
        DialogoColorMarco d = (DialogoColorMarco) p.dialogo();
        // The red bar opens at 3 for the current frame colour.
        assertEquals(3, ((SeekBar) d.findViewById(R.id.barra_r)).getProgress());
        ((SeekBar) d.findViewById(R.id.barra_g)).setProgress(8);
        // The preview tint appears later, so the test waits for the progress view to hide and a
        // background to be set.
        p.esperar("preview tinted", () -> d.findViewById(R.id.preview_pb).getVisibility() == View.INVISIBLE
                && d.findViewById(R.id.preview_ll).getBackground() != null);
        p.pulsarEnDialogo(R.id.btn_cancel);
        assertEquals(antes, app.color_marco);
        p.enMenu(app.menu_opciones);

        p.pulsar(app.menu_opciones.btn_color);
        Dialog d2 = p.dialogo();
        ((SeekBar) d2.findViewById(R.id.barra_r)).setProgress(8);
        ((SeekBar) d2.findViewById(R.id.barra_g)).setProgress(3);
        ((SeekBar) d2.findViewById(R.id.barra_b)).setProgress(0);
        ((SeekBar) d2.findViewById(R.id.barra_pm)).setProgress(3);
        // Bars at 8, 3, 0 and 3 must store rgb(255, 95, 0) as the colour and 99 as the mid point.
        p.pulsarEnDialogo(R.id.btn_ok);
        assertEquals(Color.rgb(255, 95, 0), app.mis_preferencias.getInt(SlideMyTiles.PREF_COLOR_MARCO, 0));
        assertEquals(99, app.mis_preferencias.getInt(SlideMyTiles.PREF_COLOR_MARCO_PM, 0));
        p.enMenu(app.menu_opciones);

        p.abrir(app.menu_opciones.btn_volver, app.menu_inicio);
        p.abrir(app.menu_inicio.btn_iniciar, app.menu_modo);
        JuegoTest.jugar(p);
        // The next game's frame uses the saved tint, and a pixel on the frame's edge near its
        // corner comes out clearly red.
        assertEquals(Color.rgb(255, 95, 0), app.mi_marco.mi_tinte);
        assertEquals(99, app.mi_marco.punto_medio_tinte);
        int borde = app.mi_marco.mi_bitmap.getPixel(app.mi_marco.vertice_x + 2, app.mi_marco.vertice_y + 40);
        assertTrue(Color.red(borde) > Color.blue(borde) + 100);
    }

    @Test
    public void calidadCiclaYPideReiniciar() {
        Partida p = menuOpciones();
        SlideMyTiles app = p.app;
        View boton = app.menu_opciones.btn_calidades;
        assertNotNull(boton);
        // The quality button alternates between High and Medium.
        assertEquals("Graphic quality\nHigh", ((TextView) boton).getText().toString());
        p.pulsar(boton);
        assertEquals("Graphic quality\nMedium", ((TextView) boton).getText().toString());
        p.pulsar(boton);
        assertEquals("Graphic quality\nHigh", ((TextView) boton).getText().toString());
        // The third tap leaves Medium pending, and leaving with a change pending asks about a
        // restart.
        p.pulsar(boton);
        p.tecla(KeyEvent.KEYCODE_BACK);
        assertEquals("Quality change", JuegoTest.titulo(p.dialogo()));
        p.pulsarEnDialogo(R.id.btn_cancel);
        p.enMenu(app.menu_inicio);
        // Cancelling returns to the main menu without applying the change, so calidad_actual stays
        // 0.
        assertEquals(0, app.calidad_actual);

        p.abrir(app.menu_inicio.btn_opciones, app.menu_opciones);
        p.pulsar(boton);
        p.pulsar(app.menu_opciones.btn_volver);
        // Accepting closes the app, and after pause the stored quality is 1.
        p.pulsarEnDialogo(R.id.btn_ok);
        p.esperar("app closed", () -> app.isFinishing());
        p.control.pause();
        assertEquals(1, app.mis_preferencias.getInt(SlideMyTiles.PREF_CALIDAD_GRAFICA, 0));
    }

    @Test
    public void casillasMarcadasYMovimientoSuaveSeGuardanYLosUsaElTablero() {
        Partida p = menuOpciones();
        SlideMyTiles app = p.app;
        // The in-place option switches to tinting and stores false for marking. The smooth-move
        // checkbox is toggled through its title.
        p.pulsar(app.menu_opciones.btn_casillas_bien);
        assertEquals("Pieces in place\nTint", app.menu_opciones.btn_casillas_bien.getText().toString());
        assertFalse(app.mis_preferencias.getBoolean(SlideMyTiles.PREF_MARCAR_CASILLA_BIEN_EN_VEZ_DE_TINTAR, true));
        p.pulsar(app.menu_opciones.chk_mov_suave.titulo);
        assertFalse(app.mis_preferencias.getBoolean(SlideMyTiles.PREF_MOVIMIENTO_SUAVE, true));

        p.abrir(app.menu_opciones.btn_volver, app.menu_inicio);
        p.abrir(app.menu_inicio.btn_iniciar, app.menu_modo);
        JuegoTest.jugar(p);
        // With tinting, the board has no mark bitmap, and with smooth movement off a drag leaves
        // the buffer unchanged. Setting the field directly then turns repainting on.
        assertNull(app.mi_tablero.marca_pieza_bien);
        assertFalse(arrastreRepinta(p));
        app.movimiento_suave = true;
        assertTrue(arrastreRepinta(p));
    }

    /** Whether the board shows the piece moving while the finger drags it. */
    static boolean arrastreRepinta(Partida p) {
        tablero t = p.app.mi_tablero;
        // Uses whichever of the two piece rectangles is set, with the sign paired to it. The
        // finger moves 12 px further on each of four steps, 48 px in all.
        android.graphics.Rect r = t.pieza_abajo_rect != null ? t.pieza_abajo_rect : t.pieza_arriba_rect;
        int signo = t.pieza_abajo_rect != null ? 1 : -1;
        // The buffer is copied because the drag draws into the live buffer, and comparing it with
        // itself would always match.
        Bitmap antes = p.app.mi_sview.mi_buffer.copy(Bitmap.Config.ARGB_8888, false);
        p.tocar(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        for (int i = 1; i <= 4; i++) {
            p.tocar(MotionEvent.ACTION_MOVE, r.centerX(), r.centerY() + signo * 12 * i);
        }
        boolean repinta = !antes.sameAs(p.app.mi_sview.mi_buffer);
        // Cancelling the touch ends the drag, so the board is left ready for the next call.
        p.tocar(MotionEvent.ACTION_CANCEL, r.centerX(), r.centerY());
        return repinta;
    }

    @Test
    public void ayudaAcercaYChangelogMuestranSuTexto() {
        Partida p = Partida.arrancarEnMenu();
        SlideMyTiles app = p.app;
        p.abrir(app.menu_inicio.btn_ayuda, app.menu_ayuda);
        View[] botones = {app.menu_ayuda.btn_ayuda, app.menu_ayuda.btn_acerca, app.menu_ayuda.btn_changelog};
        String[] titulos = {"Help", "SlideMyTiles! Lite (Preview) v1.0", "What is new"};
        int[] textos = {R.string.ayuda_texto, R.string.acerca_texto, R.string.changelog_texto};
        // Titles and texts are checked in button order: help, about, changelog. After each one the
        // help menu must be back.
        for (int i = 0; i < 3; i++) {
            p.pulsar(botones[i]);
            Dialog d = p.dialogo();
            assertEquals(titulos[i], JuegoTest.titulo(d));
            assertEquals(app.getString(textos[i]), ((TextView) d.findViewById(R.id.txt_mensaje)).getText().toString());
            p.pulsarEnDialogo(R.id.btn_cerrar);
            p.enMenu(app.menu_ayuda);
        }
        p.abrir(app.menu_ayuda.btn_volver, app.menu_inicio);
    }

    @Test
    public void salirConfirmaParaLaMusicaYTermina() {
        Partida p = Partida.arrancarEnMenu();
        SlideMyTiles app = p.app;
        // Back on the main menu asks to exit. Cancel keeps the music playing, while confirming
        // from the Exit button stops it and sets its volume to 0.
        p.tecla(KeyEvent.KEYCODE_BACK);
        assertEquals("Exit", JuegoTest.titulo(p.dialogo()));
        p.pulsarEnDialogo(R.id.btn_cancel);
        p.enMenu(app.menu_inicio);
        assertTrue(app.mi_mediaplayer.isPlaying());
        p.pulsar(app.menu_inicio.btn_salir);
        p.pulsarEnDialogo(R.id.btn_ok);
        p.esperar("app closed", () -> app.isFinishing());
        assertFalse(app.mi_mediaplayer.isPlaying());
        assertEquals(0f, shadowOf(app.mi_mediaplayer).getLeftVolume(), 0f);
    }

    @Test
    public void musicaSigueLaColaYVuelveAlPrincipio() {
        Partida p = Partida.arrancarEnMenu();
        SlideMyTiles app = p.app;
        // Three tracks are queued. Each change goes to (antes + 1) % 3, so four changes include a
        // wrap from 2 to 0.
        assertEquals(3, app.cola_musica.size());
        assertTrue(app.mi_mediaplayer.isPlaying());
        for (int i = 0; i < 4; i++) {
            int antes = app.musica_actual;
            p.esperar("next track", () -> app.musica_actual != antes);
            assertEquals((antes + 1) % 3, app.musica_actual);
            assertTrue(app.mi_mediaplayer.isPlaying());
        }
        // After the wrap, the player is still in the STARTED state.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(app.mi_mediaplayer).getState());
    }

    @Test
    public void bannerSeRefrescaConHuecoMinimoSeParaEnJuegoYSeLibera() {
        Partida p = Partida.arrancarEnMenu();
        SlideMyTiles app = p.app;
        LinearLayout_Publicidad banner = app.ll_mi_anuncio;
        TextView anuncio = (TextView) banner.getChildAt(0);
        assertEquals("Ad banner", anuncio.getText().toString());
        // Each text check follows a menu change. After 21 s the text reads #1. A change made at
        // once keeps #1. Twenty more seconds give #2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        p.abrir(app.menu_inicio.btn_ayuda, app.menu_ayuda);
        assertEquals("Ad banner #1", anuncio.getText().toString());
        p.abrir(app.menu_ayuda.btn_volver, app.menu_inicio);
        assertEquals("Ad banner #1", anuncio.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        p.abrir(app.menu_inicio.btn_iniciar, app.menu_modo);
        assertEquals("Ad banner #2", anuncio.getText().toString());

        // During play the banner's timer field is null, and it is set again once play is left for
        // the mode menu.
        JuegoTest.jugar(p);
        assertNull(ReflectionHelpers.getField(banner, "timer_anuncio"));
        p.tecla(KeyEvent.KEYCODE_BACK);
        p.pulsarEnDialogo(R.id.btn_ok);
        p.enMenu(app.menu_modo);
        assertNotNull(ReflectionHelpers.getField(banner, "timer_anuncio"));

        // A timer tick that posts a load just before the app is destroyed.
        p.control.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Calling refrescar_anuncio after stop queues work that then runs after destroy. The
        // checks expect the app's banner field to be null and the text to be cleared.
        banner.refrescar_anuncio();
        p.control.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.ll_mi_anuncio);
        assertEquals("", anuncio.getText().toString());
    }
}
