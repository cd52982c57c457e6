/*
 * Shows an about dialog on the shared menu frame. onCreate inflates dialogo_acerca into the
 * content area, sets the message text and size, and wires the close button. That button and the
 * back key both close through cierra_dialogo, after which readyListener.ready() runs.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogoAcerca extends BaseDialogoMenus{
    private ImageButton btn_cerrar;
    private TextView tv_mensaje;
    private CharSequence str_mensaje;
    private int mTextsize;
    private ReadyListener readyListener;
    /**
     * readyListener is called later without a null check. The Handler made here serves
     * toque_boton's delayed tint reset and binds to the thread that runs this constructor.
     */
    public DialogoAcerca(Context context, int theme, String titulo, CharSequence mensaje, int textsize, ReadyListener readyListener) {
        super(context, theme, titulo);
        str_mensaje = mensaje;
        mTextsize = textsize;
        this.readyListener = readyListener;
        handler_d = new Handler();
        // margenes del marco del dialogo
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Raw pixel margins, not passed through escalar_dpi like the other sizes.
        lp.setMargins(20,  40, 20, 40);
        mMarcoDialogo.setLayoutParams(lp);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		LayoutInflater.from(mContext).inflate(R.layout.dialogo_acerca, mContenido);
		toque_boton tb = new toque_boton();
        btn_cerrar = (ImageButton)findViewById(R.id.btn_cerrar);
        btn_cerrar.setOnClickListener(new click_cerrar());
        btn_cerrar.setOnTouchListener(tb);
        mi_app.actualiza_botones_dpi_dialogo(null, null, btn_cerrar);
        tv_mensaje = (TextView)findViewById(R.id.txt_mensaje);
        tv_mensaje.setText(str_mensaje);
        // -1 selects a size of 16. Either value goes through escalar_dpi and is applied in pixels.
        if (mTextsize == -1) {
            mTextsize = mi_app.escalar_dpi(16, SlideMyTiles.ESCALA_ABSOLUTA);
        }else{
            mTextsize = mi_app.escalar_dpi(mTextsize, SlideMyTiles.ESCALA_ABSOLUTA);
        }
        tv_mensaje.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextsize);
	}
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ready() runs about one second later on the Timer's thread, and only for the first close
     * request.
     */
    private void cierra_cancelando(){
        final Runnable r = new Runnable(){
            public void run(){
                readyListener.ready();
                }
            };
        cierra_dialogo(r);
    }
    private class click_cerrar implements View.OnClickListener{
        public void onClick(View v) {
            cierra_cancelando();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here because the dialog is not cancelable. Other keys return false and
        // are left unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cierra_cancelando();
            return true;
        }
        return false;
    }
    public interface ReadyListener {
        void ready();
    }
}
