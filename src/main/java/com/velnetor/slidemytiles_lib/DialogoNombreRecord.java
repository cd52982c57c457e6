/*
 * Asks for a name to store with a new record, showing a message built from the record settings and
 * reporting the typed name or a cancel to a ReadyListener. The constructor fills in the message
 * placeholders. onCreate inflates the layout, sizes the text, focuses the name field and forces
 * the soft keyboard visible.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class DialogoNombreRecord extends BaseDialogoMenus {
	
	private ImageButton btn_ok;
	private ImageButton btn_cancel;
	private EditText et_nombre;
	private TextView tv_mensaje;
	private int mTextsize;
	private CharSequence str_mensaje;
	
	private ReadyListener readyListener;
	
	public interface ReadyListener {
        public void ready(String nombre,boolean aceptado);
    }
    

	
	public DialogoNombreRecord(Context context, int theme,String titulo,CharSequence mensaje,int numpiezas,boolean numeros,int textsize, ReadyListener readyListener) {

		super(context,theme,titulo);
		
		CharSequence str_tipo;
		
		// Chooses the wording for numbered or picture puzzles, which fills %2; %1 becomes
		// TOP_RECORDS and %3 the board size, so numpiezas 4 gives 4X4.
		if (numeros)
			str_tipo = context.getResources().getText(R.string.numericos);
		else
			str_tipo = context.getResources().getText(R.string.de_imagen);
		
		// Esto en realidad hace un "Replace"  
		str_mensaje = TextUtils.replace(
						mensaje,
						new String[] { "%1", "%2", "%3" },
		                new CharSequence[] { String.valueOf(SlideMyTiles.TOP_RECORDS), str_tipo, String.valueOf(numpiezas)+"X"+String.valueOf(numpiezas) }
		              );	
		mTextsize = textsize;
		this.readyListener = readyListener;
		
		// Handler on the constructing thread, cleared in onStop.
		handler_d = new Handler();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(mContext).inflate(R.layout.dialogo_nombre_record, mContenido);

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
		// -1 means the default of 18; the escalar_dpi result is applied in pixels.
		if (mTextsize == -1)
			mTextsize = mi_app.escalar_dpi(18,SlideMyTiles.ESCALA_ABSOLUTA);
		else
			mTextsize = mi_app.escalar_dpi(mTextsize,SlideMyTiles.ESCALA_ABSOLUTA);
		tv_mensaje.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextsize);
		
		et_nombre = (EditText) findViewById(R.id.nombre_record);
		// Focusing the field and setting SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard on the
		// name field when the dialog appears.
		et_nombre.requestFocus();
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    

    @Override
    public void onStop() {
    	
    	handler_d = null;
    	
    	super.onStop();
    }    
	
	
	private void cierra_cancelando() {
		Runnable r = new Runnable() {
			public void run() {
				// Cancel reports an empty name with aceptado false.
				readyListener.ready("",false);
			}
		};
		cierra_dialogo(r);
		
	}	
	
	
    private class click_ok implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// A blank or all-space name is ignored and the dialog stays open. The name reported is
        	// the untrimmed field text, read when the runnable runs.
        	if (et_nombre.getText().toString().trim().length() > 0) {
	        	Runnable r = new Runnable() {
	        		public void run() {
	                	readyListener.ready(et_nombre.getText().toString(),true);
	        		}
	        	};
	        	cierra_dialogo(r);
        	}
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
		// Back takes the cancel path and is consumed; other keys return false.
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BACK:
				cierra_cancelando();
				return true;
		}
		return false;
    }     	
	
}
