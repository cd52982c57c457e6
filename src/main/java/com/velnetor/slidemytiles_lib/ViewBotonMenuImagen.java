/*
 * Small image button that shows its highlighted background on touch down and switches back to the
 * plain background 250 ms later through a Handler. Like the text menu button, it needs a
 * SlideMyTiles context.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ViewBotonMenuImagen extends ImageButton implements OnTouchListener
{
	SlideMyTiles  mi_app;
	Handler       mi_handler;
	boolean       estaTocado = false;
	boolean       tieneFoco = false;
	int           color_normal = 0;
	
	public ViewBotonMenuImagen(Context context)
	{
		super(context);
		
		// Hacemos una referencia directa, para no tener que hacer el cast cada vez
		mi_app = (SlideMyTiles) context;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		setLayoutParams(lp);
		setBackgroundResource(R.drawable.boton_menu_peque);
		// Centres the image without scaling it.
		setScaleType(ScaleType.CENTER);
				
		mi_handler = new Handler();
		setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		setBackgroundResource(R.drawable.boton_menu_peque_foco);
    		postInvalidate();
    		
            Runnable r = new Runnable()
            {
                public void run() 
                {
                	setBackgroundResource(R.drawable.boton_menu_peque);
                	postInvalidate();
                }
            };

    		// Each press posts its own restore, so quick repeated presses each reset the
    		// background once their delay ends.
    		mi_handler.postDelayed(r, 250);
    	}
		// Returning false leaves the event unconsumed, so click listeners still fire.
		return false;
	}
	
}
