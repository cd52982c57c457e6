/*
 * Builds the start menu: the constructor adds a vertical, centered column of five menu buttons
 * (play, options, records, help and exit) to the base menu's interior container. This class sets
 * no click listeners; the buttons are package-visible fields.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

public class Menu_Inicio extends BaseMenuSMT {
    ViewBotonMenu btn_iniciar;
    ViewBotonMenu btn_opciones;
    ViewBotonMenu btn_records;
    ViewBotonMenu btn_ayuda;
    ViewBotonMenu btn_salir;

	public Menu_Inicio(Context context) {
		super(context);

		// The column is built after the base constructor has set up interior.
		interior.addView(mi_contenido(context));
	}

	// Contenido del menú
    public LinearLayout mi_contenido(Context context) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        ll.setGravity(Gravity.CENTER);

        btn_iniciar=new ViewBotonMenu(context);
        // Play is colored green and exit red; the three buttons between them keep the default text
        // color.
        btn_iniciar.setTextColor(Color.GREEN);
        btn_iniciar.setText(R.string.jugar);
        ll.addView(btn_iniciar);

        btn_opciones=new ViewBotonMenu(context);
        btn_opciones.setText(R.string.opciones);
        ll.addView(btn_opciones);

        btn_records=new ViewBotonMenu(context);
        btn_records.setText(R.string.ver_records);
        ll.addView(btn_records);

        btn_ayuda=new ViewBotonMenu(context);
        btn_ayuda.setText(R.string.ayuda);
        ll.addView(btn_ayuda);

        btn_salir = new ViewBotonMenu(context);
        btn_salir.setTextColor(Color.RED);
        btn_salir.setText(R.string.salir);
        ll.addView(btn_salir);

        return ll;
    }

}
