/*
 * Shows a full-screen translucent dialog with one image centred in it, sized from a third of the
 * screen while keeping the image's proportions. The dialog cannot be cancelled, and if the image
 * fails to load no content is set.
 */
package com.velnetor.slidemytiles_lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DialogoRatingKorea extends Dialog {	
	
	private LinearLayout ll_principal;
	private ImageView iv_rating;
	private SlideMyTiles mi_app;
	

	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	
	public DialogoRatingKorea(Context context) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		setCancelable(false);
		
		// The context must be the SlideMyTiles activity, which supplies the screen size and the
		// bitmap loading; any other context fails this cast.
		mi_app = (SlideMyTiles) context;
		
		ll_principal = new LinearLayout(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		llp.gravity = Gravity.CENTER;
		ll_principal.setLayoutParams(llp);
		ll_principal.setGravity(Gravity.CENTER);
		
		int alto = mi_app.screen_height_pantalla / 3;
		int ancho = mi_app.screen_width_pantalla / 3;
		
		int lado;
		
		// Picks one third of a screen side for the image's longer side: on 480x800, alto is 266
		// and ancho is 160, and since 266 is below the width 480, lado is 266.
		if (ancho < alto) {
			if (alto < mi_app.screen_width_pantalla)
				lado = alto;
			else
				lado = ancho;
		} else {
			// ancho>=alto
			if (ancho < mi_app.screen_height_pantalla)
				lado = ancho;
			else
				lado = alto;
		}
		
		Bitmap imagen = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.rating_korea_for_all,false);
		
		if (imagen != null) {
			int ancho_im = imagen.getWidth();
			int alto_im = imagen.getHeight();
			
			// Scales the image's longer side to lado and the other side in proportion, so a
			// 200x100 image on that screen becomes 266x133.
			if (ancho_im < alto_im) {
				ancho = ancho_im * lado / alto_im;
				alto = lado;
			} else {
				ancho = lado;
				alto = alto_im * lado /ancho_im;
			}
			
			iv_rating = new ImageView(context);
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(ancho,alto);
			llp1.gravity = Gravity.CENTER;
			iv_rating.setLayoutParams(llp1);
			iv_rating.setImageResource(R.drawable.rating_korea_for_all);
			
			ll_principal.addView(iv_rating);
			
	        setContentView(ll_principal);
		}
		
		
		
	}
	
}
