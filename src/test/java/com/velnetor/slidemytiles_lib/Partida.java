package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app the way the launcher does and drives it as a player would, in real time. */
class Partida {
    ActivityController<? extends Activity> control;
    SlideMyTiles app;

    /** Starts the manifest's launcher activity and waits until the saved state is restored. */
    static Partida arrancar() {
        Partida p = new Partida();
        prepararHost();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        try {
            p.control = Robolectric.buildActivity(
                    Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        p.app = (SlideMyTiles) p.control.get();
        p.esperar("saved state restored", () -> p.app.aplicacion_preparada);
        return p;
    }

    /** The device decodes the tracks, here the host is told their length; its card is mounted. */
    static void prepararHost() {
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Stores a game in progress as the app saves it on leaving, so that the next start resumes it. */
    private static void guardarJuego(int tamano, boolean numeros, String posiciones) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SlideMyTiles", Context.MODE_PRIVATE).edit()
                .putInt(SlideMyTiles.PREF_ESTADO_ESTADO_ACTUAL, SlideMyTiles.ESTADO_JUGANDO)
                .putInt(SlideMyTiles.PREF_TMP_TAMANO_PUZLE, tamano)
                .putBoolean(SlideMyTiles.PREF_TMP_PUZLE_NUMEROS, numeros)
                .putString(SlideMyTiles.PREF_ESTADO_POSICION_PIEZAS, posiciones)
                .commit();
    }

    /** Starts the app, closes the changelog of a first start and waits for the main menu. */
    static Partida arrancarEnMenu() {
        Partida p = arrancar();
        p.pulsarEnDialogo(R.id.btn_cerrar);
        p.enMenu(p.app.menu_inicio);
        return p;
    }

    /** Starts with a stored game. */
    static Partida arrancarEn(int tamano, boolean numeros, String posiciones) {
        guardarJuego(tamano, numeros, posiciones);
        return arrancar();
    }

    /** Starts a stored game and waits until its board has slid in. */
    static Partida arrancarJuego(int tamano, boolean numeros, String posiciones) {
        Partida p = arrancarEn(tamano, numeros, posiciones);
        p.esperar("board in", () -> p.app.estado_actual == SlideMyTiles.ESTADO_JUGANDO);
        return p;
    }

    /**
     * Drags the piece that can move in direccion (1 down, -1 up, 2 right, -2 left, as the board
     * codes them) by fraccion of a piece, in five steps, and lifts the finger.
     */
    void arrastrar(int direccion, float fraccion) {
        tablero t = app.mi_tablero;
        Rect r = direccion == 1 ? t.pieza_abajo_rect : direccion == -1 ? t.pieza_arriba_rect
                : direccion == 2 ? t.pieza_derecha_rect : t.pieza_izquierda_rect;
        assertTrue("no piece moves that way", r != null);
        float lado = app.escalar_dpi(t.ancho_pieza, SlideMyTiles.ESCALA_PANTALLA) * fraccion * Math.signum(direccion);
        float dx = Math.abs(direccion) == 2 ? lado : 0;
        float dy = Math.abs(direccion) == 1 ? lado : 0;
        tocar(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        for (int i = 1; i <= 5; i++) {
            tocar(MotionEvent.ACTION_MOVE, r.centerX() + dx * i / 5, r.centerY() + dy * i / 5);
        }
        tocar(MotionEvent.ACTION_UP, r.centerX() + dx, r.centerY() + dy);
    }

    /** A direction in which some piece can move. */
    int direccionPosible() {
        tablero t = app.mi_tablero;
        return t.pieza_abajo_rect != null ? 1 : t.pieza_arriba_rect != null ? -1 : t.pieza_derecha_rect != null ? 2 : -2;
    }

    /** Presses and releases a key on the activity. */
    void tecla(int codigo) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in steps of 20 ms of its clock and 10 ms of real time until cond holds. */
    void esperar(String que, BooleanSupplier cond) {
        long fin = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for: " + que, System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pantalla();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the menu screen has finished changing and shows the given menu. */
    void enMenu(BaseMenuSMT menu) {
        esperar("menu shown", () -> app.menu_completo.menu_actual == menu && !app.menu_completo.cambiando_menu
                && menu.activado && menu.isShown());
    }

    /** Taps a menu button and waits until the menu it opens is shown. */
    void abrir(View boton, BaseMenuSMT menu) {
        pulsar(boton);
        enMenu(menu);
    }

    /** Taps a visible, enabled view. */
    void pulsar(View v) {
        assertTrue("not clickable: " + v, shadowOf(v).checkedPerformClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog on top and waits until it has closed. */
    void pulsarEnDialogo(int id) {
        Dialog d = dialogo();
        pulsar(d.findViewById(id));
        esperar("dialog closed", () -> !d.isShowing());
    }

    /** One touch event on the screen, at screen pixels. */
    void tocar(int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
        app.mi_ll_pantalla.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws one frame of the window and the dialogs over it, as the screen shows them. */
    Bitmap pantalla() {
        View raiz = app.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        dibujar(raiz, cv);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                cv.drawColor(Color.argb(178, 0, 0, 0));
                dibujar(d.getWindow().getDecorView(), cv);
            }
        }
        return bmp;
    }

    /** Draws a window at the frame time of now, as its view root does on a device. */
    private static void dibujar(View raiz, Canvas cv) {
        Object info = ReflectionHelpers.getField(raiz, "mAttachInfo");
        if (info != null) {
            ReflectionHelpers.setField(info, "mDrawingTime", SystemClock.uptimeMillis());
        }
        raiz.draw(cv);
    }
}
