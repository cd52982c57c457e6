/*
 * Shows a confirmation message with OK and cancel buttons and reports the caller's tipo code plus
 * the user's choice to a ReadyListener. The message and text size are stored in the constructor
 * and applied in onCreate once the layout is inflated. The cancel button and the back key share
 * one path that reports false.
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
import android.widget.TextView;

public class DialogoConfirmar extends BaseDialogoMenus {
	
	private ImageButton btn_ok;
	private ImageButton btn_cancel;
	private TextView tv_mensaje;
	private CharSequence str_mensaje;
	private int mTipo;
	private int mTextsize;
	
	private ReadyListener readyListener;
	
	/**
	 * tipo is passed back unchanged, so one listener can tell which confirmation was answered.
	 */
	public interface ReadyListener {
        public void ready(int tipo,boolean aceptado);
    }
    

	
	public DialogoConfirmar(Context context, int theme,int tipo,String titulo,CharSequence mensaje,int textsize, ReadyListener readyListener) {

		super(context,theme,titulo);
		
		// Handler on the constructing thread, released again in onStop.
		handler_d = new Handler();
		str_mensaje = mensaje;
		mTipo = tipo;
		mTextsize = textsize;
		
		this.readyListener = readyListener;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(mContext).inflate(R.layout.dialogo_confirmar, mContenido);

        toque_boton tb = new toque_boton();
        
        btn_ok = (ImageButton) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new click_ok());
        btn_ok.setOnTouchListener(tb);

        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new click_cancel());
        btn_cancel.setOnTouchListener(tb);
        
		mi_app.actualiza_botones_dpi_dialogo(btn_ok,btn_cancel,null);
		
        
        tv_mensaje = (TextView) findViewById(R.id.txt_mensaje);
        tv_mensaje.setText(str_mensaje);
		// -1 selects the default of 18. Either value goes through escalar_dpi and is then applied
		// as raw pixels rather than scaled again as sp.
		if (mTextsize == -1)
			mTextsize = mi_app.escalar_dpi(18,SlideMyTiles.ESCALA_ABSOLUTA);
		else
			mTextsize = mi_app.escalar_dpi(mTextsize,SlideMyTiles.ESCALA_ABSOLUTA);
		tv_mensaje.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextsize);
    }
    

    @Override
    public void onStop() {
    	
    	handler_d = null;
    	
    	super.onStop();
    }    
	
	
	private void cierra_cancelando() {
		Runnable r = new Runnable() {
			public void run() {
				readyListener.ready(mTipo,false);
			}
		};
		cierra_dialogo(r);
		
	}	
	
	
    private class click_ok implements View.OnClickListener {
        /**
         * OK reports the same tipo with aceptado true through cierra_dialogo.
         */
        @Override
        public void onClick(View v) {
	        	Runnable r = new Runnable() {
	        		public void run() {
	                	readyListener.ready(mTipo,true);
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

	
    @Override
    public boolean onKeyDown (int KeyCode, KeyEvent event) {
		// Back counts as cancel and is consumed; other keys return false.
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BACK:
				cierra_cancelando();
				return true;
		}
		return false;
    }     	
	
}
