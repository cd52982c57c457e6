package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that reports its size to the app for drawing measurements.
 */
public class mi_linearlayout extends LinearLayout
{
	SlideMyTiles  mi_app;
	
	public mi_linearlayout(Context context, AttributeSet a)
	{
		super(context, a);
		
		// Hacemos una referencia directa, para no tener que hacer el cast cada vez
		mi_app = (SlideMyTiles) context;
	}

	public void onSizeChanged(int w, int h, int old_w, int old_h)
	{
		// Sizes where either side is 0 are not passed on.
		if(w > 0 && h > 0)
		{
			mi_app.calcular_medidas_pantalla_dibujo(w, h);
		}
	}
}
