package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import com.velnetor.slidemytiles_lib.tablero.pieza;

/**
 * Board view for the sliding puzzle. Pieces are drawn into the off-screen bitmap mi_buffer through
 * mi_canvas, and each frame that bitmap is scaled onto the screen. Touch handling in onTouch
 * starts, follows, commits or cancels a piece drag and updates the move, misplacement and solved
 * counters.
 */
public class smt_view extends LinearLayout implements View.OnTouchListener {

	SlideMyTiles mi_app;
	
	private boolean pintando_tablero=false;
	
	/**
	 * Starts true, so onDraw paints nothing until something clears this flag.
	 */
	public boolean suspendida=true;
	
	public Paint paint_t;
	public Rect ro_t;
	public Rect rd_t;
	
	public Paint paint_m;
	
	public Paint paint_pieza_pista;
	
	/**
	 * Holds the board image between frames. doDraw_tablero only repaints the changed region of it,
	 * so everything else must stay untouched.
	 */
	public Bitmap mi_buffer;
	public Canvas mi_canvas;
	int ind_color_pieza_pista=0;
	
	public boolean buffer_actualizado=false;
	
	Rect rect_mensaje_final;
	
	/**
	 * Drag offset at the last repaint. analiza_toque_move compares against it to skip repaints for
	 * small finger movements.
	 */
	public int ult_dx=0;
	public int ult_dy=0;
	
	public Rect ro_m;
	public Rect rd_m;
	
	//Variables asociadas a tou_mov. Son globales porque no quiero declarar estas variables repetidas veces y que provoquen un pico
	//de uso de memoria
	int tou_mx;
	int tou_my;
	int tou_pf;
	int tou_pc;
	int tou_pzf;
	int tou_pzc;
	int tou_dir_movimiento;
	public boolean movimiento_invalido;
	
	//Variables asociadas con doDraw_tablero. Declaradas globales para evitar repetir memoria en cada draw
	int tab_xi;
	int tab_yi;
	int tab_f;
	int tab_c;
	int tab_pf;
	int tab_pc;
	int tab_dx;
	int tab_dy;
	int tab_anc;
	int tab_alt;
	boolean tab_guia_v;
	boolean tab_guia_h;
	
	//Variables asociadas con el pintado de piezas (pintar_pieza)
	int pie_xi;
	int pie_yi;
	boolean pie_sv;
	boolean pie_sh;
	int pie_clip_h;
	int pie_clip_v;
	int pie_px	;
	int pie_py	;
	int pie_anc;
	int pie_alt;
	int pie_clip_sh	;
	int pie_clip_sv	;
	int pie_pf;
	int pie_pc;
	int pie_dx;
	int pie_dy;
	
	public boolean animacion_mensaje_final_terminada;
	
	public smt_view(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// The context must be the SlideMyTiles activity, or this cast throws.
		mi_app=(SlideMyTiles) context;
		
		paint_t=new Paint();
		
		ro_t=new Rect();
		rd_t=new Rect();
		
		ro_m=new Rect();
		rd_m=new Rect();
		
		paint_pieza_pista=new Paint();
		
		paint_pieza_pista.setColor(Color.argb(110, 0, 150, 0));
		
		fuente_digital = Typeface.createFromAsset(mi_app.getResources().getAssets() ,"fonts/digital_font.ttf");
		
		// Must run after fuente_digital is loaded, because it assigns that typeface to paint_m.
		asigna_paint_marcadores();
		
		fuente_gruesa_divertida=Typeface.createFromAsset(mi_app.getResources().getAssets(), "fonts/gruesa.ttf");
		
		paint_mensaje_final=new Paint();
		
		this.setFocusable(true); // necessary for getting the touch events
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setWillNotCacheDrawing(true);
        // A LinearLayout skips onDraw by default; this turns drawing back on.
        this.setWillNotDraw(false);
       
	}
		
	/**
	 * Each frame, any pending board update is drawn into the buffer first, and then the whole
	 * buffer is copied to the screen.
	 */
	@Override
	public synchronized void onDraw(Canvas canvas)
    {
        // Nothing is drawn while suspended, and no further invalidation is posted, so the redraw
        // loop stops here.
        if (!suspendida){
        	//Pinto todos los marcadores con un sólo bloque
        	if (mi_app.mi_marco.marcador_actualizado!=marco.MARCADOR_TODOS) doDraw_marcadores();
        	
        	//Si ha habido una actualización del tablero, llamo a la función que lo repinta
        	if (!pintando_tablero) 
        		if (mi_app.mi_marco!=null)
        			if (mi_app.mi_tablero!=null)
        				if (mi_app.estado_actual==SlideMyTiles.ESTADO_JUGANDO || mi_app.estado_actual==SlideMyTiles.ESTADO_DETENIDO) //Sólo cuando estoy en el estado en el que se pinta el puzle
        					if (mi_app.mi_tablero.tablero_actualizar!=tablero.NO_ACTUALIZAR && mi_app.mi_tablero.tablero_actualizar!=tablero.ACTUALIZAR_NADA_PORQUE_LO_HAGO_YO)
        					{
        						// tablero_actualizar holds the redraw code. NO_ACTUALIZAR and
        						// ACTUALIZAR_NADA_PORQUE_LO_HAGO_YO mean nothing to repaint, and
        						// doDraw_tablero resets it to NO_ACTUALIZAR when done.
        						doDraw_tablero(mi_canvas,mi_app.mi_tablero.tablero_actualizar);
        					}
        	
        	//Después de pintar el tablero lo cojo y lo vuelco entero a la pantalla!
        	canvas.drawBitmap(mi_buffer, null, mi_app.mi_tablero.rect_draw_tab, null);
        	
        	// Requests the next frame at once, so the view keeps redrawing for as long as it is
        	// not suspended.
        	postInvalidate();
        }

    }
	
