/*
 * Builds the help menu: the constructor adds a vertical, centered column of four menu buttons
 * (help, about, changelog and a red back button) to the base menu's interior container. This class
 * sets no click listeners; the buttons are package-visible fields.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

public class Menu_Ayuda extends BaseMenuSMT {
    ViewBotonMenu btn_ayuda;
    ViewBotonMenu btn_acerca;
    ViewBotonMenu btn_changelog;
    ViewBotonMenu btn_volver;

	public Menu_Ayuda(Context context) {
		super(context);

		// The column is added after super(context) has run, because interior comes from the base
		// class.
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

        btn_ayuda=new ViewBotonMenu(context);
        btn_ayuda.setText(R.string.ayuda_titulo);
        ll.addView(btn_ayuda);

        btn_acerca=new ViewBotonMenu(context);
        btn_acerca.setText(R.string.acerca);
        ll.addView(btn_acerca);

        btn_changelog=new ViewBotonMenu(context);
        btn_changelog.setText(R.string.changelog_titulo);
        ll.addView(btn_changelog);

        btn_volver = new ViewBotonMenu(context);
        // Back is the only button given a color here; the other three keep the default text color.
        btn_volver.setTextColor(Color.RED);
        btn_volver.setText(R.string.volver);
        ll.addView(btn_volver);

        return ll;
    }

}
