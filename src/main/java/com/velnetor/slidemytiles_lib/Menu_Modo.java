/*
 * Builds a mode-selection menu: a column of text buttons with an image strip in which the player
 * picks a thumbnail. The constructor first sizes and loads every thumbnail through
 * carga_miniaturas, then builds a Gallery for the built-in pictures and, when SlideMyTiles.SMPNST
 * is false, a second row with select and delete image buttons and a Gallery for pictures found on
 * mi_app.path_sd, and finally appends the column from mi_contenido to interior. Each Gallery is
 * fed by a FuenteDeImagenes adapter that hands back the same prebuilt views on every call, and a
 * gallery_handler listener marks the chosen view with a red background that shows through its thin
 * padding. The last selected position of each of the three sources is kept in ult_imagen_int,
 * ult_imagen_gal and ult_imagen_cam, where -1 means none.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class Menu_Modo extends BaseMenuSMT {
	ViewBotonMenu btn_jugar;
	ViewBotonMenu btn_numeros;
	ViewBotonMenu btn_tamano;
	ViewBotonMenu btn_volver;
	/**
	 * Thumbnails of the built-in pictures; slot i-1 holds entry i of mi_app.imagenes_disponibles,
	 * so entry 0 never gets a thumbnail.
	 */
	ImageView[] miniaturas;
	
	LinearLayout separador_ll;
	
	/**
	 * Last selected position per source, read and written only through get_num_imagen_anterior and
	 * set_num_imagen_anterior; -1 means nothing is marked, so the handler has nothing to unmark.
	 */
	int ult_imagen_int = -1, ult_imagen_cam = -1, ult_imagen_gal = -1;
	SlideMyTiles mi_app;
	
	int recurso_seleccionar, recurso_borrar, recurso_capturar;
	/**
	 * Side of each thumbnail cell in pixels; bitmap targets, gallery heights, frame widths and the
	 * placeholder size are all derived from it.
	 */
	int lado_iv_gal;
	
	
	FrameLayout fl_imagenes;
	LinearLayout ll_miniatura_imagen_interna;
	Gallery galeria;
	LinearLayout ll_sin_imagenes;
	TextView tv_sin_imagenes;
	
	LinearLayout ll_imagen_externa;
	LinearLayout ll_botones_imagen_externa;
	LinearLayout ll_boton_imagen_externa_1;
	LinearLayout ll_boton_imagen_externa_2;
	ViewBotonMenuImagen btn_imagen_externa;
	ViewBotonMenuImagen btn_imagen_externa_borrar;
	LinearLayout ll_miniatura_imagen_externa;
	FuenteDeImagenes fuente_galeria;
	FuenteDeImagenes fuente_camara;
	
	
	Gallery galeria_imagen_externa;
	
	Bitmap bm_pulsar;
	
	/**
	 * Each entry is {file name String, ImageView}; FuenteDeImagenes.getView reads index 1 and
	 * casts it to View.
	 */
	ArrayList<Object[]> miniaturas_galeria;
	ArrayList<Object[]> miniaturas_camara;
	
	
	/**
	 * Expects context to be the SlideMyTiles activity, since it is cast to it at once and its
	 * screen width, scaling helpers, picture list and storage path are read throughout.
	 */
	public Menu_Modo(Context context) {
		super(context);
		
		mi_app = ((SlideMyTiles)context);
		
		//establecer el tipo de recursos seleccionar y del recurso borrar en funcion del tamaño de pantalla.
		if (mi_app.screen_width_pantalla >= 576) { //en funcion del ancho de pantalla
			recurso_borrar = R.drawable.ic_delete_hdpi;
			recurso_seleccionar = R.drawable.ic_menu_gallery_hdpi;
			recurso_capturar = R.drawable.ic_menu_camera_hdpi;
		}
		else {
			recurso_borrar = R.drawable.ic_delete_mdpi;
			recurso_seleccionar = R.drawable.ic_menu_gallery_mdpi;
			recurso_capturar = R.drawable.ic_menu_camera_mdpi;
		}
		
		// Computed before carga_miniaturas, which sizes every thumbnail from it, and before the
		// adapters, which read the lists that call fills.
		lado_iv_gal = mi_app.escalar_dpi(60, SlideMyTiles.ESCALA_ABSOLUTA);
		carga_miniaturas();
		
		
		fl_imagenes = new FrameLayout(context);
		LinearLayout.LayoutParams lp_fl_imagenes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_fl_imagenes.gravity = Gravity.CENTER;
		lp_fl_imagenes.setMargins(0, 0, 0, 0);
		fl_imagenes.setLayoutParams(lp_fl_imagenes);
		fl_imagenes.setPadding(0,0,0,0);
		// Floor of two cells plus two scaled spacings: with lado_iv_gal 90 and spacing 15 the
		// frame is at least 210 pixels wide.
		fl_imagenes.setMinimumWidth(lado_iv_gal*2+mi_app.int_10_escalado_absoluto*2);
		
		// La imagen interna
	        ll_miniatura_imagen_interna = new LinearLayout(context);
		FrameLayout.LayoutParams lp_ll_miniatura_imagen_interna = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		lp_ll_miniatura_imagen_interna.gravity = Gravity.CENTER;
		ll_miniatura_imagen_interna.setLayoutParams(lp_ll_miniatura_imagen_interna);
		ll_miniatura_imagen_interna.setGravity(Gravity.CENTER);
		
		galeria = new Gallery(context);
		LinearLayout.LayoutParams lp_galeria = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_galeria.gravity = Gravity.CENTER;
		galeria.setLayoutParams(lp_galeria);
		
		Log.d("SMT", "voy a poner el adapter de galeria interna");
		// The adapter must be set before the handler below is created, because the handler of the
		// built-in gallery takes its source from galeria.getAdapter().
		galeria.setAdapter(new FuenteDeImagenes(SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA));
		galeria.setSpacing(mi_app.int_10_escalado_absoluto);
		galeria.setPadding(mi_app.int_5_escalado_absoluto, mi_app.int_5_escalado_absoluto,mi_app.int_5_escalado_absoluto,mi_app.int_5_escalado_absoluto);
		galeria.setOnItemSelectedListener(new gallery_handler(SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA));
		// With lado_iv_gal 90, a 1-pixel border and 5-pixel padding the gallery is at least
		// 90+2+10 = 102 pixels tall.
		galeria.setMinimumHeight(lado_iv_gal+mi_app.int_1_escalado_absoluto*2+mi_app.int_5_escalado_absoluto*2); //img + borde*2 + padding*2
		
		ll_miniatura_imagen_interna.addView(galeria);
		fl_imagenes.addView(ll_miniatura_imagen_interna);
		
		
		// The placeholder, the external-image row and both external adapters are built only in
		// this branch; when SMPNST is true, ll_sin_imagenes, fuente_galeria, fuente_camara and
		// galeria_imagen_externa stay null and fl_imagenes holds only the built-in gallery.
		if (!SlideMyTiles.SMPNST) {
			ll_sin_imagenes = new LinearLayout(context);
			// Uses Gallery.LayoutParams and the thumbnail cell size because
			// FuenteDeImagenes.getView returns this layout as a gallery item when a storage source
			// has no picture for a position.
			Gallery.LayoutParams lp_ll_sin_imagenes = new Gallery.LayoutParams(lado_iv_gal,lado_iv_gal);
			ll_sin_imagenes.setLayoutParams(lp_ll_sin_imagenes);
			ll_sin_imagenes.setPadding(mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto);
			// The red background around the white text view forms a red frame through the padding;
			// desmarcar_imagen turns it white once the placeholder loses selection.
			ll_sin_imagenes.setBackgroundColor(Color.RED);
			
			ll_sin_imagenes.setGravity(Gravity.CENTER);
			tv_sin_imagenes = new TextView(context);
			LinearLayout.LayoutParams lp_tv_sin_imagenes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			lp_tv_sin_imagenes.gravity=Gravity.CENTER;
			tv_sin_imagenes.setLayoutParams(lp_tv_sin_imagenes);
			tv_sin_imagenes.setBackgroundColor(Color.WHITE);
			tv_sin_imagenes.setTextColor(Color.RED);
			// Text size follows the cell: a 66-pixel cell gives 12-pixel text.
			tv_sin_imagenes.setTextSize(TypedValue.COMPLEX_UNIT_PX, lado_iv_gal/5.5f);
			tv_sin_imagenes.setText(R.string.no_hay_imagenes);
			tv_sin_imagenes.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			tv_sin_imagenes.setGravity(Gravity.CENTER);
			ll_sin_imagenes.addView(tv_sin_imagenes);
			
			
			//el de la imagen externa
			ll_imagen_externa = new LinearLayout(context);
			FrameLayout.LayoutParams lp_ll_imagen_externa = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp_ll_imagen_externa.setMargins(0, 0, 0, 0);
			ll_imagen_externa.setLayoutParams(lp_ll_imagen_externa);
			ll_imagen_externa.setOrientation(LinearLayout.HORIZONTAL);
			ll_imagen_externa.setPadding(mi_app.int_5_escalado_absoluto, mi_app.int_5_escalado_absoluto, 0, mi_app.int_5_escalado_absoluto);
			
			
			//el interior que contiene seleccionar y borrar (dos botones)
			ll_botones_imagen_externa = new LinearLayout(context);
			LinearLayout.LayoutParams lp_ll_botones_imagen_externa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			lp_ll_botones_imagen_externa.setMargins(mi_app.escalar_dpi(0, SlideMyTiles.ESCALA_ABSOLUTA), 0, mi_app.escalar_dpi(0, SlideMyTiles.ESCALA_ABSOLUTA), 0);
			ll_botones_imagen_externa.setLayoutParams(lp_ll_botones_imagen_externa);
			ll_botones_imagen_externa.setOrientation(LinearLayout.VERTICAL);
			// Each of the two button holders takes weight 50 of this 100 sum, so select sits in
			// the top half and delete in the bottom half of the row's height.
			ll_botones_imagen_externa.setWeightSum(100);
			
			//boton uno
			ll_boton_imagen_externa_1 = new LinearLayout(context);
			LinearLayout.LayoutParams lp_ll_boton_imagen_externa_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp_ll_boton_imagen_externa_1.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			lp_ll_boton_imagen_externa_1.weight=50; //este quiere un 50% de la altura
			ll_boton_imagen_externa_1.setLayoutParams(lp_ll_boton_imagen_externa_1);
			ll_boton_imagen_externa_1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			//boton dos
			ll_boton_imagen_externa_2 = new LinearLayout(context);
			LinearLayout.LayoutParams lp_ll_boton_imagen_externa_2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp_ll_boton_imagen_externa_2.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
			lp_ll_boton_imagen_externa_2.weight=50; //este quiere un 50% de la altura
			ll_boton_imagen_externa_2.setLayoutParams(lp_ll_boton_imagen_externa_2);
			ll_boton_imagen_externa_2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			
			//boton de seleccionar imagen:
			btn_imagen_externa = new ViewBotonMenuImagen(context);
			btn_imagen_externa.setImageResource(recurso_seleccionar);
			// The cast needs ViewBotonMenuImagen to already carry LinearLayout.LayoutParams; only
			// the gravity of those params is changed.
			LinearLayout.LayoutParams lp_btn_imagen_externa = (LinearLayout.LayoutParams)btn_imagen_externa.getLayoutParams();
			lp_btn_imagen_externa.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			btn_imagen_externa.setLayoutParams(lp_btn_imagen_externa);
			ll_boton_imagen_externa_1.addView(btn_imagen_externa);
			
			//boton de borrar imagen:
			btn_imagen_externa_borrar = new ViewBotonMenuImagen(context);
			btn_imagen_externa_borrar.setImageResource(recurso_borrar);
			LinearLayout.LayoutParams lp_btn_imagen_externa_borrar = (LinearLayout.LayoutParams)btn_imagen_externa_borrar.getLayoutParams();
			lp_btn_imagen_externa_borrar.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
			btn_imagen_externa_borrar.setLayoutParams(lp_btn_imagen_externa_borrar);
			ll_boton_imagen_externa_2.addView(btn_imagen_externa_borrar);
			
			
			ll_botones_imagen_externa.addView(ll_boton_imagen_externa_1);
			ll_botones_imagen_externa.addView(ll_boton_imagen_externa_2);
			
			ll_imagen_externa.addView(ll_botones_imagen_externa);
			
			
			//la miniatura (gallery) de la imagen externa seleccionada:
			ll_miniatura_imagen_externa = new LinearLayout(context);
			LinearLayout.LayoutParams lp_ll_miniatura_imagen_externa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			
			lp_ll_miniatura_imagen_externa.gravity = Gravity.CENTER;
			ll_miniatura_imagen_externa.setLayoutParams(lp_ll_miniatura_imagen_externa);
			ll_miniatura_imagen_externa.setGravity(Gravity.CENTER);
			// With lado_iv_gal 90 and spacing 15 the floor is (int)(90*1.5)+30 = 165 pixels.
			ll_miniatura_imagen_externa.setMinimumWidth((int)(lado_iv_gal*1.5)+mi_app.int_10_escalado_absoluto*2);
	
			// Both adapters must exist before the phone gallery's handler is built, since set_fuente
			// copies these fields when it is constructed. Swapping the adapter on
			// galeria_imagen_externa also needs set_fuente(FUENTE_IMAGEN_CAMARA) on its handler.
			fuente_galeria = new FuenteDeImagenes(SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO);
			fuente_camara = new FuenteDeImagenes(SlideMyTiles.FUENTE_IMAGEN_CAMARA);
			galeria_imagen_externa = new Gallery(context);
			LinearLayout.LayoutParams lp_galeria_imagen_externa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			galeria_imagen_externa.setLayoutParams(lp_galeria_imagen_externa);
			Log.d("SMT", "voy a poner el adapter de galeria del telefono");
			// Starts on the phone-gallery source; fuente_camara is built but not attached here.
			galeria_imagen_externa.setAdapter(fuente_galeria);
			galeria_imagen_externa.setSpacing(mi_app.int_10_escalado_absoluto);
			galeria_imagen_externa.setPadding(mi_app.int_5_escalado_absoluto, mi_app.int_5_escalado_absoluto,mi_app.int_5_escalado_absoluto,mi_app.int_5_escalado_absoluto);
			galeria_imagen_externa.setMinimumHeight(lado_iv_gal+mi_app.int_1_escalado_absoluto*2+mi_app.int_5_escalado_absoluto*2); //img + borde*2 + padding*2
			galeria_imagen_externa.setOnItemSelectedListener(new gallery_handler(SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO));
			
			ll_miniatura_imagen_externa.addView(galeria_imagen_externa);
			ll_imagen_externa.addView(ll_miniatura_imagen_externa);
			
			fl_imagenes.addView(ll_imagen_externa);
			
		}
		// Runs last because mi_contenido adds fl_imagenes, which must be fully built by now.
		interior.addView(mi_contenido(context));
	}
	
	/**
	 * Fills three thumbnail sets: the built-in pictures into miniaturas, and files on
	 * mi_app.path_sd matching the gallery and camera name patterns into miniaturas_galeria and
	 * miniaturas_camara. Each bitmap is fitted inside the cell minus its border and shown in a
	 * white-backed ImageView whose padding leaves room for the selection colour.
	 */
	private void carga_miniaturas() {
		// Entry 0 is skipped: with five available pictures the array has four slots, entries 1..4
		// going to slots 0..3.
		miniaturas = new ImageView[mi_app.imagenes_disponibles.size()-1];
		for (int i=1;i<=mi_app.imagenes_disponibles.size()-1;i++) {
			miniaturas[i-1] = new ImageView(mi_app);
			Bitmap bmp = mi_app.bitmap_de_recurso_sin_escalar(mi_app.imagenes_disponibles.get(i)[0], true);
			// When a bitmap cannot be made, the slot keeps a bare ImageView with no bitmap and no
			// layout params, so the array length still matches getCount.
			if (bmp == null) {
				continue;
			}
			// Target is the cell less the border on each side: a 90-pixel cell with a 1-pixel
			// border fits the bitmap into 88×88.
			bmp = mi_app.adapta_imagen(bmp, lado_iv_gal-mi_app.int_1_escalado_absoluto*2, lado_iv_gal-mi_app.int_1_escalado_absoluto*2); //sin los padding
			if (bmp == null) {
				continue;
			}
			miniaturas[i-1].setImageBitmap(bmp);
			miniaturas[i-1].setLayoutParams(new Gallery.LayoutParams(lado_iv_gal,lado_iv_gal));
			miniaturas[i-1].setScaleType(ImageView.ScaleType.CENTER_CROP);
			miniaturas[i-1].setBackgroundColor(Color.WHITE);
			miniaturas[i-1].setPadding(mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto);
		}
		miniaturas_galeria = new ArrayList<Object[]>();
		// The %1 marker splits the pattern into a required prefix and suffix; anything between
		// them passes filtro_archivos.
		String patron="slidemytiles_gallery_picture%1.jpg";
		String patron_ini=patron.substring(0, patron.indexOf("%1")); //"slidemytiles_gallery_picture"
		String patron_fin=patron.substring(patron.indexOf("%1")+2);  //".jpg"
		File directorio = new File(mi_app.path_sd);
		filtro_archivos filtro_galeria = new filtro_archivos(patron_ini, patron_fin);
		// File.list returns null when the path is not a readable directory, in which case the list
		// stays empty.
		String[] archivos = directorio.list(filtro_galeria);
		if (archivos != null) {
			// Plain string order, so picture10.jpg comes before picture2.jpg.
			Arrays.sort(archivos);
			// The cap of 100 counts files examined, not thumbnails kept, so files that fail to
			// decode still use up the quota.
			for (int i=0;i<archivos.length && i<100;i++) { //poner como máximo 100
				ImageView iv=new ImageView(mi_app);
				// path_sd is joined straight to the name, so it must end with a path separator.
				Bitmap bmp = BitmapFactory.decodeFile(mi_app.path_sd+archivos[i]);
				if (bmp == null) {
					continue;
				}
				bmp = mi_app.adapta_imagen(bmp, lado_iv_gal-mi_app.int_1_escalado_absoluto*2, lado_iv_gal-mi_app.int_1_escalado_absoluto*2); //sin los padding
				if (bmp == null) {
					continue;
				}
				iv.setImageBitmap(bmp);
				iv.setLayoutParams(new Gallery.LayoutParams(lado_iv_gal,lado_iv_gal));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
 				iv.setBackgroundColor(Color.WHITE);
				iv.setPadding(mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto);
				
				// Files that fail to decode or scale are dropped, so list positions need not match
				// positions in archivos; the stored name is the way back to the file.
				miniaturas_galeria.add(new Object[]{archivos[i],iv}); //adjunto la miniatura y el nombre
			}
		}
		
		
		// Same steps as the phone-gallery block, with the camera file prefix.
		miniaturas_camara = new ArrayList<Object[]>();
		patron="slidemytiles_camera_picture%1.jpg";
		patron_ini=patron.substring(0, patron.indexOf("%1")); //"slidemytiles_camera_picture"
		patron_fin=patron.substring(patron.indexOf("%1")+2);  //".jpg"
		File directorio_camara= new File(mi_app.path_sd);
		filtro_archivos filtro_camara = new filtro_archivos(patron_ini, patron_fin);
		archivos = directorio_camara.list(filtro_camara);
		if (archivos != null) {
			Arrays.sort(archivos);
			for (int i=0;i<archivos.length && i<100;i++) { //poner como máximo 100
				ImageView iv=new ImageView(mi_app);
				Bitmap bmp = BitmapFactory.decodeFile(mi_app.path_sd+archivos[i]);
				if (bmp == null) {
					continue;
				}
				bmp = mi_app.adapta_imagen(bmp, lado_iv_gal-mi_app.int_1_escalado_absoluto*2, lado_iv_gal-mi_app.int_1_escalado_absoluto*2); //sin los padding
				if (bmp == null) {
					continue;
				}
				iv.setImageBitmap(bmp);
				iv.setLayoutParams(new Gallery.LayoutParams(lado_iv_gal,lado_iv_gal));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
 				iv.setBackgroundColor(Color.WHITE);
				iv.setPadding(mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto);
				
				miniaturas_camara.add(new Object[]{archivos[i],iv}); //adjunto la miniatura y el nombre
			}
		}
	}
	
	/**
	 * Builds the vertical column: play, divider, numbers, the image frame, size and back. It adds
	 * fl_imagenes, so the constructor calls it only after that frame is built.
	 */
	public LinearLayout mi_contenido(Context context) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setGravity(Gravity.CENTER);
		
		
		//jugar ya:
		btn_jugar = new ViewBotonMenu(context);
		btn_jugar.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
		btn_jugar.setTextColor(Color.GREEN);
		btn_jugar.setText(R.string.jugar_ya);
		ll.addView(btn_jugar);
		
		//separador
		separador_ll = new LinearLayout(context);
		// A divider one scaled unit high across the full width.
		LinearLayout.LayoutParams lp_separador_ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mi_app.int_1_escalado_absoluto);
		separador_ll.setLayoutParams(lp_separador_ll);
		separador_ll.setBackgroundResource(R.drawable.dialog_divider_horizontal_light);
		ll.addView(separador_ll);
		
		//numeros:
		btn_numeros = new ViewBotonMenu(context);
		btn_numeros.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
		ll.addView(btn_numeros);
		
		//imagenes
		ll.addView(fl_imagenes);
		
		//tamano
		btn_tamano = new ViewBotonMenu(context);
		btn_tamano.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
		ll.addView(btn_tamano);
		
		//volver
		btn_volver = new ViewBotonMenu(context);
		btn_volver.setTextColor(Color.RED);
		btn_volver.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
		btn_volver.setText(R.string.volver);
		ll.addView(btn_volver);
	
		
		return ll;
	}
	
	/**
	 * Accepts a name when it both starts with ini and ends with fin; the directory argument is
	 * ignored, and a name that is just prefix plus suffix also matches.
	 */
	private class filtro_archivos implements FilenameFilter {
		String ini,fin;
		public filtro_archivos(String empieza, String acaba) {
			ini=empieza;
			fin=acaba;
		}
		@Override
		public boolean accept(File dir, String filename) {
			if (filename.startsWith(ini) && filename.endsWith(fin)) return true;
			return false;
		}
	}
	
	/**
	 * Maps a source id to its stored last position; an id outside the three sources returns 0, not
	 * -1, so a caller would treat item 0 as previously marked.
	 */
	private int get_num_imagen_anterior(int fuente) {
		Log.d("SMT", "recuperando num ultima imagen de la fuente: "+fuente);
		int num=0; //0 si la fuente no es conocida
		switch (fuente) {
			case SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA : { //galeria interna
				Log.d("SMT", "que es galeria interna y tenia el valor: "+this.ult_imagen_int); 
				num=this.ult_imagen_int;
				break;
				}
			case SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO : {
				Log.d("SMT", "que es galeria telefono y tenia el valor: "+this.ult_imagen_gal);
				num=this.ult_imagen_gal;
				break;
				}
			case SlideMyTiles.FUENTE_IMAGEN_CAMARA : {
				Log.d("SMT", "que es camara y tenia el valor: "+this.ult_imagen_cam);
				num=this.ult_imagen_cam;
				break;
				}
		}
		return num;
	}
	/**
	 * Stores num for the given source; an unknown id changes nothing.
	 */
	private void set_num_imagen_anterior(int fuente, int num) {
		Log.d("SMT", "poniendo "+num+"como num ultima imagen de la fuente: "+fuente);
		switch(fuente) {
			case SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA : { //galeria interna
				Log.d("SMT", "que es galeria interna"); 
				this.ult_imagen_int = num;
				break;
				}
			case SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO : { //galeria del telefono
				Log.d("SMT", "que es galeria telefono"); 
				this.ult_imagen_gal = num;
				break;
				}
			case SlideMyTiles.FUENTE_IMAGEN_CAMARA : { //camara
				Log.d("SMT", "que es camara"); 
				this.ult_imagen_cam = num;
				break;
				}
		}
			
	}
	/**
	 * Paints the view's background red, which shows as a frame around padded thumbnails; any
	 * exception, including one from a null view, is swallowed.
	 */
	private void marcar_imagen(View iv) {
		try {
			iv.setBackgroundColor(Color.RED);
		}
		catch(Exception e) {	}
	}
	/**
	 * Restores the white background of unselected thumbnails; exceptions are swallowed as in
	 * marcar_imagen.
	 */
	private void desmarcar_imagen(View iv) {
		try {
			iv.setBackgroundColor(Color.WHITE);
		}
		catch(Exception e) {	}
	}
	
	/**
	 * Keeps one marked item per gallery: on each selection it unmarks the previous position of its
	 * source, marks the new one and saves it. This changes what is on screen because
	 * FuenteDeImagenes.getView returns the very view objects the Gallery displays.
	 */
	public class gallery_handler implements AdapterView.OnItemSelectedListener  { 
	//gallery_handler con adapter:
		
		private int id_fuente; //0 interna, 1 gallería , 2 cámara
		/**
		 * Adapter used to look up views by position; null at first and left unchanged by
		 * set_fuente for an unknown id.
		 */
		private FuenteDeImagenes fuente;
		public gallery_handler(int id_fuente_imagenes) {
			set_fuente(id_fuente_imagenes);
		}
		/**
		 * Switches the handler to another source; stored positions are kept per source id, so
		 * switching from gallery to camera leaves the gallery's marked item as it is.
		 */
		public void set_fuente(int id_fuente_imagenes) {
			id_fuente=id_fuente_imagenes;
			switch (id_fuente) {
				case SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA : {
					fuente = (FuenteDeImagenes)galeria.getAdapter();
					break;
				}
				case SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO : {
					fuente = fuente_galeria;
					break;
				}
				case SlideMyTiles.FUENTE_IMAGEN_CAMARA : {
					fuente = fuente_camara;
					break;
				}
			}
		}
		
		/**
		 * Finds the item to unmark from the stored position, not from Gallery state. Example:
		 * choosing 2 and then 5 turns view 2 white and view 5 red, and the stored value becomes 5.
		 */
		public void onItemSelected(AdapterView<?> adapter, View v, int pos, long arg3) {
			Log.d("SMT", "seleccionando imagen num: "+pos);
			int ult_imagen= get_num_imagen_anterior(id_fuente);
			if (ult_imagen != -1) {
				Log.d("SMT", "de-seleccionando imagen num: "+ult_imagen);
				// getView ignores its convertView and parent arguments, so passing null returns
				// the existing view instance.
				View aux = (fuente.getView(ult_imagen, null, null));
				desmarcar_imagen(aux);
			}
			
			View aux = fuente.getView(pos, null, null);
			marcar_imagen(aux);
			
			//recuerdo la última imagen seleccionada
			set_num_imagen_anterior(id_fuente, pos);
		}
		/**
		 * Unmarks the stored item and resets the source to -1, so the next selection has nothing
		 * to clear.
		 */
		public void onNothingSelected(AdapterView<?> adapter) {
			Log.d("SMT", "no hay nada seleccionado");
			int ult_imagen = get_num_imagen_anterior(id_fuente);
			if (ult_imagen != -1) {
				Log.d("SMT", "así que a desmarcar"+ult_imagen);
				View aux = fuente.getView(ult_imagen, null, null);
				desmarcar_imagen(aux);
			}
			set_num_imagen_anterior(id_fuente, -1); //no hay ninguna seleccionada
		}
	}
	
	
	/**
	 * Adapter over prebuilt thumbnail views chosen by fuente; it never creates views, so each call
	 * for a position returns the same instance.
	 */
	private class FuenteDeImagenes extends BaseAdapter {
		int fuente; 
		//fuente==0 ==> galería interna
		//fuente==1 ==> galería del telefono
		//fuente==2 ==> fotos sacadas con la cámara del telefono
		
		public FuenteDeImagenes(int f) {
			fuente=f;
		}
		/**
		 * The phone gallery and camera sources report 1 when their list is empty, so the gallery
		 * still shows one item: the shared "no images" placeholder. An unknown source reports 0.
		 */
		public int getCount() { 
			int total=1;
			switch (fuente) {
	        	case SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA: {
	        		// Matches the length of miniaturas, which also skips entry 0.
	        		total=mi_app.imagenes_disponibles.size()-1;
	        		break;
	        	}
	        	case SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO: {
	        		if (miniaturas_galeria.size() > 0) {
	        			total=miniaturas_galeria.size();
	        		}
	        		break;
	        	}
	        	case SlideMyTiles.FUENTE_IMAGEN_CAMARA: {
	        		if (miniaturas_camara.size() > 0) {
	        			total=miniaturas_camara.size();
	        		}
	        		break;
	        	}
	        	default: {
	        		total=0;
	        		break;
	        	}
			}	
			return total;
		}
	    
		/**
		 * Item and id are both just the position; the source's list maps it back to a picture.
		 */
		public Object getItem(int position) {
			return position;
        }
	    
		public long getItemId(int position) {
			return position;
	    }
        
		/**
		 * convertView and parent are ignored. The built-in source indexes miniaturas directly by
		 * position; the storage sources return ll_sin_imagenes for an empty list or a position
		 * outside it; an unknown source returns null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View iv=null;
			switch (fuente) {
	        	case SlideMyTiles.FUENTE_IMAGEN_GALERIA_INTERNA: {
	        		iv=miniaturas[position];
	        		break;
	        	}
	        	case SlideMyTiles.FUENTE_IMAGEN_GALERIA_TELEFONO: {
	        		if (miniaturas_galeria.size() > 0 && position >= 0 && position<miniaturas_galeria.size()) {
	        			iv=(View)miniaturas_galeria.get(position)[1];
	        		}
	        		else { //no hay imágenes en la galería o no hay imagenes para esa posición 
	        			// The phone gallery and camera sources share one placeholder instance,
	        			// so it can only be attached to one gallery at a time.
	        			iv=ll_sin_imagenes;
	        		}
	        		break;
	        	}
	        	case SlideMyTiles.FUENTE_IMAGEN_CAMARA: {
	        		if (miniaturas_camara.size() > 0 && position >= 0 && position<miniaturas_camara.size()) {
	        			iv=(View)miniaturas_camara.get(position)[1];
	        		}
	        		else { //no hay imágenes en la galería o no hay imagenes para esa posición 
	        			iv=ll_sin_imagenes;
	        		}
	        		
	        		break;
	        	}
			}	
			return iv;
		}
	}

}
