package com.velnetor.slidemytiles_lib;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the app from the manifest's launcher entry, lets it settle at the
 * main menu and writes what the screen shows to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws IOException {
        Partida p = Partida.arrancar();
        p.esperar("main menu", () -> p.app.menu_completo.menu_actual == p.app.menu_inicio
                && !p.app.menu_completo.cambiando_menu);
        long fin = System.currentTimeMillis() + 1000;
        p.esperar("logo settled", () -> System.currentTimeMillis() > fin);
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            p.pantalla().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + png);
    }
}
