/*
 * Shows a dialog with the top records table for one game category, picked by two settings: numeric
 * versus image tiles, and board size. The constructor stores the category and the id of a record
 * to highlight. onCreate inflates the layout, adds two cycling buttons and fills the table, and
 * each button press changes the category and rebuilds the table through actualizar_lista. The
 * close button and the back key both close through cierra_cancelando, which hands the listener's
 * ready() call to the base class's cierra_dialogo.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class DialogoRecords extends BaseDialogoMenus {

    // Variables del juego en juego
    boolean mNumerico;
    int mTamano;
    /**
     * Id of the record to highlight: any row whose id equals it gets an orange background and bold
     * name and score. If no row matches, nothing is highlighted.
     */
    long mId_nuevo;

    SlideMyTiles mi_app;

    // Variables misceláneas
    private ReadyListener readyListener;

    // Controles de la UI
    private ImageButton btn_cerrar;
    LinearLayout botones;
    TableLayout tabla;
    /**
     * Scratch references reused while building rows; each row and cell is created fresh and
     * attached, so these only point at the last one built.
     */
    TableRow fila;
    TextView tv;
    ViewBotonMenu btn_numerico;
    ViewBotonMenu btn_tamano;

    // Records
    Records.Valores_Record records[];

    public DialogoRecords(
        Context context,
        int theme,
        String titulo,
        boolean numerico,
        int tamano,
        long id_nuevo,
        ReadyListener readyListener
    ) {
        super(context,theme,titulo);

        handler_d = new Handler();

        // Recibe variables
        mNumerico = numerico;
        mTamano = tamano;
        mId_nuevo = id_nuevo;
        // The cast throws ClassCastException unless the context is the SlideMyTiles activity, and
        // all dpi scaling and the records store below go through it.
        mi_app = (SlideMyTiles) context;

        this.readyListener = readyListener;

        // Márgenes propios de esta ventana
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins of 20 on the sides and 40 top and bottom, each scaled with absolute scaling, are
        // applied to the base class's dialog frame.
        lp.setMargins(
            mi_app.escalar_dpi(20, SlideMyTiles.ESCALA_ABSOLUTA),
            mi_app.escalar_dpi(40, SlideMyTiles.ESCALA_ABSOLUTA),
            mi_app.escalar_dpi(20, SlideMyTiles.ESCALA_ABSOLUTA),
            mi_app.escalar_dpi(40, SlideMyTiles.ESCALA_ABSOLUTA)
        );
        mMarcoDialogo.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The records layout is inflated into the base class's content area so that the
        // findViewById calls below can find its views.
        LayoutInflater.from(mContext).inflate(R.layout.dialogo_records, mContenido);

        // Listener para hacer la animación de toque de botón
        BaseDialogoMenus.toque_boton tb = new BaseDialogoMenus.toque_boton();

        // Control de la UI
        btn_cerrar = (ImageButton) findViewById(R.id.btn_cerrar);
        btn_cerrar.setOnClickListener(new click_boton());
        btn_cerrar.setOnTouchListener(tb);
        // Only the close-button slot is filled; the other two slots are passed as null.
        mi_app.actualiza_botones_dpi_dialogo(null, null, btn_cerrar);

        botones = (LinearLayout) findViewById(R.id.botones);
        tabla = (TableLayout) findViewById(R.id.tabla);

        // The two category buttons are built in code and appended to the botones row with 14
        // scaled pixel text; their labels start from the values given to the constructor.
        btn_numerico = new ViewBotonMenu(mi_app);
        if (mNumerico) {
            btn_numerico.setText(R.string.numericos);
        } else {
            btn_numerico.setText(R.string.de_imagen);
        }
        btn_numerico.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
        botones.addView(btn_numerico);
        btn_numerico.setOnClickListener(new click_boton());

        btn_tamano = new ViewBotonMenu(mi_app);
        btn_tamano.setText(mTamano + "X" + mTamano);
        btn_tamano.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
        botones.addView(btn_tamano);
        btn_tamano.setOnClickListener(new click_boton());

        actualizar_lista();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the whole table from the records store for the current mNumerico and mTamano,
     * passing SlideMyTiles.TOP_RECORDS to the read.
     */
    private void actualizar_lista() {

        // The store is opened just for this read and closed straight after, so each rebuild
        // reopens it.
        mi_app.mis_records.open();
        records = mi_app.mis_records.leer_records_categoria(mNumerico, mTamano, SlideMyTiles.TOP_RECORDS);
        mi_app.mis_records.close();

        tabla.removeAllViews();

        // With no records the table is left empty, with no header row either.
        if (records==null || records.length==0) {
            return;
        }

        fila = new TableRow(mi_app);

        // Cabecera
        tv = new TextView(mi_app);
        // The first header cell has no text and sits over the rank column, holding only its
        // padding.
        tv.setTextColor(Color.WHITE);
        tv.setPadding(0, 0, mi_app.int_10_escalado_absoluto, 0);
        tv.setPadding(mi_app.int_10_escalado_absoluto, 0, mi_app.int_10_escalado_absoluto, 0);
        fila.addView(tv);

        tv = new TextView(mi_app);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(18, SlideMyTiles.ESCALA_ABSOLUTA));
        tv.setText(R.string.nombre);
        // The header label is underlined over its full length and then gets one space on each
        // side, outside the underline.
        SpannableString ss = new SpannableString(tv.getText());
        ss.setSpan(new UnderlineSpan(), 0, tv.getText().length(), 0);
        tv.setText(TextUtils.concat(" ", ss, " "));
        tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(0, 0, mi_app.int_10_escalado_absoluto, 0);
        fila.addView(tv);

        tv = new TextView(mi_app);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(18, SlideMyTiles.ESCALA_ABSOLUTA));
        tv.setText(R.string.puntuacion);
        SpannableString ss1 = new SpannableString(tv.getText());
        ss1.setSpan(new UnderlineSpan(), 0, tv.getText().length(), 0);
        tv.setText(TextUtils.concat(" ", ss1, " "));
        tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(0, 0, mi_app.int_10_escalado_absoluto, 0);
        fila.addView(tv);

        fila.setPadding(0, 0, 0, mi_app.int_1_escalado_absoluto);
        tabla.addView(fila);

        // Each record gets one row of rank, name and points. Row 0 is yellow, bold and 18 pixels;
        // other rows use 14 pixels, with bold only on the highlighted record's name and points.
        // For example, if the new record is third, that row gets the orange background and a bold
        // name and score, while its rank 3 stays normal.
        for (int i = 0; i < records.length; i++) {

            // Si estamos en el primero usamos color diferente y negrita
            fila = new TableRow(mi_app);
            if (records[i].id == mId_nuevo) {
                fila.setBackgroundColor(Color.argb(255, 200, 130, 0));
            }

            tv = new TextView(mi_app);
            tv.setTextColor(Color.WHITE);
            if (i == 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(18, SlideMyTiles.ESCALA_ABSOLUTA));
                tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                tv.setTextColor(Color.YELLOW);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
                tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
            tv.setText(String.valueOf(i + 1));
            tv.setGravity(Gravity.RIGHT);
            tv.setPadding(mi_app.int_10_escalado_absoluto, 0, mi_app.int_10_escalado_absoluto, 0);
            fila.addView(tv);

            tv = new TextView(mi_app);
            tv.setTextColor(Color.WHITE);
            if (i == 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(18, SlideMyTiles.ESCALA_ABSOLUTA));
                tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                tv.setTextColor(Color.YELLOW);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
                if (records[i].id == mId_nuevo) {
                    tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                } else {
                    tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                }
            }
            tv.setText(records[i].nombre);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(0, 0, mi_app.int_10_escalado_absoluto, 0);
            fila.addView(tv);

            tv = new TextView(mi_app);
            tv.setTextColor(Color.WHITE);
            if (i==0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,mi_app.escalar_dpi(18,SlideMyTiles.ESCALA_ABSOLUTA));
                tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                tv.setTextColor(Color.YELLOW);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,mi_app.escalar_dpi(14,SlideMyTiles.ESCALA_ABSOLUTA));
                if (records[i].id==mId_nuevo) {
                    tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                } else {
                    tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                }
            }
            tv.setText(String.valueOf(records[i].puntos));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(0, 0, mi_app.int_10_escalado_absoluto, 0);
            fila.addView(tv);

            fila.setPadding(0,0,0,mi_app.int_1_escalado_absoluto);
            tabla.addView(fila);
        }
    }

    /**
     * Called when the dialog closes; it carries no data since this dialog only displays records.
     */
    public interface ReadyListener {
        public void ready();
    }

    // Cierra cancelando
    private void cierra_cancelando() {
        // The listener call is wrapped in a Runnable and given to cierra_dialogo, so it runs as
        // part of the base class's closing rather than here.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DialogoRecords.this.readyListener.ready();
            }
        };

        cierra_dialogo(r);       
    }
     
    /**
     * Back is consumed and closes the same way as the close button; any other key returns false
     * without being handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode==KeyEvent.KEYCODE_BACK) {
            cierra_cancelando();
            return true;
         } else {
            return false;   
         }
    }
     
    /**
     * Click logic shared by all three buttons: each gets its own instance, and the pressed view is
     * told apart by comparing it with the stored buttons.
     */
    private class click_boton implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(btn_cerrar)) {
                cierra_cancelando();
            } else if (v.equals(btn_numerico)) {
                // Flipping the flag switches between the numeric and image categories; the label
                // is updated before the table is reloaded.
                mNumerico=!mNumerico;
                if (mNumerico) {
                    btn_numerico.setText(R.string.numericos);
                } else {
                    btn_numerico.setText(R.string.de_imagen);
                }
                actualizar_lista();
            } else if (v.equals(btn_tamano)) {
                // Size goes up by one and wraps to 3 once it passes SlideMyTiles.SMPNST_TM, so
                // presses from 3X3 go 4X4, 5X5 and so on up to that limit, then back to 3X3.
                mTamano+=1;
                if (mTamano>SlideMyTiles.SMPNST_TM) {
                    mTamano=3;   
                }
                btn_tamano.setText(mTamano + "X" + mTamano);
                actualizar_lista();
            }
        }
    }
}
