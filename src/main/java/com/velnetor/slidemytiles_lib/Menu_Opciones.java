/*
 * Builds an options menu as one vertical column and adds it to the inherited interior layout from
 * the constructor. The column holds a row of two equally wide buttons, then a quality button only
 * when the current quality type offers more than one choice, a button for the placed-tiles marking
 * mode, a checkbox and a red back button. The two actualiza methods rebuild their buttons'
 * two-line labels from resources and the current app state.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

public class Menu_Opciones extends BaseMenuSMT {


	ViewBotonMenu btn_volumen;
	ViewBotonMenu btn_color;
	/**
	 * Stays null unless mi_contenido finds more than one quality option, so
	 * actualiza_btn_calidades may only be called in that case.
	 */
	ViewBotonMenu btn_calidades;
	ViewBotonMenu btn_casillas_bien = null;
	ViewBotonMenu btn_volver;
	
	ViewCheckboxMenu chk_mov_suave;
		
	
	LinearLayout ll_contenido;
	LinearLayout ll_vol_marco;

	public Menu_Opciones(Context context) {
		super(context);
		
		interior.addView(mi_contenido(context));
		
	}
	
	public LinearLayout mi_contenido(Context context) {
		ll_contenido = new LinearLayout(context);
		ll_contenido.setOrientation(LinearLayout.VERTICAL);
		ll_contenido.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.MATCH_PARENT
		));
		ll_contenido.setGravity(Gravity.CENTER);
		
		ll_vol_marco = new LinearLayout(context);
		ll_vol_marco.setOrientation(LinearLayout.HORIZONTAL);
		ll_vol_marco.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
		));
		ll_vol_marco.setGravity(Gravity.CENTER);
		// With a weight sum of 100, the weight of 50 given to each button makes each take half of
		// the row's width.
		ll_vol_marco.setWeightSum(100);
				
		btn_volumen = new ViewBotonMenu(context);
		btn_volumen.setText(R.string.volumen_sonido);
		// Reuses the LinearLayout parameters the button already carries so that only the weight
		// changes.
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) btn_volumen.getLayoutParams();
		llp.weight = 50;
		btn_volumen.setLayoutParams(llp);
		ll_vol_marco.addView(btn_volumen);
		
		btn_color = new ViewBotonMenu(context);
		btn_color.setText(R.string.color_marco);
		LinearLayout.LayoutParams llp1 = (LinearLayout.LayoutParams) btn_color.getLayoutParams();
		llp1.weight = 50;
		btn_color.setLayoutParams(llp1);
		ll_vol_marco.addView(btn_color);
		
		ll_contenido.addView(ll_vol_marco);

		if (mi_app.calidades[mi_app.mi_tipo_calidades].length > 1) {		
			btn_calidades = new ViewBotonMenu(context);
			ll_contenido.addView(btn_calidades);
			actualiza_btn_calidades();
		}

		btn_casillas_bien = new ViewBotonMenu(context);
		ll_contenido.addView(btn_casillas_bien);
		actualiza_btn_casillas_bien();
			
		chk_mov_suave = new ViewCheckboxMenu(context);
		chk_mov_suave.setText(R.string.mov_suave);
		ll_contenido.addView(chk_mov_suave);	

		btn_volver = new ViewBotonMenu(context);
		btn_volver.setTextColor(Color.RED);
		btn_volver.setText(R.string.volver);
		ll_contenido.addView(btn_volver);
		
		return ll_contenido;
	}
	
	public void actualiza_btn_calidades() {
		String txt = getResources().getString(R.string.calidad_grafica);
		// The current quality index selects the second label line from the calidades array, under
		// the title line.
		btn_calidades.setText(txt + "\n" + getResources().getStringArray(R.array.calidades)[mi_app.calidad_actual]);
	}

	
	public void actualiza_btn_casillas_bien() {
		String txt = getResources().getString(R.string.casillas_posicionadas);
		int marca = 0;
		// Maps the flag to an array index: false picks entry 0 and true picks entry 1.
		if (mi_app.marcar_casillas_en_vez_de_tintar) marca = 1;
		btn_casillas_bien.setText(txt + "\n" + getResources().getStringArray(R.array.marca_casillas_bien)[marca]);
	}

	
}
