/*
 * Activity that reports an out-of-memory error: onCreate opens an alert with the message and a
 * single close button, and the alert's dismiss listener finishes the activity. Closing the alert
 * therefore ends the activity as well.
 */
package com.velnetor.slidemytiles_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class Error_OutOfMemory extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mostrar_error_memoria();
    }
    
    // Informa del error por falta de memoria
    private void mostrar_error_memoria() {
    	final AlertDialog ad=new AlertDialog.Builder(this).create();
    	ad.setMessage(getResources().getString(R.string.error_memoria));
    	ad.setTitle("SlideMyTiles! - Error");

		DialogInterface.OnClickListener ocl=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				ad.dismiss();
			}			
		};

    	ad.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(R.string.cerrar),ocl);
    	// A dismissal from the close button or from any other path reaches this listener, which
    	// calls finish().
    	ad.setOnDismissListener(new error_memoria_cerrado());
    	ad.show();
    }    

    // Cierra el error out of memory
    private void cerrar_esto() {
	    finish();
    }    

    // Listener para cerrar
    private class error_memoria_cerrado implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialogo) {
			cerrar_esto();
		}    	
    }

}
