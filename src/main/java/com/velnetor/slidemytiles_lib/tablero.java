package com.velnetor.slidemytiles_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Random;

public class tablero {
	private	SlideMyTiles				mi_app;

	
	public int tot_filas;
	public int tot_columnas;
	public int ancho_tab, alto_tab;
	public int ancho_pieza, alto_pieza;
	int color_numeros_relleno = Color.rgb( 150, 185, 255 );
	int color_numeros_linea = Color.BLACK;
	boolean ver_img_ori=false;
	public Bitmap imagen_tab = null;
	public Bitmap solapa_h;
	public Bitmap solapa_v;
	public pieza[][] mis_casillas;
	public Point[][] casillero;
	public boolean ver_numeros;
	public Rect rect_layout_tab, rect_draw_tab, rect_toque_tab;
	public int vertice_x=0, vertice_y=0;
	static final int NO_ACTUALIZAR 						= 0;
	static final int ACTUALIZAR_TODO						= 1;
	static final int ACTUALIZAR_PIEZA_MOVIENDO	= 2;
	static final int ACTUALIZAR_PIEZA_MOVIDA		 	= 3;
	static final int ACTUALIZAR_NADA_PORQUE_LO_HAGO_YO = 4;
	static final int ACTUALIZAR_RESUELTO				= 5;
	public int tablero_actualizar = ACTUALIZAR_TODO;
	/**
	 * These stay -1 until the constructor places the hole, and remain -1 if construction returns
	 * early.
	 */
	public int hueco_f = -1, hueco_c = -1;
	
	// variables para la animación de movimiento
	public boolean	mov_iniciado;
	int mov_minimo_escalado;
	int margen_toque_escalado;
	public int mov_pieza_fila, mov_pieza_columna;
	public int mov_x_ini, mov_y_ini;
	public int mov_dx = 0, mov_dy = 0;
	public int mov_direccion = 0;
	
	// seguimiento de piezas en su sitio y numero de movimientos
	public int num_piezas_descolocadas;
	public int num_movimientos = 0;
	public int ultimo_movimiento = 0;
	public int ult_movimiento_para_draw = 0;
	public Bitmap marca_pieza_bien = null;
	
	// zonas pulsables para mover piezas
	public Rect pieza_arriba_rect, pieza_abajo_rect, pieza_izquierda_rect, pieza_derecha_rect;
	public int pieza_arriba_f, pieza_arriba_c, pieza_abajo_f, pieza_abajo_c;
	public int pieza_izquierda_f, pieza_izquierda_c, pieza_derecha_f, pieza_derecha_c;

	// otros
	BitmapFactory.Options bmp_options = null; 



	public tablero(  SlideMyTiles app, int fi, int co, Bitmap imagen, int ancho_a_usar, int alto_a_usar ) {
		mi_app = app;
		
		mov_minimo_escalado = mi_app.escalar_dpi(pieza.MOV_MINIMO,SlideMyTiles.ESCALA_BASE);
		margen_toque_escalado = mi_app.escalar_dpi(pieza.MARGEN_TOQUE,SlideMyTiles.ESCALA_BASE);
		
		mi_app.parar_reloj(false);
		
		// With no picture, the default background is used and numbers are drawn on the pieces. If
		// that cannot be loaded either, the constructor returns with the arrays still null.
		if ( imagen == null ) {
			imagen = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.fondo_tablero,true);
			if (imagen==null) return;
			ver_numeros = true;
		}
		else {
			ver_numeros = false;
		}
		mi_app.mi_handler.sendEmptyMessage( SlideMyTiles.MSG_CONMUTA_MINIATURA );

		
		tot_filas = fi;
		tot_columnas = co;
		// Integer division drops the remainder, so the board is trimmed to whole pieces. For
		// example, 500 px over 3 rows gives 166 px pieces and a 498 px board.
		alto_pieza = alto_a_usar / tot_filas;
		ancho_pieza = ancho_a_usar / tot_columnas;
		ancho_tab = ancho_pieza * tot_columnas;
		alto_tab = alto_pieza * tot_filas;
		
		// Adaptar la imagen de tablero al tamaño del tablero
		imagen_tab = mi_app.adapta_imagen(imagen, ancho_tab, alto_tab );
		if (imagen_tab ==null) return;
		
		actualiza_imagen_mini();

		// ver_numeros, tot_columnas and imagen_tab must be set before this loop, because each
		// pieza constructor numbers itself from tot_columnas and crops its image from imagen_tab.
		mis_casillas = new pieza[fi][co];
		casillero = new Point[fi][co];
		for ( int f=0; f<tot_filas; f++ ) {
			for ( int c=0; c<tot_columnas; c++ ) {
				mis_casillas[f][c] = new pieza(f,c);
				// Point(x=column, y=row); every piece starts in its home cell.
				casillero[f][c] = new Point(c, f);
			}
		}
		// The hole is always the bottom-right piece, whose numero is tot_filas*tot_columnas.
		// es_soluble and the shuffle rely on that number.
		mis_casillas[tot_filas-1][tot_columnas-1].es_hueco = true;
		hueco_f = tot_filas-1;
		hueco_c = tot_columnas-1;
		
		
		// definir zonas pulsables para mover las piezas
		asigna_movimiento_piezas(false);


