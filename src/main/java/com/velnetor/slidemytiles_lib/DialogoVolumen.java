/*
 * Shows a volume dialog with music and effects sliders and a mute checkbox, applying each change
 * to the app at once while keeping the values it opened with. The sliders use an index scale that
 * two paired tables map onto a non-linear volume curve: indice_volumen_de_valor turns a stored
 * volume into a slider position and valor_volumen_de_indice turns a position back into a volume.
 * Accept reports the new values with aceptado true; cancel and back report the opening values with
 * aceptado false. Both go through the base class's cierra_dialogo.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

public class DialogoVolumen extends BaseDialogoMenus {

    // Controles de la UI
    private ImageButton btn_ok;
    private ImageButton btn_cancel;
    private CheckBox chk_toggle;
    private SeekBar barra_m;
    private SeekBar barra_e;

    private ReadyListener readyListener;

    // Tabla de conversión barra-volumen
    int[] indice_volumen = {0,14,29,43,57,72,86,100};
    float[] valor_volumen = {0.0f,3.5f,10.5f,21.0f,35.5f,53.5f,75.0f,100.0f};

    // Variables del juego en juego
    float mVolMusActual;
    /**
     * Volumes as they were when the dialog opened, reported back on cancel; vol_mus, vol_efe and
     * vol_toggle start equal to these and then follow the controls.
     */
    float mVolEfeActual;
    float mVolToggleActual;

    // Variables misceláneas
    float vol_mus;
    float vol_efe;
    float vol_toggle;

    public DialogoVolumen(
            Context context,
            int theme,
            ReadyListener readyListener
    ) {
        super(context,theme,context.getResources().getString(R.string.volumen_sonido));

        // These are read from the app at construction, before onCreate, so the controls start from
        // the live settings.
        mVolMusActual = mi_app.vol_musica;
        mVolEfeActual = mi_app.vol_efectos;
        mVolToggleActual = mi_app.vol_toggle;
        vol_mus = mVolMusActual;
        vol_efe = mVolEfeActual;
        vol_toggle = mVolToggleActual;

        this.readyListener = readyListener;
        handler_d = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(mContext).inflate(R.layout.dialogo_volumen, mContenido);

        // Listener para hacer la animación de toque de botón
        BaseDialogoMenus.toque_boton tb = new BaseDialogoMenus.toque_boton();

        // Control de la UI
        btn_ok = (ImageButton) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new click_ok());
        btn_ok.setOnTouchListener(tb);

        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new click_cancel());
        btn_cancel.setOnTouchListener(tb);

        mi_app.actualiza_botones_dpi_dialogo(btn_ok, btn_cancel, null);

        barra_m = (SeekBar) findViewById(R.id.barra_m);
        barra_e = (SeekBar) findViewById(R.id.barra_e);
        chk_toggle = (CheckBox) findViewById(R.id.sin_sonido);

        // Stored volumes run from 0 to 1, so they are scaled to percent before mapping; for
        // example, 0.5 becomes 50 and then slider index 69.
        barra_m.setProgress(indice_volumen_de_valor(mVolMusActual * 100));
        barra_e.setProgress(indice_volumen_de_valor(mVolEfeActual * 100));
        // A toggle of 0 means muted: the box starts ticked and both sliders are locked.
        if (vol_toggle == 0.0f) {
            chk_toggle.setChecked(true);
            barra_m.setEnabled(false);
            barra_e.setEnabled(false);
        }

        chk_toggle.setOnClickListener(new click_sin_sonido());

        cambio_barra cb = new cambio_barra();
        barra_m.setOnSeekBarChangeListener(cb);
        barra_e.setOnSeekBarChangeListener(cb);
    }

    @Override
    public void onStop() {
        handler_d = null;
        super.onStop();
    }

    // Traduce los valores de las barras a volúmenes (0..1)
    private void traduce_valores_barras() {
        // Both bars are converted on every call, whichever one moved; for example, index 69 gives
        // 49.9 and stores 0.499.
        vol_mus=valor_volumen_de_indice(barra_m.getProgress())/100.0f;
        vol_efe=valor_volumen_de_indice(barra_e.getProgress())/100.0f;
    }

    // Interfaz de callback
    public interface ReadyListener {
        /**
         * aceptado tells the caller whether the values were accepted or are the opening ones being
         * handed back.
         */
        public void ready(float volumen_musica, float volumen_efectos, float volumen_toggle, boolean aceptado);
    }

    // Cierra cancelando
    private void cierra_cancelando() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DialogoVolumen.this.readyListener.ready(mVolMusActual, mVolEfeActual, mVolToggleActual, false);
            }
        };

        cierra_dialogo(r);       
    }
     
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode==KeyEvent.KEYCODE_BACK) {
             cierra_cancelando();
            return true;
         } 
         else
            return false;   
    }
     
    private class click_ok implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // vol_toggle is 0 when the mute box is ticked and 1 otherwise.
                    DialogoVolumen.this.readyListener.ready(vol_mus, vol_efe, vol_toggle, true);
                }
            };

            cierra_dialogo(r);      
        }
    }

    private class click_cancel implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            cierra_cancelando();
        }
    }

    private class cambio_barra implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
            // Applies the moved bar to the app at once. Music volume is set and re-applied; for
            // effects, the slide sound plays at the new level. Any bar other than barra_m counts
            // as effects.
            traduce_valores_barras();

            if (seekbar.equals(barra_m)) {
                mi_app.vol_musica = vol_mus;
                mi_app.cambiar_volumen_musica();
            } else {
                mi_app.vol_efectos = vol_efe;
                mi_app.playSound(SlideMyTiles.SONIDO_DESLIZAR);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private class click_sin_sonido implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox chk=(CheckBox) v;
            // Muting writes the toggle to both the dialog and the app, locks or unlocks the bars,
            // and re-applies the music volume so the change is heard straight away.
            if (chk.isChecked()) {
                vol_toggle =0.0f;
                mi_app.vol_toggle = 0.0f;
                barra_m.setEnabled(false);
                barra_e.setEnabled(false);
            } else {
                vol_toggle =1.0f;
                mi_app.vol_toggle = 1.0f;
                barra_m.setEnabled(true);
                barra_e.setEnabled(true);
            }
            mi_app.cambiar_volumen_musica();
        }
    }

    // Calcula el valor de barra que corresponde a un cierto volumen (en interpolación lineal)
    private int indice_volumen_de_valor(float valor) {
        // A value found in the table returns its index directly. Otherwise the segment that
        // strictly contains the value is split into one step per slider index, and the nearest
        // step wins, with the earliest kept on a tie. Example: 50 lies between 35.5 and 53.5
        // (indices 57 and 72), which gives 15 steps of 1.2; step 12 gives 49.9, the closest, so
        // the result is 69.
        int i,i_ini=0,n_pasos,mas_cercano=0;
        float paso,dif,menor_dif=1000;

        // Directamente sale si lo tenemos en la tabla
        for (i=0; i<valor_volumen.length; i++) {
            if (valor==valor_volumen[i]) {
                mas_cercano=indice_volumen[i];
                return mas_cercano;
            }
        }
        // Encuentra los punstos entre los que está
        for (i=0; i<(valor_volumen.length-1); i++) {
            if (valor>valor_volumen[i] && valor<valor_volumen[i+1]) {
                i_ini=i;
                break;
            }
        }
        // Obtenemos el tamaño de cada paso en el segmento
        n_pasos=indice_volumen[i_ini+1]-indice_volumen[i_ini];
        paso=(valor_volumen[i_ini+1]-valor_volumen[i_ini])/n_pasos;

        // Buscamos cuál es el paso más cercano
        for (i=0; i<=n_pasos; i++) {
            dif=Math.abs(valor-(valor_volumen[i_ini]+i*paso));
            if (dif<menor_dif) {
                menor_dif=dif;
                mas_cercano=indice_volumen[i_ini]+i;
            }
        }
        return mas_cercano;
    }

    // Calcula el valor de volumen a partir de un cierto valor en la barra
    private float valor_volumen_de_indice(int indice) {
        // The reverse mapping interpolates linearly within the segment; for example, index 69 in
        // 57..72 gives 35.5 + 12 × 1.2 = 49.9.
        int i,i_ini=0,n_pasos;
        float valor,paso;

        // Directamente sale si lo tenemos en la tabla
        for (i=0; i<indice_volumen.length; i++) {
            if (indice==indice_volumen[i]) {
                valor=valor_volumen[i];
                return valor;
            }
        }
        // Encuentra los punstos entre los que está
        for (i=0; i<(indice_volumen.length-1); i++) {
            if (indice>indice_volumen[i] && indice<indice_volumen[i+1]) {
                i_ini=i;
                break;
            }
        }
        // Obtenemos el tamaño de cada paso en el segmento
        n_pasos=indice_volumen[i_ini+1]-indice_volumen[i_ini];
        paso=(valor_volumen[i_ini+1]-valor_volumen[i_ini])/n_pasos;

        // Interpolamos
        valor=valor_volumen[i_ini]+(indice-indice_volumen[i_ini])*paso;

        return valor;
    }    
}
