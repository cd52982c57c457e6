/*
 * Checks a first launch from start to finish. The changelog dialog opens over the start and stores
 * the version it showed in preferences. After it closes, the main menu lists its five buttons with
 * the banner under them and a moving logo. A second launch, made after the first activity is
 * destroyed, must not show the dialog again.
 */
package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velnetor.lib.publicidad_admob.LinearLayout_Publicidad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start shows the main menu, the banner and, once a version, the changelog. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void arranqueMuestraMenuPrincipalYChangelogUnaVez() {
        Partida p = Partida.arrancar();
        SlideMyTiles app = p.app;
        Dialog changelog = p.dialogo();
        assertTrue(changelog instanceof DialogoAcerca && changelog.isShowing());
        assertEquals(app.getString(R.string.changelog_texto),
                ((TextView) changelog.findViewById(R.id.txt_mensaje)).getText().toString());
        // Showing the changelog stores version 1 here, and the second launch at the end is
        // expected to stay silent because of it.
        assertEquals(1, app.mis_preferencias.getInt(SlideMyTiles.PREF_VERSION_ULTIMO_CHANGELOG, 0));

        p.pulsarEnDialogo(R.id.btn_cerrar);
        p.enMenu(app.menu_inicio);
        String[] textos = {"Play", "Options", "Records", "Help", "Exit"};
        View[] botones = {app.menu_inicio.btn_iniciar, app.menu_inicio.btn_opciones, app.menu_inicio.btn_records,
                app.menu_inicio.btn_ayuda, app.menu_inicio.btn_salir};
        for (int i = 0; i < 5; i++) {
            assertTrue(botones[i].isShown());
            assertEquals(textos[i], ((TextView) botones[i]).getText().toString());
        }
        assertTrue(app.ll_contenedor_anuncio.isShown());
        assertTrue(app.ll_contenedor_anuncio.getChildAt(0) instanceof LinearLayout_Publicidad);
        p.pantalla();
        // The letter offsets are copied before waiting because the condition compares against the
        // live array, and an uncopied reference would always equal itself.
        int[] letras = app.menu_completo.iv_logo.py.clone();
        p.esperar("logo letters move", () -> !java.util.Arrays.equals(letras, app.menu_completo.iv_logo.py));

        // The first activity goes through pause, stop and destroy, so the next start begins with
        // only what it left in preferences.
        p.control.pause().stop().destroy();
        Partida otra = Partida.arrancar();
        otra.enMenu(otra.app.menu_inicio);
        assertFalse(otra.app.mostrando_dialogo_acerca);
    }
}