		genera_solapas();
		genera_marca_pieza_bien();
		
		// The buffer is the board size. The canvas is created only if the bitmap exists.
		mi_app.mi_sview.mi_buffer = mi_app.crear_bitmap_sin_escalar( null , null , ancho_tab, alto_tab, true );
		if (mi_app.mi_sview.mi_buffer != null)
			mi_app.mi_sview.mi_canvas = new Canvas(mi_app.mi_sview.mi_buffer);
		
	} // tablero


	


	/**
	 * actualiza variable imagen_mini
	 */
	public void actualiza_imagen_mini() {
		int size_miniatura_escalado = mi_app.escalar_dpi(marco.SIZE_MINIATURA,SlideMyTiles.ESCALA_ABSOLUTA);
		mi_app.imagen_mini = mi_app.crear_bitmap_sin_escalar( imagen_tab, null, size_miniatura_escalado, size_miniatura_escalado, true );
		
		if (mi_app.imagen_mini != null) {
			// meter el borde
			Canvas cv;
			Paint p;
			cv = new Canvas(mi_app.imagen_mini);
			p = new Paint();
			p.setColor( Color.BLACK );
			p.setAntiAlias( false );
			p.setStyle(Paint.Style.STROKE);
			cv.drawRect(0, 0, cv.getWidth()-1, cv.getHeight()-1, p);
			
			mi_app.mi_handler.sendEmptyMessage( SlideMyTiles.MSG_ACTUALIZA_IMAGEN_MINI );
		}
	} // actualiza_imagen_mini



	/**
	 * 
	 * @param x posición horizontal del tablero, en píxeles
	 * @param y posición vertical del tablero, en píxeles
	 */
	public void setPosicionTablero( int x, int y ) {
		vertice_x = x;
		vertice_y = y;
		
		// zona de toque
		rect_toque_tab = new Rect( mi_app.escalar_dpi( vertice_x - margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_y - margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_x + ancho_tab - 1 + margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_y + alto_tab - 1 + margen_toque_escalado , SlideMyTiles.ESCALA_PANTALLA ) );

		// zona de layout, para el layout manager (recibe posicion y tamaño del canvas)
		rect_layout_tab = new Rect( mi_app.escalar_dpi( vertice_x , SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_y, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_x + ancho_tab, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_y + alto_tab, SlideMyTiles.ESCALA_PANTALLA) );
		rect_draw_tab = new Rect( 0,0, mi_app.escalar_dpi( ancho_tab, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( alto_tab, SlideMyTiles.ESCALA_PANTALLA) );
				
		// y ahora las piezas
		asigna_movimiento_piezas(false);
		
		
		// y el layoutparams para el layoutmanager
    	final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( rect_layout_tab.width(), rect_layout_tab.height(), Gravity.NO_GRAVITY );
    	lp.leftMargin = rect_layout_tab.left;
    	lp.topMargin = rect_layout_tab.top;
    	// This runs on the loading thread, so the view change goes through the UI thread's handler.
    	mi_app.mi_handler.post(new Runnable() {
    		public void run() {
    			mi_app.mi_ll_tablero.setLayoutParams(lp);
    		}
    	});
	} // setPosicionTablero
	

	


	
	/**
	 * Dibuja una pieza. No la añade al canvas de juego
	 */
	public Bitmap dibuja_pieza( int f, int c, int num, boolean ver_num ) {
		Canvas cv;
		Bitmap bmp;
		int num_lineas;
		
		bmp = mi_app.crear_bitmap_sin_escalar( null, null, ancho_pieza, alto_pieza, true );
		if ( bmp == null )
			return bmp;
		
		cv = new Canvas(bmp);
		
		int alfa_act;
		int alfa_ini = 128;
		Paint p;
		p = new Paint();

		num_lineas = mi_app.int_2_escalado_base;
		// Alpha falls from 128 toward 64 across the border lines. With num_lineas = 4, alfa_paso
		// is 21 and the lines get 128, 107, 86 and 65.
		int alfa_paso = alfa_ini / 2 / (num_lineas-1);

		Rect r_ori = new Rect( ancho_pieza*c, alto_pieza*f, ancho_pieza*c+ancho_pieza,alto_pieza*f+alto_pieza );
		cv.drawBitmap( imagen_tab, r_ori, new Rect(0,0,ancho_pieza,alto_pieza ), null );
	
		if (ver_num) {// han elegido mostrar los números sobre las piezas
			
			String n = "" + num;
			// For alto_pieza 100 this gives fontsize 58, ht 44 and yt 72, which centres the glyph
			// height vertically. xt is the middle because the text is centre-aligned.
			int fontsize = (int) (alto_pieza / 1.7);
			int ht = fontsize - fontsize*25/100;
			int xt = ancho_pieza/2;
			int yt = (alto_pieza-ht)/2 + ht;
			
			// pintado del numero
			mi_app.pinta_texto_borde_sombra( cv, n, fontsize, Paint.Align.CENTER, xt, yt, Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD), color_numeros_relleno, true, color_numeros_linea, true, color_numeros_linea, 255 );
		}		
		
		// Aplicar efecto de degradado de num_lineas en los bordes
		p.setStyle( Paint.Style.STROKE );
		p.setAntiAlias( false );
		for ( int i=0; i<num_lineas; i++ ){
			alfa_act = alfa_ini - i*alfa_paso;
			p.setColor( Color.BLACK );
			p.setAlpha( alfa_act );
			// linea derecha
			cv.drawLine( ancho_pieza-(i+1), i, ancho_pieza-(i+1), alto_pieza-i, p );
			// linea baja
			cv.drawLine( ancho_pieza-i, alto_pieza-(i+1), i, alto_pieza-(i+1), p );

			// hacer el B&W
			p.setColor( Color.WHITE );
			p.setAlpha( alfa_act );
			// linea izquierda
			cv.drawLine( i, alto_pieza-i, i, i, p );
			// linea alta 
			cv.drawLine( i, i, ancho_pieza-i, i, p );
			
		} // for		
		
		return (bmp);
	} // dibuja_pieza


	private void genera_marca_pieza_bien() {
		// The previous mark is recycled before being replaced. It is only built when marks are
		// used instead of tinting, at two thirds of a piece: ancho_pieza 100 gives 66.
		if (marca_pieza_bien != null) marca_pieza_bien.recycle();
		if ( ! mi_app.marcar_casillas_en_vez_de_tintar ) marca_pieza_bien = null;
		else {
			int ancho = ancho_pieza/3*2;
			int alto = alto_pieza/3*2;
			Bitmap aux;
			aux = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.marca_bien, true);
			marca_pieza_bien = mi_app.crear_bitmap_sin_escalar( aux, null, ancho, alto, true );
			if (aux != null) aux.recycle();
		}
	} // genera_marca_pieza_bien

	
	/**
	 * Genera dos imagenes globales (solapa_h, solapa_v) que contienen las 
	 *  solapas para cada pieza.
	 */
	private void genera_solapas() {
		int largo_sol, ancho_sol, largo_dibujo, ancho_dibujo;
		Canvas cv;
		Bitmap bmp, sbmp;
		int ancho_extremo;
		boolean recortar = false;
		// Below 44 scaled px, the flaps are built thinner, from a fixed 26-unit drawing, and
		// trimmed by 2 px. largo_sol leaves three flap widths of the piece uncovered: with
		// int_6_escalado_base 6 and ancho_pieza 90, the flap is 72 px long.
		if ( ancho_pieza < mi_app.escalar_dpi(44,SlideMyTiles.ESCALA_BASE) ) recortar = true;
		if (!recortar) {
			largo_sol = ancho_pieza - mi_app.int_6_escalado_base*2 - mi_app.int_6_escalado_base;
			ancho_sol = mi_app.int_6_escalado_base;
			largo_dibujo = mi_app.escalar_dpi_inversa(ancho_pieza,SlideMyTiles.ESCALA_BASE)-12-6;
			ancho_dibujo = 6;
		}
		else {
			largo_sol = ancho_pieza - mi_app.int_4_escalado_base*2 - mi_app.int_4_escalado_base;
			ancho_sol = mi_app.int_4_escalado_base;
			largo_dibujo = 26;
			ancho_dibujo = 6;
		}

		
		// horizontal (arriba y abajo)
		solapa_h = mi_app.crear_bitmap_sin_escalar( null, null,  largo_dibujo, ancho_dibujo, true  );
		if (solapa_h == null) return;
		solapa_v = mi_app.crear_bitmap_sin_escalar( null, null, ancho_dibujo, largo_dibujo, true  );
		if (solapa_v == null) return;
		
		// horizontal
		cv = new Canvas(solapa_h);
		
		/* mi formato de las solapas: para cada zona una imagen de color
		 * y otra de sombra, para poder cambiar el degradado de sombras
		 * facilmente
		 */
		// 0. bordes izquierdo
		bmp = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_p_hl,true);
		if (bmp == null) return;
		ancho_extremo = bmp.getWidth();
		sbmp = mi_app.bitmap_de_recurso_sin_escalar( R.drawable.p_s_sh_l, true );
		if (sbmp == null) return;
		// Each zone draws its colour layer first and its shadow on top. The ends keep their size
		// and the middle is stretched to fill largo_dibujo minus both ends.
		cv.drawBitmap(bmp, 0, 0, null);
		cv.drawBitmap(sbmp, 0, 0, null);
		bmp.recycle();
		sbmp.recycle();
		// 1. bordes derecho
		bmp = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_p_hr,true);
		if (bmp == null) return;
		sbmp = mi_app.bitmap_de_recurso_sin_escalar( R.drawable.p_s_sh_r, true );
		if (sbmp == null) return;
		cv.drawBitmap(bmp, largo_dibujo-ancho_extremo, 0, null);
		cv.drawBitmap(sbmp, largo_dibujo-ancho_extremo, 0, null);
		bmp.recycle();
		sbmp.recycle();
		// 2. centro
		bmp = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_p_hc,true);
		if (bmp == null) return;
		bmp = mi_app.crear_bitmap_sin_escalar(bmp, null, largo_dibujo-ancho_extremo*2, bmp.getHeight(), true);
		if (bmp == null) return;
		sbmp = mi_app.bitmap_de_recurso_sin_escalar( R.drawable.p_s_sh_c, true );
		if (sbmp == null) return;
		sbmp = mi_app.crear_bitmap_sin_escalar(sbmp, null, largo_dibujo-ancho_extremo*2, sbmp.getHeight(), true);
		if (sbmp == null) return;
		cv.drawBitmap(bmp, ancho_extremo, 0, null);
		cv.drawBitmap(sbmp, ancho_extremo, 0, null);
		bmp.recycle();
		sbmp.recycle();
		
		// 3. si se va a recortar, cortar los bordes
		if (recortar) {
			// Trimming drops the top 2 rows of the horizontal flap; the vertical one loses its
			// rightmost 2 columns instead.
			solapa_h = mi_app.crear_bitmap_sin_escalar( solapa_h , new Point(0,2), solapa_h.getWidth(), solapa_h.getHeight()-2, true );
			if (solapa_h == null) return;
		}
		
		// escalar la solapa al tamaño final
		if ( (solapa_h.getWidth() != largo_sol) || (solapa_h.getHeight() != ancho_sol) ) {
			solapa_h = mi_app.crear_bitmap_sin_escalar( solapa_h, null, largo_sol, ancho_sol, true );
			if (solapa_h == null) return;
		}
		
		cv = new Canvas(solapa_v);

		// vertical, es copia espejo de la horizontal
		// 0. bordes arriba
		bmp = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_p_vt,true);
		if (bmp == null) return;
		ancho_extremo = bmp.getHeight();
		sbmp = mi_app.bitmap_de_recurso_sin_escalar( R.drawable.p_s_sv_t, true );
		if (sbmp == null) return;
		cv.drawBitmap(bmp, 0, 0, null);
		cv.drawBitmap(sbmp, 0, 0, null);
		bmp.recycle();
		sbmp.recycle();
		// 1. bordes abajo
		bmp = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_p_vb,true);
		if (bmp == null) return;
		sbmp = mi_app.bitmap_de_recurso_sin_escalar( R.drawable.p_s_sv_b, true );
		if (sbmp == null) return;
		cv.drawBitmap(bmp, 0, largo_dibujo-ancho_extremo, null);
		cv.drawBitmap(sbmp, 0, largo_dibujo-ancho_extremo, null);
		bmp.recycle();
		sbmp.recycle();
		// 2. centro
		bmp = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_p_vc,true);
		if (bmp == null) return;
		bmp = mi_app.crear_bitmap_sin_escalar(bmp, null, bmp.getWidth(), largo_dibujo-ancho_extremo*2, true);
		if (bmp == null) return;
		sbmp = mi_app.bitmap_de_recurso_sin_escalar( R.drawable.p_s_sv_c, true );
		if (sbmp == null) return;
		sbmp = mi_app.crear_bitmap_sin_escalar(sbmp, null, sbmp.getWidth(), largo_dibujo-ancho_extremo*2, true);
		if (sbmp == null) return;
		cv.drawBitmap(bmp, 0, ancho_extremo, null);
		cv.drawBitmap(sbmp, 0, ancho_extremo, null);
		bmp.recycle();
		sbmp.recycle();

		// 3. si se va a recortar, cortar los bordes
		if (recortar) {
			solapa_v = mi_app.crear_bitmap_sin_escalar( solapa_v , new Point(0,0), solapa_v.getWidth()-2, solapa_v.getHeight(), true );
			if (solapa_v == null) return;
		}

		if ( (solapa_v.getWidth() != ancho_sol) || (solapa_v.getHeight() != largo_sol) ) {
			solapa_v = mi_app.crear_bitmap_sin_escalar( solapa_v, null, ancho_sol, largo_sol, true );
			if (solapa_v == null) return;
		}

	} // genera_solapas
	



	
	/**
	 * Devuelve el rect para pulsar para mover la pieza, dada la coordenada actual
	 */
	private Rect rect_toque_pieza( int fc, int cc ) {
		return new Rect( mi_app.escalar_dpi( vertice_x + ancho_pieza*cc - margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_y + alto_pieza*fc - margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_x + ancho_pieza*cc + ancho_pieza - 1 + margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ), mi_app.escalar_dpi( vertice_y + alto_pieza*fc + alto_pieza - 1 + margen_toque_escalado, SlideMyTiles.ESCALA_PANTALLA ) );
	} // rect_toque_pieza	


	
	/**
	 * Determina si las piezas vecinas al hueco pueden moverse, y asigna sus
	 *  zonas de toque y las variables *_f, *_c
	 */
	public void asigna_movimiento_piezas( boolean completo ) {
		int fa, ca;
		
		// Primero poner todas inactivas y sus zonas de toque a null
		pieza_arriba_rect = null; pieza_arriba_f = -1; pieza_arriba_c = -1;
		pieza_abajo_rect = null; pieza_abajo_f = -1; pieza_abajo_c = -1;
		pieza_izquierda_rect = null; pieza_izquierda_f = -1; pieza_izquierda_c = -1;
		pieza_derecha_rect = null; pieza_derecha_f = -1; pieza_derecha_c = -1;
		
		if (completo) {
			// activar todas
			for ( int f=0; f < tot_filas; f++ ) {
				for ( int c=0; c< tot_columnas; c++ ) {

					// en cada vuelta de este bucle compruebo la pieza casillero[f][c]
					//   pieza_df y pieza_dc indican donde esta la pieza respecto de la casilla vacia
					int pieza_df = hueco_f - f;
					int pieza_dc = hueco_c - c;
					
					int fpieza = casillero[f][c].y;
					int cpieza = casillero[f][c].x;
					// pieza_df and pieza_dc are hole minus cell, so -1 means the cell is one row
					// below, or one column right of, the hole. A piece below the hole slides up,
					// and the other directions follow the same pattern. The hole itself, with both
					// deltas at 0, matches no branch and keeps its value.
					if ( Math.abs(pieza_df) > 1 || Math.abs(pieza_dc) > 1 )
						mis_casillas[fpieza][cpieza].se_puede_mover = pieza.NO_SE_MUEVE; // lejos del hueco
					else if ( Math.abs(pieza_df) == 1  && Math.abs(pieza_dc) == 1 )
						mis_casillas[fpieza][cpieza].se_puede_mover = pieza.NO_SE_MUEVE;	// esquina
					else // cara sur, norte, oeste o este
						if (pieza_df == -1) { // norte
							mis_casillas[fpieza][cpieza].se_puede_mover = pieza.SE_MUEVE_ARRIBA;
							pieza_arriba_rect = rect_toque_pieza(f,c);
							pieza_arriba_f = f;
							pieza_arriba_c = c;
						}
						else if (pieza_df == 1) { // sur
							mis_casillas[fpieza][cpieza].se_puede_mover = pieza.SE_MUEVE_ABAJO;
							pieza_abajo_rect = rect_toque_pieza(f,c);
							pieza_abajo_f = f;
							pieza_abajo_c = c;
						}
						else if (pieza_dc == -1) { // oeste
							mis_casillas[fpieza][cpieza].se_puede_mover = pieza.SE_MUEVE_IZQUIERDA;
							pieza_izquierda_rect = rect_toque_pieza(f,c);
							pieza_izquierda_f = f;
							pieza_izquierda_c = c;
						}
						else if (pieza_dc == 1) { // este
							mis_casillas[fpieza][cpieza].se_puede_mover = pieza.SE_MUEVE_DERECHA;
							pieza_derecha_rect = rect_toque_pieza(f,c);
							pieza_derecha_f = f;
							pieza_derecha_c = c;
						}
				} 
			} // for...
		} // if completo
		else { // no completo
			
			// en vez de recorrer la tabla activando las piezas posibles, desactivo
			//  las cercanas
			int pieza_a_descartar_f, pieza_a_descartar_c;
			int pieza_a_darpista_f, pieza_a_darpista_c;
			
			// las dos superiores
			pieza_a_descartar_f = hueco_f - 2;	pieza_a_descartar_c = hueco_c;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			pieza_a_descartar_f = hueco_f + 2;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			// las dos laterales
			pieza_a_descartar_f = hueco_f;	pieza_a_descartar_c = hueco_c - 2;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			pieza_a_descartar_c = hueco_c + 2;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			// las cuatro diagonales
			pieza_a_descartar_f = hueco_f - 1;	pieza_a_descartar_c = hueco_c - 1;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			pieza_a_descartar_c = hueco_c + 1;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			pieza_a_descartar_f = hueco_f + 1;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}
			pieza_a_descartar_c = hueco_c - 1;
			if ( (pieza_a_descartar_f>=0) && (pieza_a_descartar_f<tot_filas) && (pieza_a_descartar_c>=0) && (pieza_a_descartar_c<tot_columnas) ) {
				fa = casillero[pieza_a_descartar_f][pieza_a_descartar_c].y;
				ca = casillero[pieza_a_descartar_f][pieza_a_descartar_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.NO_SE_MUEVE;
			}

				
			// activar las válidas
			// norte
			pieza_a_darpista_f = hueco_f - 1;	pieza_a_darpista_c = hueco_c;
			if ( (pieza_a_darpista_f>=0) && (pieza_a_darpista_f<tot_filas) && (pieza_a_darpista_c>=0) && (pieza_a_darpista_c<tot_columnas) ) {
				fa = casillero[pieza_a_darpista_f][pieza_a_darpista_c].y;
				ca = casillero[pieza_a_darpista_f][pieza_a_darpista_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.SE_MUEVE_ABAJO;
				pieza_abajo_rect = rect_toque_pieza(pieza_a_darpista_f,pieza_a_darpista_c);
				pieza_abajo_f = pieza_a_darpista_f;
				pieza_abajo_c = pieza_a_darpista_c;
			}
			// sur
			pieza_a_darpista_f = hueco_f + 1;
			if ( (pieza_a_darpista_f>=0) && (pieza_a_darpista_f<tot_filas) && (pieza_a_darpista_c>=0) && (pieza_a_darpista_c<tot_columnas) ) {
				fa = casillero[pieza_a_darpista_f][pieza_a_darpista_c].y;
				ca = casillero[pieza_a_darpista_f][pieza_a_darpista_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.SE_MUEVE_ARRIBA;
				pieza_arriba_rect = rect_toque_pieza(pieza_a_darpista_f,pieza_a_darpista_c);
				pieza_arriba_f = pieza_a_darpista_f;
				pieza_arriba_c = pieza_a_darpista_c;
			}
			// oeste
			pieza_a_darpista_f = hueco_f;	pieza_a_darpista_c = hueco_c - 1;
			if ( (pieza_a_darpista_f>=0) && (pieza_a_darpista_f<tot_filas) && (pieza_a_darpista_c>=0) && (pieza_a_darpista_c<tot_columnas) ) {
				fa = casillero[pieza_a_darpista_f][pieza_a_darpista_c].y;
				ca = casillero[pieza_a_darpista_f][pieza_a_darpista_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.SE_MUEVE_DERECHA;
				pieza_derecha_rect = rect_toque_pieza(pieza_a_darpista_f,pieza_a_darpista_c);
				pieza_derecha_f = pieza_a_darpista_f;
				pieza_derecha_c = pieza_a_darpista_c;
			}
			// este
			pieza_a_darpista_c = hueco_c + 1;
			if ( (pieza_a_darpista_f>=0) && (pieza_a_darpista_f<tot_filas) && (pieza_a_darpista_c>=0) && (pieza_a_darpista_c<tot_columnas) ) {
				fa = casillero[pieza_a_darpista_f][pieza_a_darpista_c].y;
				ca = casillero[pieza_a_darpista_f][pieza_a_darpista_c].x;
				mis_casillas[fa][ca].se_puede_mover = pieza.SE_MUEVE_IZQUIERDA;
				pieza_izquierda_rect = rect_toque_pieza(pieza_a_darpista_f,pieza_a_darpista_c);
				pieza_izquierda_f = pieza_a_darpista_f;
				pieza_izquierda_c = pieza_a_darpista_c;
			}

		}
	
	} // asigna_movimiento_piezas	
	



	
	/*
	 *  BARAJAR LAS PIEZAS Y ESTO 
	 */
	
	
	/**
	 * Baraja las piezas en el casillero.
	 * Dependiendo de la geometría del problema puede intercambiar dos piezas
	 *  para asegurarse de que el tablero es soluble.
	 * También puede recibir unas posiciones para poner en posición las piezas
	 * @param resetear_puntos si se resetean los puntos o no
	 * @param pos_piezas <cadena de pares separados por ";">f0,c0;f1,c1,...
	 * @param mov_iniciales número de movimientos recibidos por el barajado
	 * @param ult_mov último movimiento recibido por el barajado
	 */
	public void barajar_piezas ( boolean resetear_puntos, String pos_piezas, int mov_iniciales, int ult_mov ) {	
		int pos_hueco_f=0, pos_hueco_c=0;
		
		// The clock is stopped for the shuffle and restarted at the end with the same flag.
		mi_app.parar_reloj( resetear_puntos );

		if ( "".equals( pos_piezas ) ) {
			num_piezas_descolocadas = 0;
			// The whole shuffle repeats until every piece except the hole is out of its home cell.
			// The parity swap below can put pieces back home, so one pass is not enough.
			while ( num_piezas_descolocadas != (tot_filas * tot_columnas - 1) ) { // todas las fichas descolocadas
				ArrayList<int[]> num_libres = new ArrayList<int[]>();
				for ( int i = 0; i < tot_filas * tot_columnas; i++ ) {
					num_libres.add( new int[] {i} );
				}
				int[][] aux_tablero = new int[tot_filas][tot_columnas];
				Random rnd = new Random();
				int max = tot_filas * tot_columnas;
				int pos, pos_hueco_n = 0;
				pos_hueco_f = 0;
				pos_hueco_c = 0;
				int n;
				for ( int f = 0; f < tot_filas; f++ ) {
					for ( int c = 0; c < tot_columnas; c++ ) {
						// Redraws while the number would land in its own cell, except in the last
						// cell. Every earlier cell still has at least two numbers left to choose
						// from, so one always fits and the loop ends.
						do {
							pos = rnd.nextInt( num_libres.size() );
							n = num_libres.get( pos )[0];
						} while ( n == tot_columnas * f + c && !( f == tot_filas - 1 && c == tot_columnas - 1 ) ); // mientras coincida pieza 'en su sitio'
						num_libres.remove( pos );
						// aux_tablero holds 1-based numbers, so the hole is max, matching
						// pieza.numero and es_soluble.
						aux_tablero[f][c] = n + 1;
						if ( n == max - 1 ) {// se guarda la posicion del hueco
							pos_hueco_n = tot_columnas * f + c;
							pos_hueco_f = f;
							pos_hueco_c = c;
						}
					}
				}
				// Swapping two non-hole numbers flips the inversion parity and the hole does not
				// move, so this loop ends after one swap. The pair is the first two cells of the
				// top row, unless the hole is in cell index 0 or 1. In that case the last two
				// cells of the bottom row are used, which keeps the hole out of the swap on boards
				// of two or more rows.
				while ( ! es_soluble( aux_tablero ) ) {
						int f_ori, c_ori, f_des, c_des;
						if ( pos_hueco_n > 1 ) {
							f_ori = 0;
							c_ori = 0;
							f_des = 0;
							c_des = 1;
						}
						else {
							f_ori = tot_filas - 1;
							c_ori = tot_columnas - 1;
							f_des = tot_filas - 1;
							c_des = tot_columnas - 2;
						}
						int aux = aux_tablero[f_ori][c_ori];
						aux_tablero[f_ori][c_ori] = aux_tablero[f_des][c_des];
						aux_tablero[f_des][c_des] = aux;
					
				}
				// Ya tenemos desordenada la imagen. Ahora la pieza se lleva al casillero
				Point[][] aux_casillero = new Point[tot_filas][tot_columnas];
				for ( int f = 0; f < tot_filas; f++ ) {
					for ( int c = 0; c < tot_columnas; c++ ) {
						aux_casillero[f][c] = casillero[f][c];
					}
				}
				int[] mapa_casillas_f = new int[max];
				int[] mapa_casillas_c = new int[max];
				// Maps each piece number, minus one, to the cell it occupies before this shuffle.
				// That lets the piece numbered aux_tablero[f][c] be fetched from aux_casillero.
				for ( int f = 0; f < tot_filas; f++ ) {
					for ( int c = 0; c < tot_columnas; c++ ) {
						int pf = casillero[f][c].y;
						int pc = casillero[f][c].x;
						mapa_casillas_f[mis_casillas[pf][pc].numero - 1] = f;
						mapa_casillas_c[mis_casillas[pf][pc].numero - 1] = c;
					}
				}
				num_piezas_descolocadas = 0;
				for ( int f = 0; f < tot_filas; f++ ) {
					for ( int c = 0; c < tot_columnas; c++ ) {
						int nn = aux_tablero[f][c] - 1;
						int ff = mapa_casillas_f[nn];
						int cc = mapa_casillas_c[nn];
						casillero[f][c] = aux_casillero[ff][cc];
						int pf = casillero[f][c].y;
						int pc = casillero[f][c].x;
						// modifico las variables para que coincidan las posiciones con los datos:
						mis_casillas[pf][pc].f_act = f;
						mis_casillas[pf][pc].c_act = c;
						// The hole is never counted, so the result ranges from 0 to one less than
						// the cell count.
						if ( (mis_casillas[pf][pc].f_act != mis_casillas[pf][pc].f_ori || mis_casillas[pf][pc].c_act != mis_casillas[pf][pc].c_ori) && ! mis_casillas[pf][pc].es_hueco )
							num_piezas_descolocadas++;
					}
				}
			}
		}
		else {
			num_piezas_descolocadas = 0;
			// Entries are in row-major cell order, and each gives the home row and column of the
			// piece standing in that cell. For example, "0,1;0,0;..." puts piece (0,1) in cell
			// (0,0). Fewer than tot_filas*tot_columnas entries, or a non-numeric value, throws.
			// Null is not taken as empty. The existing Point objects are updated in place.
			String[] aux_pares_coord = pos_piezas.split(";");
			for ( int f = 0; f < tot_filas; f++ ) {
				for ( int c = 0; c < tot_columnas; c++ ) {
					int i = tot_columnas * f + c;
					String[] aux_par_coord = aux_pares_coord[i].split(",");
					int pf = Integer.parseInt(aux_par_coord[0]);
					int pc = Integer.parseInt(aux_par_coord[1]);
					casillero[f][c].y = pf;
					casillero[f][c].x = pc;
					mis_casillas[pf][pc].f_act = f;
					mis_casillas[pf][pc].c_act = c;
					if ( mis_casillas[pf][pc].es_hueco ) {
						pos_hueco_f = f;
						pos_hueco_c = c;
					}
					
					if ( (mis_casillas[pf][pc].f_act != mis_casillas[pf][pc].f_ori || mis_casillas[pf][pc].c_act != mis_casillas[pf][pc].c_ori) && ! mis_casillas[pf][pc].es_hueco )
						num_piezas_descolocadas++;
				}
			}
		}
		
		// En este punto barajar las piezas ha dado lugar a un casillero válido.
		hueco_f = pos_hueco_f;	hueco_c = pos_hueco_c;
		asigna_movimiento_piezas(true);
		
		// los numeros de movimientos se toman de los recibidos
		num_movimientos = mov_iniciales;
		ultimo_movimiento = ult_mov;
		if ( resetear_puntos ) mi_app.resetea_puntuacion();
		mi_app.puzle_resuelto = false;
		
		// finalmente reiniciar el reloj
		mi_app.iniciar_reloj( resetear_puntos );
		
	} // barajar_piezas
	
	
	
	/**
	 * Reads the numbers row by row and counts inversions, skipping the hole, which is numbered
	 * tot_filas*tot_columnas. With an odd column count the board is accepted when the inversion
	 * count is even. With an even column count the parity to match depends on the hole's row
	 * counted from the bottom, where the last row is 1. Example: 3x3 read as 1,2,3,4,5,6,8,7
	 * with the hole last gives one inversion, so false.
	 */
	private boolean es_soluble( int[][] aux_tablero ) {
		boolean soluble = false;
		int fila_hueco_abajo = 0;
		int hueco = tot_filas * tot_columnas; //numero de la pieza hueco
		int[] hilera = new int[tot_filas * tot_columnas];
		int i = 0;
		for ( int f = 0; f < tot_filas; f++ ) {
			for ( int c = 0; c < tot_columnas; c++ ) {
				hilera[i] = aux_tablero[f][c];
				if ( aux_tablero[f][c] == hueco ) {
					fila_hueco_abajo = tot_filas - f; //fila donde esta el hueco comenzando desde abajo
				}
				i++;
			}
		}
		int n_inversiones = 0;
		for ( i = 0; i < hilera.length - 1; i++ ) {
			for ( int j = i + 1; j < hilera.length; j++ ) {
				if ( hilera[j] < hilera[i] && hilera[j] != hueco && hilera[i] != hueco ) n_inversiones++;
			}
		}
		if ( tot_columnas % 2 == 1 ) {
			if ( n_inversiones % 2 == 0 ) soluble = true;
		}
		else {
			if ( fila_hueco_abajo % 2 == 0 ) {
				if ( n_inversiones % 2 == 1 ) soluble = true;
			}
			else {
				if ( n_inversiones % 2 == 0 ) soluble = true;
			}
		}
		return soluble;
	} // es_soluble

	
	
	/**
	 * indicar que hay que actualizar el tablero
	 */
	public void invalidar_tablero(int que_actualizar) {
		// Takes one of the ACTUALIZAR_* values and only records the request.
		tablero_actualizar = que_actualizar;
	}
	

	
	/**
	 * Pieza (casilla) de un puzle
	 */
	public class pieza {
		/**
		 * In SE_MUEVE_*, the sign gives the direction, 1 is vertical and 2 is horizontal; 0 means
		 * the piece cannot move.
		 */
		static final int	MARGEN_TOQUE = 24, MOV_MINIMO = 12;
		static final float	MOV_MINIMO_DIF = 1.2f;
		static final int	NO_SE_MUEVE=0, SE_MUEVE_ARRIBA=-1, SE_MUEVE_DERECHA=2,
							SE_MUEVE_IZQUIERDA=-2, SE_MUEVE_ABAJO=1;
		public int 			f_ori, c_ori, f_act, c_act;
		public boolean		es_hueco	= false;
		public int			numero, se_puede_mover = NO_SE_MUEVE;
		public Bitmap		imagen;
		
		/**
		 * Inicialización de la pieza
		 * @param fila fila teórica de donde está
		 * @param columna columna teórica donde está
		 */
		private pieza( int fila, int columna ) {
			f_ori = fila;
			c_ori = columna;
			f_act = fila; c_act = columna;
			// Numbering is 1-based and row-major: with 4 columns, the piece homed at (1,2) is 7.
			// The piece draws its image on creation, so imagen is null if that bitmap cannot be
			// created.
			numero = tot_columnas * fila + columna + 1;
			imagen = dibuja_pieza(fila,columna, numero, ver_numeros );
		}
		
	}	

} // tablero