	@Override
	public boolean onTouch(View v, MotionEvent m) {
			
		if (mi_app.mi_marco==null )return false;
		if (mi_app.mi_tablero==null) return false;
		
		
		boolean tocado=false;
		
		int px=(int)m.getX();
		int py=(int)m.getY();
		
		if (m.getAction()==MotionEvent.ACTION_DOWN)
		{
			/*Si hay una actualización del tablero pendiente no proceso el toque*/
			if (mi_app.mi_tablero.tablero_actualizar!=tablero.NO_ACTUALIZAR) 
			{
				// The touch is consumed but ignored, so a drag never starts while a board repaint
				// is still queued.
				return true;
			}
			
			/*Si estoy viendo el mensaje final cojo cualquier toque y vuelvo al menú*/
			if (mi_app.mi_tablero.rect_toque_tab.contains(px, py) && mi_app.estado_actual==SlideMyTiles.ESTADO_ANIMA_MENSAJE_FINAL)
			{
				// A touch on the final message leaves it: with a record the player
				// is asked for a name, otherwise the game returns to the menu.
				// animacion_mensaje_final_terminada stops the blink timer.
				mi_app.estado_actual=SlideMyTiles.ESTADO_DETENIDO;
				mi_app.puzle_resuelto=false;//me paso esto por aqui
				
				animacion_mensaje_final_terminada=true;
				if (mi_app.es_record) mi_app.pedir_nombre_record();
				else 
				{
					// -1 here means no record was set in this game.
					mi_app.id_ultimo_record=-1;
					mi_app.salir_del_juego_al_menu();
				}
				return true;
			}
			
			if (!mi_app.mi_tablero.ver_numeros && !mi_app.puzle_resuelto)
			{
				// Touching the thumbnail shows the original image while the finger is down, and
				// each touch counts as one hint. Not available in number mode or after solving.
				if (mi_app.mi_marco.rect_imagen_mini_toque.contains(px,py))
				{
					mi_app.mi_tablero.ver_img_ori=true;
					mi_app.contador_pistas++;
					mi_app.mi_tablero.invalidar_tablero(tablero.ACTUALIZAR_TODO);//Repinto todo el tablero
					return true;
				}
			}
			
			if (mi_app.mi_tablero.rect_toque_tab.contains(px, py))
			{
				if (!mi_app.mi_tablero.ver_img_ori)
				{
				
					// Drags start only in ESTADO_JUGANDO. puzle_resuelto sets ESTADO_DETENIDO,
					// which blocks further moves.
					if (mi_app.estado_actual==SlideMyTiles.ESTADO_JUGANDO)
					{
						//Compruebo si pulso en alguna pieza para iniciar el movimiento.
						
						//Compruebo pieza abajo solo si la he calculado por ser toque valido
						if (mi_app.mi_tablero.pieza_abajo_rect!=null)
							if (mi_app.mi_tablero.pieza_abajo_rect.contains(px,py)) mi_app.mi_tablero.mov_iniciado=true;
						
						//Compruebo pieza arriba solo si la he calculado por ser toque valido
						if (mi_app.mi_tablero.pieza_arriba_rect!=null)
							if (mi_app.mi_tablero.pieza_arriba_rect.contains(px,py)) mi_app.mi_tablero.mov_iniciado=true;
						
						//Compruebo pieza izquierda solo si la he calculado por ser toque valido
						if (mi_app.mi_tablero.pieza_izquierda_rect!=null)
							if (mi_app.mi_tablero.pieza_izquierda_rect.contains(px,py)) mi_app.mi_tablero.mov_iniciado=true;
						
						//Compruebo pieza derecha solo si la he calculado por ser toque valido
						if (mi_app.mi_tablero.pieza_derecha_rect!=null)
							if (mi_app.mi_tablero.pieza_derecha_rect.contains(px,py)) mi_app.mi_tablero.mov_iniciado=true;
						
						// The piece and direction stay unset (-1, -1, 0) until analiza_toque_move
						// decides them from the drag distance. The press position becomes the
						// origin of mov_dx and mov_dy.
						if (mi_app.mi_tablero.mov_iniciado)
						{
							mi_app.mi_tablero.mov_pieza_fila=-1;
							mi_app.mi_tablero.mov_pieza_columna=-1;
							mi_app.mi_tablero.mov_direccion=pieza.NO_SE_MUEVE;
							
							mi_app.mi_tablero.mov_x_ini=px;
							mi_app.mi_tablero.mov_y_ini=py;
							
							mi_app.mi_tablero.mov_dx=0;
							mi_app.mi_tablero.mov_dy=0;
						}
					}
				}
			}
			tocado=true;
		}
		else if (m.getAction()==MotionEvent.ACTION_MOVE)
		{			
			
			// The drag offset is recomputed on every move event, and the piece is repainted only
			// when movimiento_suave is on.
			analiza_toque_move(px,py);
			tocado=true;
			
		}
		
		else if (mi_app.mi_tablero.ver_img_ori && (m.getAction()==MotionEvent.ACTION_UP || m.getAction()==MotionEvent.ACTION_CANCEL))
		{
			// Lifting or cancelling ends the original-image view, and the full board is repainted
			// over it.
			mi_app.mi_tablero.ver_img_ori=false;
			mi_app.mi_tablero.invalidar_tablero(tablero.ACTUALIZAR_TODO);//Repinto todo el tablero para la vuelta
			tocado=true;
		}
		else
		{
			if (mi_app.mi_tablero.mov_iniciado && (m.getAction()==MotionEvent.ACTION_UP || m.getAction()==MotionEvent.ACTION_CANCEL))
			{
				// Takes in the final finger position before the drag state is read and cleared.
				analiza_toque_move(px,py);
				
				// Drag values are copied to the tou_* fields before the board fields are reset
				// below. The reset has to come first, because doDraw_tablero and pintar_pieza use
				// mov_iniciado and mov_dx/dy to offset the dragged piece. Repainting with them
				// still set would draw the piece shifted.
				tou_mx=mi_app.mi_tablero.mov_dx;
				tou_my=mi_app.mi_tablero.mov_dy;
				tou_pf=mi_app.mi_tablero.mov_pieza_fila;
				tou_pc=mi_app.mi_tablero.mov_pieza_columna;
				tou_dir_movimiento=mi_app.mi_tablero.mov_direccion;
				
				
				// With no piece locked, tou_pzf and tou_pzc are placeholders. They are only read
				// under the tou_pf != -1 guard below.
				if (tou_pf==-1 || tou_pc==-1)
				{
					tou_pzf=0;//Valor cualquiera
					tou_pzc=0;//Valor cualquiera
				}
				else
				{
					tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
					tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
				}
				
				mi_app.mi_tablero.mov_dx=0;
				mi_app.mi_tablero.mov_dy=0;
				mi_app.mi_tablero.mov_iniciado=false;
				mi_app.mi_tablero.mov_direccion=pieza.NO_SE_MUEVE;
				mi_app.mi_tablero.mov_pieza_columna=-1;
				mi_app.mi_tablero.mov_pieza_fila=-1;
				
				// Only ACTION_UP commits a move. ACTION_CANCEL just drops the drag state.
				if (m.getAction()==MotionEvent.ACTION_UP && tou_pf!=-1 && tou_pc!=-1)
				{
					// No direction was ever decided, so there is nothing to commit or snap back.
					if (tou_dir_movimiento==pieza.NO_SE_MUEVE) return true;
					
					// The commit threshold is 1.5 times the minimum that set the direction. With
					// mov_minimo_escalado = 10, the drag must pass 15 px on one axis. Between 10
					// and 15 px the direction is known but the move is abandoned.
					if (Math.abs(tou_mx)>mi_app.mi_tablero.mov_minimo_escalado*1.5 || 
								Math.abs(tou_my)>mi_app.mi_tablero.mov_minimo_escalado*1.5)
					{
						//Muevo las piezas que haya que mover, en alguna de las direcciones de las guias.
						//En estos movimientos vamos a modificar la matriz de casillero
						mi_app.playSound(SlideMyTiles.SONIDO_DESLIZAR);
						
						Point hueco = null;
						
						// casillero[f][c] holds the piece now in cell (f,c): .y is its original
						// row and .x its original column. mis_casillas is indexed by that original
						// row and column and keeps its current f_act/c_act. A piece is in place
						// when both pairs match.
						boolean colocada_antes=true;
						boolean colocada_despues=true;
						
						
						
						//Compruebo si la pieza estaba colocada en su sitio antes de moverla
						if (mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_ori &&
								mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_ori)
							colocada_antes=true;
						else
							colocada_antes=false;
						
						// SE_MUEVE_ABAJO moves the piece down (row +1), SE_MUEVE_DERECHA right
						// (column +1). The blank piece is taken from the destination cell before
						// that cell is overwritten.
						switch (tou_dir_movimiento)
						{
							case pieza.SE_MUEVE_ABAJO:
								hueco=mi_app.mi_tablero.casillero[tou_pf+1][tou_pc];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
								mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act++;
								mi_app.mi_tablero.casillero[tou_pf+1][tou_pc]=mi_app.mi_tablero.casillero[tou_pf][tou_pc];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf+1][tou_pc].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf+1][tou_pc].x;
								if (mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_ori &&
										mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_ori)
									colocada_despues=true;
								else
									colocada_despues=false;
								
								break;
								
							case pieza.SE_MUEVE_ARRIBA:
								hueco=mi_app.mi_tablero.casillero[tou_pf-1][tou_pc];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
								mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act--;
								mi_app.mi_tablero.casillero[tou_pf-1][tou_pc]=mi_app.mi_tablero.casillero[tou_pf][tou_pc];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf-1][tou_pc].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf-1][tou_pc].x;
								if (mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_ori &&
										mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_ori)
									colocada_despues=true;
								else
									colocada_despues=false;
								
								break;
								
							case pieza.SE_MUEVE_DERECHA:
								hueco=mi_app.mi_tablero.casillero[tou_pf][tou_pc+1];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
								mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act++;
								mi_app.mi_tablero.casillero[tou_pf][tou_pc+1]=mi_app.mi_tablero.casillero[tou_pf][tou_pc];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc+1].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc+1].x;
								if (mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_ori &&
										mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_ori)
									colocada_despues=true;
								else
									colocada_despues=false;
								
								break;
							
							case pieza.SE_MUEVE_IZQUIERDA:
								hueco=mi_app.mi_tablero.casillero[tou_pf][tou_pc-1];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
								mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act--;
								mi_app.mi_tablero.casillero[tou_pf][tou_pc-1]=mi_app.mi_tablero.casillero[tou_pf][tou_pc];
								
								tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc-1].y;
								tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc-1].x;
								if (mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_ori &&
										mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act==mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_ori)
									colocada_despues=true;
								else
									colocada_despues=false;
								
								break;
						}
						
						//En cualquiera de los casos, la nueva posición del hueco es la ocupada previamente por la pieza elegida
						mi_app.mi_tablero.casillero[tou_pf][tou_pc]=hueco;
						// The blank takes the cell the piece left. Its own f_act/c_act are updated
						// so it stays consistent with casillero.
						mi_app.mi_tablero.hueco_f=tou_pf;
						mi_app.mi_tablero.hueco_c=tou_pc;
						tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
						tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
						mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].c_act=tou_pc;
						mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].f_act=tou_pf;
							
						//Recalculo las piezas que se pueden mover
						mi_app.mi_tablero.asigna_movimiento_piezas(false);
						
						// One move changes only one piece's cell, so at most one of these can be
						// true. A piece leaving its place adds one misplaced piece; a piece
						// arriving at its place removes one. The blank is never counted, so 0
						// means solved.
						if (colocada_antes) 
						{
							mi_app.mi_tablero.num_piezas_descolocadas++;
							mi_app.contador_descolocaciones++;//Incremento sólo si antes estaba bien puesto
						}
						else if (colocada_despues) mi_app.mi_tablero.num_piezas_descolocadas--;
						if (mi_app.mi_tablero.num_piezas_descolocadas==0) mi_app.puzle_resuelto=true;
						
						//Si el movimiento deshace el anterior, descuento el movimiento en lugar de sumarlo
						switch (tou_dir_movimiento)
						{
							// A move opposite to the last counted one counts as an undo. It lowers
							// num_movimientos and resets ultimo_movimiento to NO_SE_MUEVE, so a third
							// reversal counts as a new move. For example, down then up gives +1
							// then -1, net 0. contador_descolocaciones is lowered only when the
							// undo moved a piece out of place or back into it. That cancels the
							// increment made by one of the two moves.
							case pieza.SE_MUEVE_ABAJO:
								if (mi_app.mi_tablero.ultimo_movimiento!=pieza.SE_MUEVE_ARRIBA)
								{
									mi_app.mi_tablero.num_movimientos++;
									mi_app.mi_tablero.ultimo_movimiento=tou_dir_movimiento;
								}else{
									mi_app.mi_tablero.num_movimientos--;//Vuelvo al movimiento anterior, por lo que decremento
									mi_app.mi_tablero.ultimo_movimiento=pieza.NO_SE_MUEVE;
									/*En contador_descolocaciones solo decremento si la pieza se saca de su sitio o se vuelve a colocar*/
									if (colocada_despues || colocada_antes) mi_app.contador_descolocaciones--;
								}break;
								
							case pieza.SE_MUEVE_ARRIBA:
								if (mi_app.mi_tablero.ultimo_movimiento!=pieza.SE_MUEVE_ABAJO)
								{
									mi_app.mi_tablero.num_movimientos++;
									mi_app.mi_tablero.ultimo_movimiento=tou_dir_movimiento;
								}else{
									mi_app.mi_tablero.num_movimientos--;//Vuelvo al movimiento anterior, por lo que decremento
									mi_app.mi_tablero.ultimo_movimiento=pieza.NO_SE_MUEVE;
									/*En contador_descolocaciones solo decremento si la pieza se saca de su sitio o se vuelve a colocar*/
									if (colocada_despues || colocada_antes) mi_app.contador_descolocaciones--;
								}break;
								
							case pieza.SE_MUEVE_DERECHA:
								if (mi_app.mi_tablero.ultimo_movimiento!=pieza.SE_MUEVE_IZQUIERDA)
								{
									mi_app.mi_tablero.num_movimientos++;
									mi_app.mi_tablero.ultimo_movimiento=tou_dir_movimiento;
								}else{
									mi_app.mi_tablero.num_movimientos--;//Vuelvo al movimiento anterior, por lo que decremento
									mi_app.mi_tablero.ultimo_movimiento=pieza.NO_SE_MUEVE;
									/*En contador_descolocaciones solo decremento si la pieza se saca de su sitio o se vuelve a colocar*/
									if (colocada_despues || colocada_antes) mi_app.contador_descolocaciones--;
								}break;
							
							case pieza.SE_MUEVE_IZQUIERDA:
								if (mi_app.mi_tablero.ultimo_movimiento!=pieza.SE_MUEVE_DERECHA)
								{
									mi_app.mi_tablero.num_movimientos++;
									mi_app.mi_tablero.ultimo_movimiento=tou_dir_movimiento;
								}else{
									mi_app.mi_tablero.num_movimientos--;//Vuelvo al movimiento anterior, por lo que decremento
									mi_app.mi_tablero.ultimo_movimiento=pieza.NO_SE_MUEVE;
									/*En contador_descolocaciones solo decremento si la pieza se saca de su sitio o se vuelve a colocar*/
									if (colocada_despues || colocada_antes) mi_app.contador_descolocaciones--;
								}break;
						}
						
						mi_app.calcula_puntuacion();
						mi_app.mi_marco.invalidar_marcadores(marco.MARCADOR_PIEZAS|marco.MARCADOR_MOVIMIENTOS|marco.MARCADOR_PUNTOS);
						
						//Pinto el último movimiento que se ha hecho en el mapa de bits donde se juntan todas las piezas pintadas
						mi_app.mi_tablero.ult_movimiento_para_draw=tou_dir_movimiento;
						// ACTUALIZAR_PIEZA_MOVIDA repaints only the blank cell and the piece that
						// now sits next to it, using ult_movimiento_para_draw.
						doDraw_tablero(mi_canvas, tablero.ACTUALIZAR_PIEZA_MOVIDA);
					}
					//El movimiento suave dice: "si no he movido la pieza, la traigo de vuelta"
					else if (mi_app.movimiento_suave)
					{
						tou_pzf=mi_app.mi_tablero.casillero[tou_pf][tou_pc].y;
						tou_pzc=mi_app.mi_tablero.casillero[tou_pf][tou_pc].x;
						// The drag was too short, so the piece is redrawn at rest. se_puede_mover
						// points from the piece toward the blank, and its negation points from the
						// blank back to the piece. For example, a piece above the blank has
						// SE_MUEVE_ABAJO, and SE_MUEVE_ARRIBA draws row hueco_f-1.
						mi_app.mi_tablero.ult_movimiento_para_draw=-mi_app.mi_tablero.mis_casillas[tou_pzf][tou_pzc].se_puede_mover;
						doDraw_tablero(mi_canvas, tablero.ACTUALIZAR_PIEZA_MOVIDA);
					}
					
					/*Una vez hecho el movimiento, compruebo si se resuelve el puzle*/
					if (mi_app.puzle_resuelto)
					{
						puzle_resuelto();
					}
					
				}
			}
			
			tocado=true;
		}
		
		if (tocado) return true;
		else return false;
		
	}
	
	/**
	 * Runs once, when the last misplaced piece is placed. The clock stops, ESTADO_DETENIDO blocks
	 * further drags, and the final message starts 1.5 s later on mi_handler.
	 */
	private void puzle_resuelto() 
	{
		mi_app.parar_reloj(false);
		mi_app.estado_actual=SlideMyTiles.ESTADO_DETENIDO;
		
		doDraw_marcadores();//Para que el cronómetro aparezca parado también en el marcador
		
		// ACTUALIZAR_RESUELTO fills the blank cell with its own piece, completing the picture.
		doDraw_tablero(mi_canvas,tablero.ACTUALIZAR_RESUELTO);//Es el último draw del tablero antes de la animación final
		
		mi_app.playSound(SlideMyTiles.SONIDO_FANFARRIA);

		/*Lanzo la animación del mensaje final con un retardo*/
		Runnable r = new Runnable() {
	         public void run() {	        	 
	    			 animar_mensaje_final();
	         }
	     };
	    
	    //Espero un segundo y medio
    	mi_app.mi_handler.postDelayed(r,1500);
	}

	/**
	 * Marker drawing is done by mi_handler on MSG_DIBUJAR_MARCADORES, not by this view.
	 */
	public void doDraw_marcadores()
	{
		mi_app.mi_handler.sendEmptyMessage(SlideMyTiles.MSG_DIBUJAR_MARCADORES);
	}

	/**
	 * que_actualizar is one of tablero's ACTUALIZAR_* codes; NO_ACTUALIZAR and
	 * ACTUALIZAR_NADA_PORQUE_LO_HAGO_YO do nothing. pintando_tablero blocks re-entry while a paint
	 * is in progress. Every completed call resets tablero_actualizar to NO_ACTUALIZAR, including
	 * direct calls.
	 */
	public void doDraw_tablero(Canvas canvas,int que_actualizar)
	{
		if (pintando_tablero) return;
		if (que_actualizar==tablero.NO_ACTUALIZAR || que_actualizar==tablero.ACTUALIZAR_NADA_PORQUE_LO_HAGO_YO) return;//No hay que actualizar nada
		
		//Si estoy arrastrando y todavía no hay pieza asignada al movimiento, no pinto
		if (mi_app.mi_tablero.mov_iniciado)
		{
			// During a drag with no piece locked yet there is nothing to draw, and
			// tablero_actualizar stays as it is.
			if (mi_app.mi_tablero.mov_pieza_fila==-1 && mi_app.mi_tablero.mov_pieza_columna==-1)
			{
				return;
			}
		}

		pintando_tablero=true;
	
		if (mi_app.mi_tablero.ver_img_ori)
		{
			// The original image covers the whole buffer. The next ACTUALIZAR_TODO repaint restores
			// the pieces.
			canvas.drawBitmap(mi_app.mi_tablero.imagen_tab, 0, 0, null);
			// In-place pieces are marked only on boards of at least 6x6.
			if (mi_app.mi_tablero.tot_columnas>=6 && mi_app.mi_tablero.tot_filas>=6) pintar_piezas_buenas(canvas);
		}
		else
		{	
			if (que_actualizar==tablero.ACTUALIZAR_TODO)
			{
				//Pinto el hueco y después todas las piezas
				
				tab_guia_h=false;
				tab_guia_v=false;
				// Guides are drawn along the top edge when the blank is in row 0, and along the
				// right edge when it is in the last column.
				tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
				tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
				
				if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
	            if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
	            pintar_hueco(canvas,tab_xi,tab_yi,mi_app.mi_tablero.ancho_pieza,mi_app.mi_tablero.alto_pieza,tab_guia_h,tab_guia_v);
		         
	            //Pinto las piezas por filas, cada fila de derecha a izquierda para que las solapas queden bien superpuestas
	            for (tab_f=0;tab_f<mi_app.mi_tablero.tot_filas;tab_f++)
	            	for (tab_c=mi_app.mi_tablero.tot_columnas-1;tab_c>=0;tab_c--)//ESTO VA ORDENADO PARA RECORTES
	            	{
	            		// Skips the blank piece, whose cell was already painted above.
	            		tab_pf=mi_app.mi_tablero.casillero[tab_f][tab_c].y;
	            		tab_pc=mi_app.mi_tablero.casillero[tab_f][tab_c].x;
	            		
	            		if (mi_app.mi_tablero.mis_casillas[tab_pf][tab_pc].es_hueco) continue;
	            		
	            		// Flaps are drawn to the left of and below their piece, that is, into the
	            		// blank cell. So only the piece to the right of the blank and the piece
	            		// above it get them.
	            		if ((tab_c==mi_app.mi_tablero.hueco_c && tab_f==mi_app.mi_tablero.hueco_f-1) ||
	            				(tab_f==mi_app.mi_tablero.hueco_f && tab_c==mi_app.mi_tablero.hueco_c+1))
	            			pintar_pieza(canvas, tab_f, tab_c, true);//Dibujo las solapas solo en las piezas que tocan el hueco por arriba o por la derecha
	            		else
	            			pintar_pieza(canvas, tab_f, tab_c, false);
	            	}
			}
			else if (que_actualizar==tablero.ACTUALIZAR_PIEZA_MOVIENDO)
			{	
				// For a right drag mov_dx runs 0..ancho_pieza and for a left drag 0..-ancho_pieza;
				// mov_dy works the same way for down and up. Each case repaints the part of the
				// blank still visible, then the strip the piece uncovered, then the flap block,
				// and finally the piece on top.
				tab_dx=mi_app.mi_tablero.mov_dx;
				tab_dy=mi_app.mi_tablero.mov_dy;
				tab_f=mi_app.mi_tablero.mov_pieza_fila;
				tab_c=mi_app.mi_tablero.mov_pieza_columna;
								
				if (tab_f==-1 || tab_c==-1) 
				{
					return;
				}
									
				int pf=mi_app.mi_tablero.casillero[tab_f][tab_c].y;
				int pc=mi_app.mi_tablero.casillero[tab_f][tab_c].x;
				
				//Primero pinto el hueco que deja y ocupa la pieza, luego el bloque de solapas y por último la pieza que se mueve
				switch (mi_app.mi_tablero.mis_casillas[pf][pc].se_puede_mover)
		            {
				    	// Example: ancho_pieza 100, blank column 2, dx 30. The piece starts in
				    	// column 1, x 100..200. The blank is repainted from x 230 with width 70,
				    	// the uncovered strip is x 100..130, and the piece is drawn at x 130..230.
				    	case pieza.SE_MUEVE_DERECHA://Tiro hacia la derecha
				    		tab_guia_v=false;
							tab_guia_h=false;
							tab_anc=(mi_app.mi_tablero.ancho_pieza-tab_dx);
							tab_alt=mi_app.mi_tablero.alto_pieza;
							tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza + tab_dx;//El borde izquierdo concuerda con la pieza arrastrada
							tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
							
							if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
				            if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
				            pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
							
	                		tab_guia_h=false;
							tab_guia_v=false;
	                		tab_anc=Math.abs(tab_dx);//El tamaño del tab es ahora dx
							tab_alt=mi_app.mi_tablero.alto_pieza;
							tab_xi=(mi_app.mi_tablero.mov_pieza_columna)*mi_app.mi_tablero.ancho_pieza;
							tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
							
							if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
				            if(mi_app.mi_tablero.mov_pieza_columna == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
				    		pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);	
				    		
	                		//Pinto ahora el borrón con solapas
	                		tab_xi=(mi_app.mi_tablero.hueco_c-1)*mi_app.mi_tablero.ancho_pieza;
	            			tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
	            			// The flap block goes on the left or upper cell of the piece and blank
	            			// pair. The _gh variant is used when the pair is in row 0, the _gv
	            			// variant when it touches the last column, and nothing is drawn when
	            			// both apply, at the top-right corner.
	            			if (tab_f==0 && tab_c==mi_app.mi_tablero.tot_columnas-2)
	            			{
	            				;//No hago nada
	            			}
	            			else if (tab_f==0)
	            			{
	            				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_h_gh, tab_xi, tab_yi, null);
	            			}
	            			else if (tab_c==mi_app.mi_tablero.tot_columnas-2)
	            			{
	            				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_h_gv, tab_xi, tab_yi, null);
	            			}
	            			else
	            			{
	            				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_h, tab_xi, tab_yi, null);
	            			}
	            			
				    		             
				    		break;
				    		
		            	case pieza.SE_MUEVE_IZQUIERDA://Tiro hacia la izquierda
							tab_guia_v=false;
							tab_guia_h=false;
							// dx is negative here, so the blank shrinks from its right side to
							// ancho+dx. The uncovered strip ends at the right edge of the piece's
							// cell.
							tab_anc=(mi_app.mi_tablero.ancho_pieza+tab_dx);
							tab_alt=mi_app.mi_tablero.alto_pieza;
							tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
							tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
				            
							if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
				            if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
							pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
							
		            		tab_guia_h=false;
							tab_guia_v=false;
		            		tab_anc=Math.abs(tab_dx);//El tamaño del tab es dx
		            		tab_alt=mi_app.mi_tablero.alto_pieza;
		            		tab_xi=(mi_app.mi_tablero.mov_pieza_columna+1)*mi_app.mi_tablero.ancho_pieza + tab_dx;
		            		tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
		            		
		            		if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
			                if(mi_app.mi_tablero.mov_pieza_columna == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
				    		pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
				    		
		            		
		            		//Pinto ahora el borrón con solapas
		            		tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
			    			tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
			    			if (tab_f==0 && tab_c==mi_app.mi_tablero.tot_columnas-1)
			    			{
			    				;//No hago nada
			    			}
			    			else if (tab_f==0)
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_h_gh, tab_xi, tab_yi, null);
			    			}
			    			else if (tab_c==mi_app.mi_tablero.tot_columnas-1)
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_h_gv, tab_xi, tab_yi, null);
			    			}
			    			else
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_h, tab_xi, tab_yi, null);
			    			}                		            		
		            		
		            		break;
		            		
		            	case pieza.SE_MUEVE_ARRIBA://Tiro hacia arriba
		            		tab_guia_v=false;
							tab_guia_h=false;
							tab_anc=mi_app.mi_tablero.ancho_pieza;
							// Example: alto_pieza 100, blank row 2, piece row 3, dy -40. The blank
							// is repainted over y 200..260, the strip over y 360..400, and the
							// piece is drawn at y 260..360.
							tab_alt=(mi_app.mi_tablero.alto_pieza+tab_dy);
							tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
							tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
							
							if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
				            if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
				            pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
				            
		            		tab_guia_h=false;
							tab_guia_v=false;
		            		tab_anc=mi_app.mi_tablero.ancho_pieza;
		            		tab_alt=Math.abs(tab_dy);
		            		tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
		            		tab_yi=(mi_app.mi_tablero.mov_pieza_fila+1)*mi_app.mi_tablero.alto_pieza + tab_dy;//tab_dy es negativo !!!
		            		
		            		if(mi_app.mi_tablero.mov_pieza_fila == 0) tab_guia_h=true;
			                if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
			                pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
				    		
		            		
				    		//Pinto ahora el borrón con solapas
		            		tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
			    			tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
			    			if (tab_f==1 && tab_c==mi_app.mi_tablero.tot_columnas-1)
			    			{
			    				;//No hago nada
			    			}
			    			else if (tab_f==1)
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v_gh, tab_xi, tab_yi, null);
			    			}
			    			else if (tab_c==mi_app.mi_tablero.tot_columnas-1)
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v_gv, tab_xi, tab_yi, null);
			    			}
			    			else
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v, tab_xi, tab_yi, null);
			    			}
			    			
			    			
		            		break;
		            		
		            	case pieza.SE_MUEVE_ABAJO://Tiro hacia abajo
		            		tab_guia_v=false;
							tab_guia_h=false;
							tab_anc=mi_app.mi_tablero.ancho_pieza;
							// dy is positive, so the blank is repainted from y hueco_f*alto+dy
							// down to the end of its cell. The strip is the top dy pixels of the
							// piece's starting cell.
							tab_alt=(mi_app.mi_tablero.alto_pieza-tab_dy);
							tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
							tab_yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza + tab_dy;//tab_dy es positivo
							
							if(mi_app.mi_tablero.hueco_f == 0) tab_guia_h=true;
				            if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
				            pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
				            
		            		tab_guia_h=false;
							tab_guia_v=false;
		            		tab_anc=mi_app.mi_tablero.ancho_pieza;
		            		tab_alt=tab_dy;
		            		tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
		            		tab_yi=(mi_app.mi_tablero.mov_pieza_fila)*mi_app.mi_tablero.alto_pieza; 
		            		
		            		if(mi_app.mi_tablero.mov_pieza_fila == 0) tab_guia_h=true;
			                if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) tab_guia_v=true;
			                pintar_hueco(canvas,tab_xi,tab_yi,tab_anc,tab_alt,tab_guia_h,tab_guia_v);
				    		
		            		
				    		//Pinto ahora el borrón con solapas
		            		tab_xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
			    			tab_yi=(mi_app.mi_tablero.hueco_f-1)*mi_app.mi_tablero.alto_pieza;
			    			if (tab_f==0 && tab_c==mi_app.mi_tablero.tot_columnas-1)
			    			{
			    				;//No hago nada
			    			}
			    			else if (tab_f==0)
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v_gh, tab_xi, tab_yi, null);
			    			}
			    			else if (tab_c==mi_app.mi_tablero.tot_columnas-1)
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v_gv, tab_xi, tab_yi, null);
			    			}
			    			else
			    			{
			    				canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v, tab_xi, tab_yi, null);
			    			}		            		
		            		
		            		break;
			    	
		            }
				
				//Pinto ahora la que se mueve
            	pintar_pieza(canvas, tab_f, tab_c, true);
				
				                   
			}
			else if (que_actualizar==tablero.ACTUALIZAR_PIEZA_MOVIDA)
			{
			    boolean guia_v=false;
			    boolean guia_h=false;
			  
				// hueco_f/hueco_c already point to the cell the piece left, or to the unchanged
				// blank after a snap-back.
				int xi=mi_app.mi_tablero.hueco_c*mi_app.mi_tablero.ancho_pieza;
				int yi=mi_app.mi_tablero.hueco_f*mi_app.mi_tablero.alto_pieza;
				
				//Borro el hueco completo
	            if(mi_app.mi_tablero.hueco_f == 0) guia_h=true;
	            if(mi_app.mi_tablero.hueco_c == mi_app.mi_tablero.tot_columnas-1) guia_v=true;
	            pintar_hueco(canvas,xi,yi,mi_app.mi_tablero.ancho_pieza,mi_app.mi_tablero.alto_pieza,guia_h,guia_v);
	    		
	    		//Pinto el bloque de solapas salvo cuando el hueco está en la esquina superior derecha
            	if (mi_app.mi_tablero.hueco_c != mi_app.mi_tablero.tot_columnas-1 || mi_app.mi_tablero.hueco_f != 0)
            	{
            	    // The vertical flap block is scaled to exactly one cell, whatever its own
            	    // size.
            	    ro_t.set(0,0,mi_app.mi_tablero.ancho_pieza,mi_app.mi_tablero.alto_pieza);
	    			rd_t.set(xi,yi,xi+mi_app.mi_tablero.ancho_pieza,yi+mi_app.mi_tablero.alto_pieza);
	    			
            		if (mi_app.mi_tablero.hueco_f==0) canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v_gh, ro_t, rd_t, null);
      				else if (mi_app.mi_tablero.hueco_c==mi_app.mi_tablero.tot_columnas-1) canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v_gv, ro_t, rd_t, null);
      				else canvas.drawBitmap(mi_app.mi_marco.blq_solapas_v, ro_t, rd_t, null);
            	}
            	

	            // The piece is drawn in the cell next to the blank in the direction it moved.
	            // Direction 1 means it went down, so it is in row hueco_f+1.
	            switch (mi_app.mi_tablero.ult_movimiento_para_draw)
	            {
		            case pieza.SE_MUEVE_ABAJO:
		            	pintar_pieza(canvas, mi_app.mi_tablero.hueco_f+1, mi_app.mi_tablero.hueco_c, false);
		               
		            	break;
		            	
		            case pieza.SE_MUEVE_ARRIBA:
		            	pintar_pieza(canvas, mi_app.mi_tablero.hueco_f-1, mi_app.mi_tablero.hueco_c, false);
		               
		            	break;
		            	
		            case pieza.SE_MUEVE_DERECHA:
		            	pintar_pieza(canvas, mi_app.mi_tablero.hueco_f, mi_app.mi_tablero.hueco_c+1, false);
		               
		            	break;
		            
		            case pieza.SE_MUEVE_IZQUIERDA:
		            	pintar_pieza(canvas, mi_app.mi_tablero.hueco_f, mi_app.mi_tablero.hueco_c-1, false);
		               
		            	break;
		            }
			}
			else if (que_actualizar==tablero.ACTUALIZAR_RESUELTO)
			{
				//Con el puzle resuelto pinto también la pieza que ocupa el hueco
				pintar_pieza(canvas, mi_app.mi_tablero.hueco_f, mi_app.mi_tablero.hueco_c, false);
			}
		}
		
		pintando_tablero=false;
		postInvalidate();
		mi_app.mi_tablero.tablero_actualizar=tablero.NO_ACTUALIZAR;

	}

	/**
	 * A piece is in place when casillero[f][c] equals (c,f). It is either tinted with
	 * paint_pieza_pista or marked with marca_pieza_bien centred in the cell.
	 */
	private void pintar_piezas_buenas(Canvas canvas) 
	{
		/*Marco las piezas que están en su posición original, tintándolas o con una marca*/
		
		int pie_sombra_xi;
		int pie_sombra_yi;
		int pie_sombra_xf;
		int pie_sombra_yf;
		
		if (!mi_app.marcar_casillas_en_vez_de_tintar)
		{
			pie_sombra_yi=0;
		}
		else //Si se marcan casillas centro la marca en la pieza
		{
			// Centring example: alto_pieza 100 and a 40 px mark give a top offset of 30.
			pie_sombra_yi=(mi_app.mi_tablero.alto_pieza-mi_app.mi_tablero.marca_pieza_bien.getHeight())/2;
		}
		pie_sombra_yf=mi_app.mi_tablero.alto_pieza;

		for (int f=0;f<mi_app.mi_tablero.tot_filas;f++)
		{
			
			if (!mi_app.marcar_casillas_en_vez_de_tintar)
			{
				pie_sombra_xi=0;
			}
			else //Si se marcan casillas centro la marca en la pieza
			{
				pie_sombra_xi=(mi_app.mi_tablero.ancho_pieza-mi_app.mi_tablero.marca_pieza_bien.getWidth())/2;
			}
			pie_sombra_xf=mi_app.mi_tablero.ancho_pieza;
			
			for (int c=0;c<mi_app.mi_tablero.tot_columnas;c++)
			{
				if (mi_app.mi_tablero.casillero[f][c].x==c && mi_app.mi_tablero.casillero[f][c].y==f) //La pieza está en su sitio
					if (!mi_app.mi_tablero.mis_casillas[f][c].es_hueco )
					{
						if (!mi_app.marcar_casillas_en_vez_de_tintar)
						{
							canvas.drawRect(pie_sombra_xi, pie_sombra_yi, pie_sombra_xf, pie_sombra_yf, paint_pieza_pista);
						}
						else
						{
							canvas.drawBitmap(mi_app.mi_tablero.marca_pieza_bien, pie_sombra_xi, pie_sombra_yi, null);
						}
					}
					
				//Avanzo a la siguiente columna
				pie_sombra_xi+=mi_app.mi_tablero.ancho_pieza;
				pie_sombra_xf+=mi_app.mi_tablero.ancho_pieza;
			}
			
			//Avanzo a la siguiente fila
			pie_sombra_yi+=mi_app.mi_tablero.alto_pieza;
			pie_sombra_yf+=mi_app.mi_tablero.alto_pieza;
			
		}

		
	}
	

	/**
	 * (xi,yi) are buffer coordinates. The same rectangle shifted by vertice_x/y is taken from the
	 * frame bitmap, so the frame background shows through the blank. ancho and alto can be a
	 * partial cell during a drag.
	 */
	private void pintar_hueco(Canvas cv,int xi,int yi, int ancho,int alto,boolean guia_h,boolean guia_v)
    {
    	//Pinto el fondo del marco en el hueco con sus sombras y guías
    	int min_sb_ancho=mi_app.mi_marco.min_sombra_base_c.getWidth();
        int min_sb_alto=mi_app.mi_marco.min_sombra_base_c.getHeight();
    	
    	ro_t.set(mi_app.mi_tablero.vertice_x+xi, mi_app.mi_tablero.vertice_y+yi, mi_app.mi_tablero.vertice_x+xi+ancho, mi_app.mi_tablero.vertice_y+yi+alto);
		rd_t.set(xi, yi, xi+ancho, yi+alto);
		cv.drawBitmap(mi_app.mi_marco.mi_bitmap, ro_t, rd_t, null);
	                                    
		//Dibujo la sombra del borde del hueco
		if ((ancho>=min_sb_ancho)&&(alto>=min_sb_alto))
        {
			// A region at least as large as min_sombra_base_c gets the full edge shadow. Narrower
			// strips use stretched reduced shadows that leave out the too-thin side.
			ro_t.set(xi, yi, xi+ancho, yi+alto);
			mi_app.mi_marco.sombra_base.draw(cv,ro_t);
        }
		else
        {
			rd_t.set(xi,yi,xi+ancho,yi+alto);

			if (ancho<min_sb_ancho &&  alto>=min_sb_alto)
            {
            	//Como si hubiera guía v
            	cv.drawBitmap(mi_app.mi_marco.min_sombra_base_v, null, rd_t, null);
            }
        	else if (ancho>=min_sb_ancho &&  alto<min_sb_alto)
            {
            	//Como si hubiera guía h
            	cv.drawBitmap(mi_app.mi_marco.min_sombra_base_h, null, rd_t, null);
            }
            else 
            {
            	//Menos guía v, menos guía h
	        	cv.drawBitmap(mi_app.mi_marco.min_sombra_base_c, null, rd_t, null);
            }
		
        	
        }
        
   
        // The top guide is a strip ancho_guia_h high taken from the frame bitmap. Its fine shadow
        // stops short of the right guide when both are drawn.
        if (guia_h)//Estoy en la primera fila
        {
        	ro_t.set(mi_app.mi_tablero.vertice_x+xi, mi_app.mi_tablero.vertice_y+yi, mi_app.mi_tablero.vertice_x+xi+ancho, mi_app.mi_tablero.vertice_y+yi+mi_app.mi_marco.ancho_guia_h);
	        rd_t.set(xi, yi, xi+ancho, yi+mi_app.mi_marco.ancho_guia_h);
        	cv.drawBitmap(mi_app.mi_marco.mi_bitmap, ro_t, rd_t, null);
        	cv.drawBitmap(mi_app.mi_marco.sombra_guia_h, null, rd_t, null);
        	
            //Dibujo la sombra fina bajo la guía h
            if (!guia_v)//Sin guía v la sombra fina ocupa todo el ancho
	        {
            	rd_t.set(xi, mi_app.mi_marco.ancho_guia_h+yi, xi+ancho, mi_app.mi_marco.ancho_guia_h+yi+mi_app.mi_marco.sombra_fina_h.getHeight());
	        }
	        else//Con guía v descuento su ancho
	        {
            	rd_t.set(xi, mi_app.mi_marco.ancho_guia_h+yi, xi+ancho-mi_app.mi_marco.ancho_guia_v, mi_app.mi_marco.ancho_guia_h+yi+mi_app.mi_marco.sombra_fina_h.getHeight());
	        }
	        cv.drawBitmap(mi_app.mi_marco.sombra_fina_h, null, rd_t, null);

        }
        
        if (guia_v)//Estoy en la última columna
        {
        	// When both guides are drawn, the right guide starts below the top one, so the corner
        	// is painted only once.
        	if (!guia_h)//Sin guía h la guía v ocupa todo el alto
	        {
	        	ro_t.set(mi_app.mi_tablero.vertice_x+xi+ancho-mi_app.mi_marco.ancho_guia_v, mi_app.mi_tablero.vertice_y+yi, mi_app.mi_tablero.vertice_x+xi+ancho, mi_app.mi_tablero.vertice_y+yi+alto);
	        	rd_t.set(xi+ancho-mi_app.mi_marco.ancho_guia_v, yi, xi+ancho, yi+alto);
	        }
	        else//Descuento el alto de la guía h
	        {	
	        	ro_t.set(mi_app.mi_tablero.vertice_x+xi+ancho-mi_app.mi_marco.ancho_guia_v, mi_app.mi_tablero.vertice_y+yi+mi_app.mi_marco.ancho_guia_h, mi_app.mi_tablero.vertice_x+xi+ancho, mi_app.mi_tablero.vertice_y+yi+alto);
	        	rd_t.set(xi+ancho-mi_app.mi_marco.ancho_guia_v, mi_app.mi_marco.ancho_guia_h+yi, xi+ancho, yi+alto);
	        	
	        }
        
        	cv.drawBitmap(mi_app.mi_marco.mi_bitmap, ro_t, rd_t, null);
        	cv.drawBitmap(mi_app.mi_marco.sombra_guia_v, null, rd_t, null);
        	
            //Dibujo la sombra fina a la izquierda de la guía v
	        if (!guia_h)//Sin guía h la sombra fina ocupa todo el alto
	        {
	        	rd_t.set(xi+ancho-mi_app.mi_marco.ancho_guia_v-mi_app.mi_marco.sombra_fina_v.getWidth(), yi, xi+ancho-mi_app.mi_marco.ancho_guia_v, yi+alto);
	        }
	        else //Con guía h empieza debajo de ella
	        {
	        	rd_t.set(xi+ancho-mi_app.mi_marco.ancho_guia_v-mi_app.mi_marco.sombra_fina_v.getWidth(), mi_app.mi_marco.ancho_guia_h+yi , xi+ancho-mi_app.mi_marco.ancho_guia_v, yi+alto);
	        }
	        cv.drawBitmap(mi_app.mi_marco.sombra_fina_v, null, rd_t, null);
        }    
        
	}

	/**
	 * Draws the piece currently in cell (f,c). Only the dragged piece is offset by mov_dx/dy. With
	 * solapas set, flaps are drawn to its left (solapa_v) and below it (solapa_h), each with its
	 * shadow. For the dragged piece they are cut so that only the part over the uncovered area
	 * shows.
	 */
	private void pintar_pieza(Canvas cv,int f, int c,boolean solapas)
    {
        pie_dx=mi_app.mi_tablero.mov_dx;
        pie_dy=mi_app.mi_tablero.mov_dy;
        pie_pf=mi_app.mi_tablero.casillero[f][c].y;
        pie_pc=mi_app.mi_tablero.casillero[f][c].x;
        
        if (mi_app.mi_tablero.mov_iniciado && mi_app.mi_tablero.mov_pieza_columna==c  && mi_app.mi_tablero.mov_pieza_fila==f)
        {
        	pie_xi=mi_app.mi_tablero.ancho_pieza*c+pie_dx;
        	pie_yi=mi_app.mi_tablero.alto_pieza*f+pie_dy;
        }
        else
        {
        	pie_xi=mi_app.mi_tablero.ancho_pieza*c;
        	pie_yi=mi_app.mi_tablero.alto_pieza*f;
        }
        cv.drawBitmap(mi_app.mi_tablero.mis_casillas[pie_pf][pie_pc].imagen, pie_xi, pie_yi, null);
        
        if (solapas)
    	{
        	pie_sv=false;
        	pie_sh=false;
        	pie_clip_h=0;
        	pie_clip_v=0;
        	pie_clip_sh=0;
        	pie_clip_sv=0;
        	
        	//Sin movimiento en curso solo tienen solapas las piezas que tocan el hueco
        	if (!mi_app.mi_tablero.mov_iniciado)
			{
	            // Only the neighbours of the blank get flaps: the piece to its right gets the
	            // vertical one, the piece above it the horizontal one.
	            if(c == mi_app.mi_tablero.hueco_c+1 && f == mi_app.mi_tablero.hueco_f) pie_sv=true;
	            if(c == mi_app.mi_tablero.hueco_c && f == mi_app.mi_tablero.hueco_f-1) pie_sh=true;
			}
    		else
    		{
    			//Las piezas normales del entorno únicamente deben representar las solapas perpendiculares al desplazamiento
    			if (mi_app.mi_tablero.mov_direccion==pieza.SE_MUEVE_ABAJO || mi_app.mi_tablero.mov_direccion==pieza.SE_MUEVE_ARRIBA)
    			{	
	    			// During a vertical drag, the column right of the blank gets vertical flaps
	    			// and the blank's own column gets horizontal ones. During a horizontal drag,
	    			// the blank's row and the row above it get them.
	    			if(c == mi_app.mi_tablero.hueco_c+1) pie_sv=true;
	    			if(c == mi_app.mi_tablero.hueco_c) pie_sh=true;
    			}
    			else
    			{
	    			if(f == mi_app.mi_tablero.hueco_f) pie_sv=true;
	    			if(f == mi_app.mi_tablero.hueco_f-1) pie_sh=true;
    			}
    			
	            //La pieza que se está moviendo es la única que tiene representadas todas sus solapas
	            if(f == mi_app.mi_tablero.mov_pieza_fila && c == mi_app.mi_tablero.mov_pieza_columna)
	            {
	            	pie_sv=true;
	            	pie_sh=true;
	            	
	            	switch (mi_app.mi_tablero.mov_direccion)
	                {
	                    // The clip is the number of flap pixels hidden. Example: flap width 20, dx
	                    // 5 gives clip 15, so 5 px show. dx 0 hides the whole flap, and dx 20 or
	                    // more shows all of it.
	                    case pieza.SE_MUEVE_DERECHA:
	                    	pie_clip_h=mi_app.mi_tablero.solapa_h.getHeight();
	                    	pie_clip_v=mi_app.mi_tablero.solapa_v.getWidth()-pie_dx;
	                    	pie_clip_sh=mi_app.mi_marco.sombra_sol_he.getHeight();
	                    	pie_clip_sv=mi_app.mi_marco.sombra_sol_ve.getWidth()-pie_dx;
	                		break;
	                		                    
	                    // Example: ancho_pieza 100, flap width 20, dx -90 gives clip 20-10 = 10.
	                    // At dx 0 the clip is negative, so after clamping the whole flap shows. At
	                    // dx -100 all of it is hidden.
	                    case pieza.SE_MUEVE_IZQUIERDA:
	                    	pie_clip_h=mi_app.mi_tablero.solapa_h.getHeight();
	                    	pie_clip_v=mi_app.mi_tablero.solapa_v.getWidth()-(mi_app.mi_tablero.ancho_pieza+pie_dx);
	                    	pie_clip_sh=mi_app.mi_marco.sombra_sol_he.getHeight();
	                    	pie_clip_sv=mi_app.mi_marco.sombra_sol_ve.getWidth()-(mi_app.mi_tablero.ancho_pieza+pie_dx);
	                		break;
	                    	                                    
	                    case pieza.SE_MUEVE_ABAJO:
	                    	pie_clip_h=mi_app.mi_tablero.solapa_h.getHeight()-(mi_app.mi_tablero.alto_pieza-pie_dy);
	                    	pie_clip_v=mi_app.mi_tablero.solapa_v.getWidth();
	                    	pie_clip_sh=mi_app.mi_marco.sombra_sol_he.getHeight()-(mi_app.mi_tablero.alto_pieza-pie_dy);
	                    	pie_clip_sv=mi_app.mi_marco.sombra_sol_ve.getWidth();
	                		break;
	                		                    
	                    // dy is negative here. With flap height 20, dy -5 gives clip 15, so 5 px
	                    // show. From dy -20 on, all of it shows.
	                    case pieza.SE_MUEVE_ARRIBA:
	                    	pie_clip_h=mi_app.mi_tablero.solapa_h.getHeight()+pie_dy;
	                    	pie_clip_v=mi_app.mi_tablero.solapa_v.getWidth();
	                    	pie_clip_sh=mi_app.mi_marco.sombra_sol_he.getHeight()+pie_dy;
	                    	pie_clip_sv=mi_app.mi_marco.sombra_sol_ve.getWidth();
	                		break;
	                		
	                }
	            	
	            	// Negative clips become 0, meaning the whole flap is shown.
	            	if (pie_clip_h<=0) pie_clip_h=0;
	            	if (pie_clip_v<0) pie_clip_v=0;
	            	
	            	if (pie_clip_sh<=0) pie_clip_sh=0;
	            	if (pie_clip_sv<0) pie_clip_sv=0;
	
	            	//Si el recorte tapa la solapa entera no la pinto
	            	if (pie_clip_h>=mi_app.mi_tablero.solapa_h.getHeight()) pie_sh=false;
	            	// Only the flaps themselves are hidden this way. Their shadows are still
	            	// drawn, with their own clip.
	            	if (pie_clip_v>=mi_app.mi_tablero.solapa_v.getWidth()) pie_sv=false;
	
	            }
            
    		}
	              	
	        //Pinto las solapas recortadas
        	pie_px=0;
            pie_py=0;
	        
            pie_anc=0;
            pie_alt=0;
            
  			if(pie_sv)
            {
           		// The vertical flap loses its left part: the source starts at clip_v, and the
           		// destination ends flush with the piece's left edge.
           		pie_px=pie_xi-(mi_app.mi_tablero.solapa_v.getWidth()-pie_clip_v);
            	// Centred on the piece. Example: alto_pieza 100 and a flap 40 high give a 30 px
            	// offset.
            	pie_py=pie_yi+(int)((mi_app.mi_tablero.alto_pieza-mi_app.mi_tablero.solapa_v.getHeight())/2f);
            	pie_anc=mi_app.mi_tablero.solapa_v.getWidth()-pie_clip_v;
            	pie_alt=mi_app.mi_tablero.solapa_v.getHeight();
            	
    	    	ro_t.set(pie_clip_v,0,pie_clip_v+pie_anc,pie_alt);
    	    	rd_t.set(pie_px,pie_py,pie_px +pie_anc,pie_py +pie_alt);
    	    	
            	cv.drawBitmap(mi_app.mi_tablero.solapa_v, ro_t, rd_t, null);
            	
            	
            	//Sombra solapa
            	pie_px=pie_xi-(mi_app.mi_marco.sombra_sol_ve.getWidth()-pie_clip_sv);
            	pie_py=pie_yi+(int)((mi_app.mi_tablero.alto_pieza-mi_app.mi_marco.sombra_sol_ve.getHeight())/2f);
            	pie_anc=mi_app.mi_marco.sombra_sol_ve.getWidth()-pie_clip_sv;
            	pie_alt=mi_app.mi_marco.sombra_sol_ve.getHeight();
            	
    	    	ro_t.set(pie_clip_sv,0,pie_clip_sv+pie_anc,pie_alt);
    	    	rd_t.set(pie_px,pie_py,pie_px +pie_anc,pie_py +pie_alt);
            	cv.drawBitmap(mi_app.mi_marco.sombra_sol_ve, ro_t, rd_t, null);
            	
            }
            if(pie_sh)
            {
            	pie_px=pie_xi+(int)((mi_app.mi_tablero.ancho_pieza-mi_app.mi_tablero.solapa_h.getWidth())/2f);
            	pie_py=pie_yi+mi_app.mi_tablero.alto_pieza;
            	pie_anc=mi_app.mi_tablero.solapa_h.getWidth();
            	// The horizontal flap loses its bottom part and hangs from the piece's bottom
            	// edge.
            	pie_alt=mi_app.mi_tablero.solapa_h.getHeight()-pie_clip_h;
            	
            	//Dibujo la solapa recortada
    	    	ro_t.set(0,0,pie_anc,pie_alt);
    	    	rd_t.set(pie_px,pie_py,pie_px +pie_anc,pie_py +pie_alt);
            	cv.drawBitmap(mi_app.mi_tablero.solapa_h, ro_t, rd_t, null);
            	
            	//La sombra de la solapa
            	pie_px=pie_xi+(int)((mi_app.mi_tablero.ancho_pieza-mi_app.mi_marco.sombra_sol_he.getWidth())/2f);
            	pie_py=pie_yi+mi_app.mi_tablero.alto_pieza;
            	pie_anc=mi_app.mi_marco.sombra_sol_he.getWidth();
            	pie_alt=mi_app.mi_marco.sombra_sol_he.getHeight()-pie_clip_sh;
            	
            	//Dibujo la sombra recortada
    	    	ro_t.set(0,0,pie_anc,pie_alt);
    	    	rd_t.set(pie_px,pie_py,pie_px +pie_anc,pie_py +pie_alt);
            	cv.drawBitmap(mi_app.mi_marco.sombra_sol_he, ro_t, rd_t, null);
            }
            
    	}
    }
	
    public void asigna_paint_marcadores()
    {
    	paint_m=new Paint ();

    	paint_m.setTypeface(fuente_digital);
		paint_m.setTextAlign(Paint.Align.RIGHT);
		paint_m.setAntiAlias(true);
		paint_m.setShadowLayer(0.5f, 1, 1, Color.rgb(100, 100, 100));
    }

	/*Detecto toque válido y bloqueo la pieza del mov para que no se vaya a freír espárragos*/
	public void analiza_toque_move(float x,float y)
	{
		// Locks the dragged piece and direction, and clamps the offset. Does nothing without an
		// active drag or while a board repaint is pending.
		if (!mi_app.mi_tablero.mov_iniciado) return;
		if (mi_app.mi_tablero.tablero_actualizar!=tablero.NO_ACTUALIZAR) return; //Si estoy a medias de acciones me piro antes!
		
		tou_mx=(int)x-mi_app.mi_tablero.mov_x_ini;
		tou_my=(int)y-mi_app.mi_tablero.mov_y_ini;
		
		/*Si aún no he decidido la dirección y el desplazamiento ya supera el mínimo, la calculo*/
		if (mi_app.mi_tablero.mov_direccion==pieza.NO_SE_MUEVE)
		{
			if (Math.abs(tou_mx)>=mi_app.mi_tablero.mov_minimo_escalado ||
					Math.abs(tou_my)>=mi_app.mi_tablero.mov_minimo_escalado)
			{
				
				// One axis must exceed the other by more than 20% to set the direction. For
				// example, mx 30 and my 20 give horizontal, since 30 > 24. mx 22 and my 20 set
				// nothing, and the next move event tries again.
				if (Math.abs(tou_mx)>Math.abs(tou_my)*1.2f)
				{
					if (tou_mx>0) mi_app.mi_tablero.mov_direccion=pieza.SE_MUEVE_DERECHA;//Tiro para la derecha
					else mi_app.mi_tablero.mov_direccion=pieza.SE_MUEVE_IZQUIERDA;//Tiro para la izquierda
						
				}
				if (Math.abs(tou_my)>Math.abs(tou_mx)*1.2f)
				{
					if (tou_my>0) mi_app.mi_tablero.mov_direccion=pieza.SE_MUEVE_ABAJO;//Tiro para abajo
					else mi_app.mi_tablero.mov_direccion=pieza.SE_MUEVE_ARRIBA;//Tiro para arriba
						
				}
			}
		}
		
		if (mi_app.mi_tablero.mov_direccion!=pieza.NO_SE_MUEVE)
		{
		
			// The direction is accepted only if the drag started inside that neighbour's
			// rectangle. Otherwise it is reset to NO_SE_MUEVE, so a later move can choose another one.
			movimiento_invalido=false;
			switch (mi_app.mi_tablero.mov_direccion)
			{
				case pieza.SE_MUEVE_IZQUIERDA:
					if (mi_app.mi_tablero.pieza_izquierda_rect!=null)
					{
						if (mi_app.mi_tablero.pieza_izquierda_rect.contains(mi_app.mi_tablero.mov_x_ini,mi_app.mi_tablero.mov_y_ini))
						{
							tou_my=0;
							
							//Limito el desplazamiento al ancho de la pieza y al sentido del movimiento
							if (tou_mx<-mi_app.mi_tablero.ancho_pieza) tou_mx=-1*mi_app.mi_tablero.ancho_pieza;
							else if (tou_mx>0) tou_mx=0;
							
							mi_app.mi_tablero.mov_pieza_fila=mi_app.mi_tablero.pieza_izquierda_f;
							mi_app.mi_tablero.mov_pieza_columna=mi_app.mi_tablero.pieza_izquierda_c;	

							break;
						}
					}
					tou_mx=0;
					tou_my=0;
					movimiento_invalido=true;
					break;
					
				case pieza.SE_MUEVE_ARRIBA:
					if (mi_app.mi_tablero.pieza_arriba_rect!=null)
					{
						if (mi_app.mi_tablero.pieza_arriba_rect.contains(mi_app.mi_tablero.mov_x_ini,mi_app.mi_tablero.mov_y_ini))
						{
							tou_mx=0;
							
							//Limito el desplazamiento al alto de la pieza y al sentido del movimiento
							if (tou_my<-mi_app.mi_tablero.alto_pieza) tou_my=-1*mi_app.mi_tablero.alto_pieza;
							else if (tou_my>0) tou_my=0;
							
							mi_app.mi_tablero.mov_pieza_fila=mi_app.mi_tablero.pieza_arriba_f;
							mi_app.mi_tablero.mov_pieza_columna=mi_app.mi_tablero.pieza_arriba_c;	

							break;
						}
					}
					tou_mx=0;
					tou_my=0;
					movimiento_invalido=true;
					break;	
					
				case pieza.SE_MUEVE_ABAJO:
					if (mi_app.mi_tablero.pieza_abajo_rect!=null)
					{
						if (mi_app.mi_tablero.pieza_abajo_rect.contains(mi_app.mi_tablero.mov_x_ini,mi_app.mi_tablero.mov_y_ini))
						{
							tou_mx=0;
							
							//Limito el desplazamiento al alto de la pieza y al sentido del movimiento
							if (tou_my>mi_app.mi_tablero.alto_pieza) tou_my=mi_app.mi_tablero.alto_pieza;
							else if (tou_my<0) tou_my=0;
							
							mi_app.mi_tablero.mov_pieza_fila=mi_app.mi_tablero.pieza_abajo_f;
							mi_app.mi_tablero.mov_pieza_columna=mi_app.mi_tablero.pieza_abajo_c;	

							break;
						}
					}
					tou_mx=0;
					tou_my=0;
					movimiento_invalido=true;
					break;
					
				case pieza.SE_MUEVE_DERECHA:
					if (mi_app.mi_tablero.pieza_derecha_rect!=null)
					{
						if (mi_app.mi_tablero.pieza_derecha_rect.contains(mi_app.mi_tablero.mov_x_ini,mi_app.mi_tablero.mov_y_ini))
						{
							tou_my=0;
							
							//Limito el desplazamiento al ancho de la pieza y al sentido del movimiento
							if (tou_mx>mi_app.mi_tablero.ancho_pieza) tou_mx=mi_app.mi_tablero.ancho_pieza;
							else if (tou_mx<0) tou_mx=0;
							
							mi_app.mi_tablero.mov_pieza_fila=mi_app.mi_tablero.pieza_derecha_f;
							mi_app.mi_tablero.mov_pieza_columna=mi_app.mi_tablero.pieza_derecha_c;	

							break;
						}
					}
					tou_mx=0;
					tou_my=0;
					movimiento_invalido=true;
					break;
				
			}
			
			if (movimiento_invalido) 
			{
				mi_app.mi_tablero.mov_direccion=pieza.NO_SE_MUEVE;
				mi_app.mi_tablero.mov_pieza_fila=-1;
				mi_app.mi_tablero.mov_pieza_columna=-1;
			}
			else
			{
				// mov_dx/dy are always stored, but a repaint is skipped while both axes differ
				// from the last repainted offset by 3 px or less in magnitude. Without
				// movimiento_suave nothing is repainted during the drag.
				mi_app.mi_tablero.mov_dx=tou_mx;
				mi_app.mi_tablero.mov_dy=tou_my;
				
				// Movimiento despreciable si cambia 3 píxeles o menos en cada eje: no repinto
				if ((Math.abs(Math.abs(ult_dx)-Math.abs(tou_mx))<=3) &&
						(Math.abs(Math.abs(ult_dy)-Math.abs(tou_my))<=3))  
					
				{
					return;
				}
				else{
					ult_dx=tou_mx;
					ult_dy=tou_my;
				}
								
				//Repinto la pieza arrastrada
				if (mi_app.movimiento_suave) doDraw_tablero(mi_canvas,tablero.ACTUALIZAR_PIEZA_MOVIENDO);

			}
		}
	}
	
	Typeface fuente_digital;
	Typeface fuente_gruesa_divertida;
	
    /**
     * Checks for a record, fits four text lines to the screen width, centres them over the board,
     * switches to ESTADO_ANIMA_MENSAJE_FINAL and starts the blink timer.
     */
    public void animar_mensaje_final()
	{
		
		paint_mensaje_final.setAntiAlias(true);
		paint_mensaje_final.setTextAlign(Paint.Align.CENTER);
		paint_mensaje_final.setShadowLayer(mi_app.int_2_escalado_absoluto, mi_app.int_2_escalado_absoluto, mi_app.int_2_escalado_absoluto, Color.BLACK);
		
		int[] textsize = new int[4];
		textsize[0] = mi_app.escalar_dpi(40, SlideMyTiles.ESCALA_ABSOLUTA);
		textsize[1] = mi_app.escalar_dpi(30, SlideMyTiles.ESCALA_ABSOLUTA);
		textsize[2] = mi_app.escalar_dpi(30, SlideMyTiles.ESCALA_ABSOLUTA);
		textsize[3] = mi_app.escalar_dpi(30, SlideMyTiles.ESCALA_ABSOLUTA);
		
		int[] medida=new int[4];
		// -1 forces at least one measurement of each line inside the fitting loop.
		medida[0]=-1;
		medida[1]=-1;
		medida[2]=-1;
		medida[3]=-1;
		
		String[] txt = new String[4];
		txt[0] = "";
		txt[1] = "";
		txt[2] = "";
		txt[3] = "";

		
		//Solo asigno la fuente de referencia para calcular el tamaño de letra
		Typeface letra_normal = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		
		
		Typeface[] tipo_letra=new Typeface[4];
		tipo_letra[0]=fuente_gruesa_divertida;
		tipo_letra[1]=letra_normal;
		tipo_letra[2]=letra_normal;
		tipo_letra[3]=letra_normal;
		
        //Adjudico colores a las cuatro líneas del mensaje final

		int[] color_letra=new int[4];

		color_letra[0]=Color.RED;
		color_letra[1]=Color.YELLOW;
		color_letra[2]=Color.YELLOW;
		color_letra[3]=Color.WHITE;
		

		
		//Compruebo si la puntuación entra entre los mejores records del nivel
		mi_app.mis_records.open();
		// Time is passed in seconds: tiempo_s + 60*tiempo_m.
		mi_app.es_record=mi_app.mis_records.comprobar_si_es_record(
				mi_app.tmp_puzle_numeros,
				mi_app.tmp_tamano_puzle, 
				mi_app.mi_puntuacion, 
				mi_app.tiempo_s+(mi_app.tiempo_m*60),
				mi_app.mi_tablero.num_movimientos,
				10);
		
		txt[0] = getResources().getString(R.string.enhorabuena);
		txt[1] = getResources().getString(R.string.puzle_resuelto);
		
		//Si es record pido el nombre, si no se toca para volver al menú
		if (mi_app.es_record){
			txt[2] = getResources().getString(R.string.nuevo_record);
			txt[3]=getResources().getString(R.string.toca_poner_record);
		}
		else{
			txt[2] = "";
			txt[3]=getResources().getString(R.string.toca_volver_menu);
			
		}
		
		/*Es necesario además que los textos quepan dentro de la pantalla*/
		
		for(int i=0;i<4;i++)
			while(medida[i]>mi_app.screen_width_pantalla-20 || medida[i]==-1)//Le doy un margen de 10 pixeles a cada lado
			{
				// The size is scaled in proportion to the width available, with 10 px of margin on
				// each side. Example: screen width 480 gives 460; a text 600 px wide at size 40
				// becomes 40*460/600 = 30. The loop measures again because integer truncation may
				// still leave the text too wide.
				if(medida[i]!=-1) textsize[i] = ((mi_app.screen_width_pantalla-20)*textsize[i]) / medida[i];
				paint_mensaje_final.setTextSize(textsize[i]);
				paint_mensaje_final.setTypeface(tipo_letra[i]);
				medida[i] = (int) paint_mensaje_final
						.measureText(txt[i]);
				
			}

		for(int i=3;i>=0;i--)
			{
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			mi_app.mi_mf_linea[i].setLayoutParams(llp);
			mi_app.mi_mf_linea[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize[i]);
			mi_app.mi_mf_linea[i].setTypeface(tipo_letra[i]);
			mi_app.mi_mf_linea[i].setTextColor(color_letra[i]);
			if(i==3) mi_app.mi_mf_linea[i].setShadowLayer(mi_app.int_2_escalado_absoluto, 0, 0, Color.BLACK); //el último sin desplazamiento de sombra
			else mi_app.mi_mf_linea[i].setShadowLayer(mi_app.int_2_escalado_absoluto, mi_app.int_2_escalado_absoluto, mi_app.int_2_escalado_absoluto, Color.BLACK);
			mi_app.mi_mf_linea[i].setText(txt[i]);
			mi_app.mi_mf_linea[i].setGravity(Gravity.CENTER);
			mi_app.mi_mf_linea[i].setPadding(0, mi_app.int_5_escalado_absoluto,0, mi_app.int_5_escalado_absoluto);
			}	
		
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		mi_app.mi_ll_mensaje_final.setLayoutParams(flp);
		
		//Centro el mensaje sobre el tablero
		int centro_pan=mi_app.screen_height_pantalla/2;
		int centro_tab=mi_app.escalar_dpi(mi_app.mi_tablero.vertice_y + (mi_app.mi_tablero.alto_tab/2),1);
		// With centred gravity, bottom padding moves the content up by half its value. Example:
		// screen height 800 (centre 400) and board centre 300 give padding 200, so the text is
		// centred at 300.
		mi_app.mi_ll_mensaje_final.setPadding(0, 0, 0, (centro_pan-centro_tab)*2);
		
    	paint_mensaje_final.clearShadowLayer();
    	
    	// From here a touch on the board leaves the final message; see onTouch.
    	mi_app.estado_actual=SlideMyTiles.ESTADO_ANIMA_MENSAJE_FINAL; //Estado de mensaje final
    	
    	animacion_mensaje_final_terminada=false;
    	
    	if (mi_app.mi_ll_mensaje_final.getVisibility()==View.VISIBLE)
			mi_app.mi_handler.sendEmptyMessage(SlideMyTiles.MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL);//Ordeno que se pasen los estados de parpadeo de los textos
    	
    	// Ticks every 500 ms on the timer's own thread and posts MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL at counts 0 and 5. In
    	// each 3 s cycle that is at 0 s and 2.5 s, so one blink state lasts 2.5 s and the other
    	// 0.5 s. The timer cancels itself once animacion_mensaje_final_terminada is set.
    	final Timer at=new Timer();
	    TimerTask att=new TimerTask()
	    {
	    	int contador=0;
	    	@Override
	    	public void run() {
	    		if (animacion_mensaje_final_terminada)
	        	{
	    			at.cancel();
	    			if (mi_app.mi_ll_mensaje_final.getVisibility()==View.VISIBLE)
	    				mi_app.mi_handler.sendEmptyMessage(SlideMyTiles.MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL);//Ordeno que se pasen los estados de parpadeo de los textos
	        	}else{
	    				
	    				if (contador==5)
	    				{
	    					mi_app.mi_handler.sendEmptyMessage(SlideMyTiles.MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL);//Ordeno que se pasen los estados de parpadeo de los textos
	    				}
	    				else if (contador==0) 
	    				{
	    					mi_app.mi_handler.sendEmptyMessage(SlideMyTiles.MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL);//Ordeno que se pasen los estados de parpadeo de los textos
	    				}
	    				
	    				// The counter cycles through 0..5, one step per 500 ms tick.
	    				contador=(contador+1)%6;
	        	}
	    	
	    	}
	    	
	    };
	    
	    at.schedule(att, 0, 500);
	    
    		
	}

	
	public Paint paint_mensaje_final;

}
