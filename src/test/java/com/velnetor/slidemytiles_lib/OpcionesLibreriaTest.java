/*
 * Covers what changes when the library is launched by a subclass that sets caller options before
 * onCreate. These cases are the full version with external pictures from the gallery and camera,
 * the rating picture at start, and a device without a camera. It also forces a bitmap allocation
 * that cannot succeed and follows the app to the out-of-memory screen. External pictures live in a
 * SlideMyTiles folder on external storage. Tests seed that folder with JPEGs before launch and
 * answer the picker and camera requests through Robolectric's activity shadow.
 */
package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** The memory error screen and the options that a caller of the library sets. */
@RunWith(RobolectricTestRunner.class)
public class OpcionesLibreriaTest {

    /** A caller that joins the library as the full version, with the resources of this app. */
    public static class VersionCompleta extends SlideMyTiles {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // These settings are applied before super.onCreate, so they are already in place while
            // the base activity builds itself.
            p_korea(false);
            p_nom_package("com.velnetor.slidemytiles_lite");
            p_smpnst(false);
            super.onCreate(savedInstanceState);
        }
    }

    /** A caller that asks for the rating picture. */
    public static class ConRating extends SlideMyTiles {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // With both flags true, the start is expected to show DialogoRatingKorea.
            p_korea(true);
            p_nom_package("com.velnetor.slidemytiles_lite");
            p_smpnst(true);
            super.onCreate(savedInstanceState);
        }
    }

    /** Host setting for a device without a camera. */
    @Implements(Camera.class)
    public static class SinCamara {
        @Implementation
        protected static Camera open() {
            // Opening the camera throws, and that is how the camera-less test makes the app see no
            // camera.
            throw new RuntimeException("no camera");
        }
    }

    static Partida arrancar(Class<? extends SlideMyTiles> clase) {
        Partida p = new Partida();
        // Partida.prepararHost runs before the activity is built. Robolectric's setup() then takes
        // the activity through create, start and resume.
        Partida.prepararHost();
        p.control = Robolectric.buildActivity(clase).setup();
        p.app = (SlideMyTiles) p.control.get();
        return p;
    }

    static Partida menuModoCompleto() {
        Partida p = arrancar(VersionCompleta.class);
        // The test waits for aplicacion_preparada before closing the changelog, because the app is
        // not yet ready when setup returns.
        p.esperar("saved state restored", () -> p.app.aplicacion_preparada);
        p.pulsarEnDialogo(R.id.btn_cerrar);
        p.enMenu(p.app.menu_inicio);
        p.abrir(p.app.menu_inicio.btn_iniciar, p.app.menu_modo);
        return p;
    }

    static File carpeta() {
        return new File(Environment.getExternalStorageDirectory(), "SlideMyTiles");
    }

    static void foto(File f, int color) throws IOException {
        // An 800x600 JPEG filled with one colour lets later checks tell, from a centre pixel,
        // which picture the board used.
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Parent folders are created so a picture can be written before the app has made its
        // folder.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Answers the picker or camera that the app started, as the device does. */
    static void responderFoto(Partida p, String accion, int color) throws IOException {
        // Takes the next activity started for a result and checks its action. It writes the
        // picture to the output URI the app put in the intent. It then delivers RESULT_OK with
        // that URI as data, as a device picker or camera would.
        ShadowActivity.IntentForResult pedido = shadowOf(p.app).getNextStartedActivityForResult();
        assertEquals(accion, pedido.intent.getAction());
        Uri salida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        foto(new File(salida.getPath()), color);
        shadowOf(p.app).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(salida));
    }

    @Test
    public void sinMemoriaMuestraErrorYTerminaAmbas() {
        Partida p = Partida.arrancar();
        // A 60000x60000 bitmap cannot be allocated, which starts the app's retry path. The call
        // runs on its own thread because those retries wait.
        Thread t = new Thread(() -> p.app.crear_bitmap(null, null, 60000, 60000, true));
        t.start();
        // The retries last 3 s of the device's clock, which runs here when the test lets it.
        try {
            // The short real sleep lets the thread reach its waiting before the main looper's
            // clock is pushed past the retry period.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        p.esperar("memory error", () -> p.app.isFinishing());
        // The app starts Error_OutOfMemory and finishes. That screen's alert shows error_memoria,
        // and its negative button finishes the screen too.
        Intent i = shadowOf(p.app).getNextStartedActivity();
        assertEquals(Error_OutOfMemory.class.getName(), i.getComponent().getClassName());
        ActivityController<Error_OutOfMemory> error = Robolectric.buildActivity(Error_OutOfMemory.class, i).setup();
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.app.getString(R.string.error_memoria), shadowOf(alerta).getMessage().toString());
        alerta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(error.get().isFinishing());
    }

    @Test
    public void ratingSeMuestraCuatroSegundosAntesDeRecuperar() {
        Partida p = arrancar(ConRating.class);
        assertTrue(p.dialogo() instanceof DialogoRatingKorea && p.dialogo().isShowing());
        // At 3.9 s the rating picture is still up and the app is not ready. By 4.1 s the app is
        // ready and the field that held the dialog is null.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3900));
        assertFalse(p.app.aplicacion_preparada);
        assertTrue(p.dialogo().isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(p.app.aplicacion_preparada);
        assertFalse(p.app.dialogo_rating_korea != null);
    }

    @Test
    public void versionCompletaGaleriaCamaraBorrarYJugar() throws IOException {
        // A camera picture left under the fixed name is expected to be renamed with a 20-digit
        // suffix at launch.
        foto(new File(carpeta(), "slidemytiles_camera_picture.jpg"), Color.BLUE);
        // An unreadable picture, sorted first, is skipped.
        Files.write(new File(carpeta(), "slidemytiles_gallery_picture_0.jpg").toPath(), new byte[] {1, 2, 3});
        Partida p = menuModoCompleto();
        SlideMyTiles app = p.app;
        // Launch creates .nomedia in the folder and renames the camera picture, so the plain name
        // no longer exists.
        assertTrue(new File(carpeta(), ".nomedia").exists());
        assertFalse(new File(carpeta(), "slidemytiles_camera_picture.jpg").exists());
        assertEquals(1, app.menu_modo.miniaturas_camara.size());
        assertTrue(((String) app.menu_modo.miniaturas_camara.get(0)[0]).matches("slidemytiles_camera_picture_\\d{20}\\.jpg"));

        // In the full version with a camera, the source cycles through Picture, Phone gallery,
        // Camera and Numbers.
        String[] fuentes = {"Picture", "Phone gallery", "Camera", "Numbers"};
        for (String f : fuentes) {
            p.pulsar(app.menu_modo.btn_numeros);
            assertEquals(f, app.menu_modo.btn_numeros.getText().toString());
        }
        // Two taps reach Phone gallery. The picker area shows, and the delete button stays hidden
        // while no gallery picture exists.
        p.pulsar(app.menu_modo.btn_numeros);
        p.pulsar(app.menu_modo.btn_numeros);
        assertEquals(View.VISIBLE, app.menu_modo.ll_imagen_externa.getVisibility());
        assertEquals(View.INVISIBLE, app.menu_modo.btn_imagen_externa_borrar.getVisibility());
        // Play with no gallery picture shows "No picture selected" and stays in the mode menu.
        p.pulsar(app.menu_modo.btn_jugar);
        assertEquals("No picture selected", JuegoTest.titulo(p.dialogo()));
        p.pulsarEnDialogo(R.id.btn_cerrar);
        p.enMenu(app.menu_modo);

        p.pulsar(app.menu_modo.btn_imagen_externa);
        // Peeking leaves the request queued for responderFoto to take. The picker is asked to
        // crop.
        ShadowActivity.IntentForResult pedido = shadowOf(app).peekNextStartedActivityForResult();
        assertEquals("true", pedido.intent.getStringExtra("crop"));
        responderFoto(p, Intent.ACTION_PICK, Color.RED);
        // The result is handled after it returns, so the test waits for the thumbnail list to
        // grow. The picture is kept under a 20-digit name, and slidemytiles_tmp.jpg is gone.
        p.esperar("thumbnail", () -> app.menu_modo.miniaturas_galeria.size() == 1);
        String guardada = (String) app.menu_modo.miniaturas_galeria.get(0)[0];
        assertTrue(guardada.matches("slidemytiles_gallery_picture_\\d{20}\\.jpg"));
        assertTrue(new File(carpeta(), guardada).exists());
        assertFalse(new File(carpeta(), "slidemytiles_tmp.jpg").exists());
        assertEquals(View.VISIBLE, app.menu_modo.btn_imagen_externa_borrar.getVisibility());

        // One more tap moves from Phone gallery to Camera before asking for a picture.
        p.pulsar(app.menu_modo.btn_numeros);
        p.pulsar(app.menu_modo.btn_imagen_externa);
        responderFoto(p, MediaStore.ACTION_IMAGE_CAPTURE, Color.GREEN);
        p.esperar("camera thumbnail", () -> app.menu_modo.miniaturas_camara.size() == 2);
        // The new camera picture is selected at position 1, after the one renamed at launch.
        assertEquals(1, app.menu_modo.galeria_imagen_externa.getSelectedItemPosition());
        p.pulsar(app.menu_modo.btn_imagen_externa_borrar);
        assertEquals("Delete picture", JuegoTest.titulo(p.dialogo()));
        String borrada = (String) app.menu_modo.miniaturas_camara.get(1)[0];
        // Deleting the selected last picture removes its file and moves the selection to position
        // 0.
        p.pulsarEnDialogo(R.id.btn_ok);
        p.esperar("deleted", () -> app.menu_modo.miniaturas_camara.size() == 1);
        assertFalse(new File(carpeta(), borrada).exists());
        assertEquals(0, app.menu_modo.galeria_imagen_externa.getSelectedItemPosition());

        // Seven taps from 3x3 reach 10x10 in the full version, and one more wraps back to 3x3.
        for (int n = 4; n <= 10; n++) {
            p.pulsar(app.menu_modo.btn_tamano);
        }
        assertEquals("Size 10X10", app.menu_modo.btn_tamano.getText().toString());
        p.pulsar(app.menu_modo.btn_tamano);
        assertEquals("Size 3X3", app.menu_modo.btn_tamano.getText().toString());
        // From Camera, three taps go through Numbers and Picture to Phone gallery.
        p.pulsar(app.menu_modo.btn_numeros);
        p.pulsar(app.menu_modo.btn_numeros);
        p.pulsar(app.menu_modo.btn_numeros);
        assertEquals("Phone gallery", app.menu_modo.btn_numeros.getText().toString());
        JuegoTest.jugar(p);
        assertFalse(app.mi_tablero.ver_numeros);
        // The board image comes from the red gallery picture, seen at its centre pixel. The checks
        // use bounds rather than an exact colour.
        int centro = app.mi_tablero.imagen_tab.getPixel(app.mi_tablero.ancho_tab / 2, app.mi_tablero.alto_tab / 2);
        assertTrue(Color.red(centro) > 200 && Color.green(centro) < 60);
    }

    @Test
    public void veinteImagenesNoDejanSitioYBorrarMantieneLaPosicionOTomaLaUltima() throws IOException {
        // With twenty gallery pictures stored, asking for another shows "No room".
        for (int i = 0; i < 20; i++) {
            foto(new File(carpeta(), String.format("slidemytiles_gallery_picture_%020d.jpg", i)), Color.GRAY);
        }
        Partida p = menuModoCompleto();
        SlideMyTiles app = p.app;
        p.pulsar(app.menu_modo.btn_numeros);
        p.pulsar(app.menu_modo.btn_numeros);
        p.pulsar(app.menu_modo.btn_imagen_externa);
        assertEquals("No room", JuegoTest.titulo(p.dialogo()));
        p.pulsarEnDialogo(R.id.btn_cerrar);
        // Deleting the last of the 20 moves the selection to the new last, 18. Deleting position 5
        // keeps the selection at 5, which now holds the picture named with index 6.
        app.menu_modo.galeria_imagen_externa.setSelection(19);
        p.pulsar(app.menu_modo.btn_imagen_externa_borrar);
        p.pulsarEnDialogo(R.id.btn_ok);
        p.esperar("deleted", () -> app.menu_modo.miniaturas_galeria.size() == 19);
        assertEquals(18, app.menu_modo.galeria_imagen_externa.getSelectedItemPosition());
        assertFalse(new File(carpeta(), String.format("slidemytiles_gallery_picture_%020d.jpg", 19)).exists());
        app.menu_modo.galeria_imagen_externa.setSelection(5);
        p.pulsar(app.menu_modo.btn_imagen_externa_borrar);
        p.pulsarEnDialogo(R.id.btn_ok);
        p.esperar("deleted", () -> app.menu_modo.miniaturas_galeria.size() == 18);
        assertEquals(5, app.menu_modo.galeria_imagen_externa.getSelectedItemPosition());
        assertEquals(String.format("slidemytiles_gallery_picture_%020d.jpg", 6), app.menu_modo.miniaturas_galeria.get(5)[0]);
    }

    @Test
    @Config(shadows = SinCamara.class)
    public void sinCamaraElCicloDeFuentesLaSalta() {
        Partida p = menuModoCompleto();
        SlideMyTiles app = p.app;
        // Without a camera, the Camera step is left out of the source cycle.
        assertFalse(app.camara_disponible);
        String[] fuentes = {"Picture", "Phone gallery", "Numbers"};
        for (String f : fuentes) {
            p.pulsar(app.menu_modo.btn_numeros);
            assertEquals(f, app.menu_modo.btn_numeros.getText().toString());
        }
    }
}
