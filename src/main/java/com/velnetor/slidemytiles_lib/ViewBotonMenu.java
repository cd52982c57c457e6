/*
 * Menu button with bold, centred white text whose padding, minimum height and text size are scaled
 * through the SlideMyTiles activity it is created in; any other context fails the cast. A press
 * flashes yellow text and a highlighted background, and a Handler restores the normal look 250 ms
 * later.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

public class ViewBotonMenu extends Button implements OnTouchListener
{
	SlideMyTiles  mi_app;
	Handler       mi_handler;
	boolean       estaTocado = false;
	boolean       tieneFoco = false;
	int           color_normal = 0;
	
	public ViewBotonMenu(Context context)
	{
		super(context);
		
		// Hacemos una referencia directa, para no tener que hacer el cast cada vez
		mi_app = (SlideMyTiles) context;
		
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        
		setPadding(mi_app.escalar_dpi(15, SlideMyTiles.ESCALA_ABSOLUTA), 0, mi_app.escalar_dpi(20, SlideMyTiles.ESCALA_ABSOLUTA), 0);
		setMinHeight(mi_app.escalar_dpi(49, SlideMyTiles.ESCALA_ABSOLUTA));
		setLayoutParams(lp);
		setIncludeFontPadding(false);
		setBackgroundResource(R.drawable.boton_menu);
		setTextColor(Color.WHITE);
		// The scaled value is applied as raw pixels.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(16, SlideMyTiles.ESCALA_ABSOLUTA));
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				
		mi_handler = new Handler();
		setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{    		
    		// Zero marks that no colour is saved. The colour is read only while unset, so a second
    		// press inside the 250 ms window keeps the saved colour instead of storing yellow.
    		if(color_normal == 0) { color_normal = getTextColors().getDefaultColor(); }
    		setTextColor(Color.YELLOW);
    		setBackgroundResource(R.drawable.boton_menu_foco);
    		postInvalidate();
    		
            Runnable r = new Runnable()
            {
                public void run() 
                {
                	if(color_normal != 0) { setTextColor(color_normal); }
                	// Cleared so the next press reads the colour again.
                	color_normal = 0;
                	setBackgroundResource(R.drawable.boton_menu);
                	postInvalidate();
                }
            };

    		mi_handler.postDelayed(r, 250);
    	}
		// Not consuming the event lets the button's normal click handling run.
		return false;
	}
	
}
