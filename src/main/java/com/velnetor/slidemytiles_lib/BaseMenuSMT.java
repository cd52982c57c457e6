/*
 * Draws an animated border for a menu panel. Eight dots travel round a rectangle inset margen
 * pixels from the view's edges, each with a speed that swings between v_min and v_max and reverses
 * direction. inicia_p places the dots and picks their speeds from the current size, incrementa_p
 * moves one point along the perimeter and carries it round corners, and paso_animacion_borde
 * advances all eight per call and requests a redraw. onDraw composes border, dots and background
 * in an offscreen bitmap that onSizeChanged reallocates. Stepping, drawing and resizing are
 * synchronized, so a step cannot move dots mid-draw.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Random;

class BaseMenuSMT extends LinearLayout {
    SlideMyTiles mi_app;
    /**
     * Speed of each dot in pixels per step. Positive moves clockwise on screen (right along the
     * top, down the right side) and negative moves the other way.
     */
    public float v_p1 = 0, v_p2 = 0, v_p3 = 0, v_p4 = 0;
    public float v_p5 = 0, v_p6 = 0, v_p7 = 0, v_p8 = 0;
    /**
     * Per-dot direction (+1 or -1) of the speed change each step: -1 lowers the speed by inc_v and
     * +1 raises it.
     */
    public float signo_p1, signo_p2, signo_p3, signo_p4;
    public float signo_p5, signo_p6, signo_p7, signo_p8;
    /**
     * Dot positions relative to the inset rectangle, kept on its perimeter: either y is 0 or h
     * with x in 0..w, or x is 0 or w with y in 0..h.
     */
    public Point pos_p1, pos_p2, pos_p3, pos_p4;
    public Point pos_p5, pos_p6, pos_p7, pos_p8;
    Random rnd;
    /**
     * Scratch coordinates for incrementa_p, plus the inset rectangle's width and height set by
     * inicia_p. onSizeChanged's parameters of the same names hide these fields.
     */
    int x, y, w, h;
    public boolean iniciado = false;
    /**
     * Starts true, so the dots stay still until other code clears it. paso_animacion_borde also
     * waits for iniciado, which inicia_p sets.
     */
    public boolean congelar = true;
    /**
     * Inset in raw pixels, not scaled, between the view edge and the dots' path. onDraw adds it
     * back when placing the dots.
     */
    int margen = 18;
    /**
     * Speed magnitudes run between these bounds. With inc_v as the change per step, a swing from 4
     * to 9 takes about 200 steps.
     */
    int v_max = 9, v_min = 4;
    float inc_v = 0.025f;
    /**
     * When true, onSizeChanged keeps the current buffer instead of reallocating it.
     */
    public boolean ignorar_size_changed = false;
    boolean activado = false;
    LinearLayout interior;
    public BaseMenuSMT(Context context){
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        mi_app = (SlideMyTiles)context;
        interior = new LinearLayout(context);
        interior.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        interior.setGravity(Gravity.CENTER);
        interior.setPadding(mi_app.escalar_dpi(25, SlideMyTiles.ESCALA_ABSOLUTA),
                mi_app.escalar_dpi(25, SlideMyTiles.ESCALA_ABSOLUTA),
                mi_app.escalar_dpi(25, SlideMyTiles.ESCALA_ABSOLUTA),
                mi_app.escalar_dpi(25, SlideMyTiles.ESCALA_ABSOLUTA));
        addView(interior);
    }

    /**
     * Each call moves every dot by its truncated speed, then shifts that speed by inc_v in its
     * sign's direction. If the integer part falls below v_min in magnitude, the speed jumps to
     * v_min in the sign's direction, which reverses travel; beyond v_max the sign flips instead.
     * For dot 1: 4.0 - 0.025 = 3.975 truncates to 3, and with sign -1 the speed becomes -4. It
     * keeps falling to about -9.025, the sign turns to +1, and it climbs until it jumps to +4.
     */
    public synchronized void paso_animacion_borde(){
        // avanza los ocho puntos por el borde y varia su velocidad, salvo si esta congelada
        if (!congelar && iniciado) {
            pos_p1 = incrementa_p(pos_p1, v_p1);
            pos_p2 = incrementa_p(pos_p2, v_p2);
            pos_p3 = incrementa_p(pos_p3, v_p3);
            pos_p4 = incrementa_p(pos_p4, v_p4);
            pos_p5 = incrementa_p(pos_p5, v_p5);
            pos_p6 = incrementa_p(pos_p6, v_p6);
            pos_p7 = incrementa_p(pos_p7, v_p7);
            pos_p8 = incrementa_p(pos_p8, v_p8);
            // incrementa velocidad
            v_p1 = v_p1 + (signo_p1 * (inc_v));
            v_p2 = v_p2 + (signo_p2 * (inc_v));
            v_p3 = v_p3 + (signo_p3 * (inc_v));
            v_p4 = v_p4 + (signo_p4 * (inc_v));
            v_p5 = v_p5 + (signo_p5 * (inc_v));
            v_p6 = v_p6 + (signo_p6 * (inc_v));
            v_p7 = v_p7 + (signo_p7 * (inc_v));
            v_p8 = v_p8 + (signo_p8 * (inc_v));

            if (Math.abs((int) v_p1) < v_min) {
                if (signo_p1 < 0) {
                    v_p1 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p1 = v_min;
                }
            } else if (v_p1 > v_max || v_p1 < (-v_max)) {
                signo_p1 = signo_p1 * -1;// invierte signo velocidad.
            }
            if (Math.abs((int) v_p2) < v_min) {
                if (signo_p2 < 0) {
                    v_p2 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p2 = v_min;
                }
            } else if (v_p2 > v_max || v_p2 < (-v_max)) {
                signo_p2 = signo_p2 * -1;// invierte signo velocidad.

            }
            if (Math.abs((int) v_p3) < v_min) {
                if (signo_p3 < 0) {
                    v_p3 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p3 = v_min;
                }
            } else if (v_p3 > v_max || v_p3 < (-v_max)) {
                signo_p3 = signo_p3 * -1;// invierte signo velocidad.

            }
            if (Math.abs((int) v_p4) < v_min) {
                if (signo_p4 < 0) {
                    v_p4 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p4 = v_min;
                }
            } else if (v_p4 > v_max || v_p4 < (-v_max)) {
                signo_p4 = signo_p4 * -1;// invierte signo velocidad.

            }
            if (Math.abs((int) v_p5) < v_min) {
                if (signo_p5 < 0) {
                    v_p5 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p5 = v_min;
                }
            } else if (v_p5 > v_max || v_p5 < (-v_max)) {
                signo_p5 = signo_p5 * -1;// invierte signo velocidad.

            }
            if (Math.abs((int) v_p6) < v_min) {
                if (signo_p6 < 0) {
                    v_p6 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p6 = v_min;
                }
            } else if (v_p6 > v_max || v_p6 < (-v_max)) {
                signo_p6 = signo_p6 * -1;// invierte signo velocidad.

            }
            if (Math.abs((int) v_p7) < v_min) {
                if (signo_p7 < 0) {
                    v_p7 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p7 = v_min;
                }
            } else if (v_p7 > v_max || v_p7 < (-v_max)) {
                signo_p7 = signo_p7 * -1;// invierte signo velocidad.

            }
            if (Math.abs((int) v_p8) < v_min) {
                if (signo_p8 < 0) {
                    v_p8 = -v_min;// salta a velocidad minima contraria.
                } else {
                    v_p8 = v_min;
                }
            } else if (v_p8 > v_max || v_p8 < (-v_max)) {
                signo_p8 = signo_p8 * -1;// invierte signo velocidad.

            }
            // postInvalidate works from any thread, not only the UI thread.
            postInvalidate();
        }
    }
    /**
     * Needs the view laid out wider and taller than 2*margen, because Random.nextInt throws for a
     * bound of zero or less. Each side gets two dots: p1 and p5 on the top, p2 and p6 on the
     * right, p3 and p7 on the bottom, p4 and p8 on the left.
     */
    public void inicia_p(){
        w = getWidth()-(margen*2);//quitamos margen por lateral
        h = getHeight()-(margen*2);
        rnd = new Random();
        iniciado = true;
        pos_p1 = new Point(rnd.nextInt(w), 0);
        pos_p2 = new Point(w, rnd.nextInt(h));
        pos_p3 = new Point(rnd.nextInt(w), h);
        pos_p4 = new Point(0, rnd.nextInt(h));
        pos_p5 = new Point(rnd.nextInt(w), 0);
        pos_p6 = new Point(w, rnd.nextInt(h));
        pos_p7 = new Point(rnd.nextInt(w), h);
        pos_p8 = new Point(0, rnd.nextInt(h));
        // nextInt(6) + 4 gives a speed from 4 to 9. Odd dots start clockwise and even dots
        // counter-clockwise.
        v_p1 = rnd.nextInt(v_max-v_min+1)+v_min;
        v_p2 = -(rnd.nextInt(v_max-v_min+1)+v_min);
        v_p3 = rnd.nextInt(v_max-v_min+1)+v_min;
        v_p4 = -(rnd.nextInt(v_max-v_min+1)+v_min);
        v_p5 = rnd.nextInt(v_max-v_min+1)+v_min;
        v_p6 = -(rnd.nextInt(v_max-v_min+1)+v_min);
        v_p7 = rnd.nextInt(v_max-v_min+1)+v_min;
        v_p8 = -(rnd.nextInt(v_max-v_min+1)+v_min);
        // Each sign opposes its dot's starting speed, so every dot first slows down before
        // reversing.
        signo_p1 = -1;
        signo_p2 = 1;
        signo_p3 = -1;
        signo_p4 = 1;
        signo_p5 = -1;
        signo_p6 = 1;
        signo_p7 = -1;
        signo_p8 = 1;
    }
    /**
     * Moves p by the integer part of d along the perimeter of the w by h rectangle, clockwise for
     * positive d, and carries any overshoot round the next corner. A corner counts as lying on the
     * first side tested, in the order top, bottom, right, left, and a point on no side comes back
     * unchanged. With w = 100, (98, 0) moved by 5 becomes (100, 3) on the right side, and (2, 0)
     * moved by -5 becomes (0, 3) on the left. It reads the fields w and h, so inicia_p must have
     * run first.
     */
    public Point incrementa_p(Point p, float d){
        x = p.x;
        y = p.y;
        if (y==0){
            x = x + (int)d;
            if (x>w){
                y = x - w;
                x = w;
            }else if (x<0){
                y = x * (-1);
                x = 0;
            }
        }else if(y==h){
            // Along the bottom, clockwise means leftward, so the step is subtracted; the left side
            // likewise subtracts to move upward.
            x = x - (int)d;
            if (x<0){
                y = h + x;
                x = 0;
            }else if (x>w){
                y = h - (x - w);
                x = w;
            }
        }else if(x==w){
            y = y + (int)d;
            if (y>h){
                x = w - (y-h);
                y = h;
            }else if (y<0){
                x = w + y;
                y = 0;
            }
        }else if (x==0){
            y = y - (int)d;
            if (y<0){
                x = y * (-1);
                y = 0;
            }else if (y>h){
                x = y - h ;
                y = h;
            }

        }
        return new Point(x, y);
    }

    /**
     * Bounds for drawing the nine-patches into the buffer. Null means onDraw must build the buffer
     * from the canvas size.
     */
    Rect mi_recuadro = null;
    /**
     * Here w and h are the new view size, not the fields. The old buffer is recycled before a new
     * one is made, and if creation returns null the bounds are cleared so onDraw retries.
     */
    @Override
    public synchronized void onSizeChanged (int w, int h, int oldw, int oldh){
        if (!ignorar_size_changed){
            mi_recuadro = new Rect(0, 0, w, h);
            if (bm_buffer_borde!=null){
                bm_buffer_borde.recycle();
                bm_buffer_borde = null;

            }
            bm_buffer_borde = mi_app.crear_bitmap_sin_escalar(null,null, w, h, true);
            if (bm_buffer_borde!=null){
                cv_buffer_borde =new Canvas(bm_buffer_borde);
            } else {
                mi_recuadro = null;
            }
        }
    }
    Bitmap bm_buffer_borde = null;
    Canvas cv_buffer_borde = null;
    /**
     * Order matters here. The buffer is cleared to transparent and np_borde_menu drawn. The eight
     * dots follow, centred on their positions shifted by margen, and np_fondo_menu goes last,
     * covering any part of a dot beneath it. If no buffer exists and none can be made, the frame
     * is skipped.
     */
    @Override
    public synchronized void onDraw(Canvas cv){
        if (!iniciado){
            inicia_p();
        }
        if (mi_recuadro==null){
            mi_recuadro = new Rect(0, 0, cv.getWidth(), cv.getHeight());
            if (bm_buffer_borde!=null){
                bm_buffer_borde.recycle();
                bm_buffer_borde = null;

            }
            bm_buffer_borde = mi_app.crear_bitmap_sin_escalar(null,null, cv.getWidth(), cv.getHeight(), true);
            if (bm_buffer_borde ==null){
                return;
            }
            cv_buffer_borde =new Canvas(bm_buffer_borde);
        }
        cv_buffer_borde.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        mi_app.menu_completo.np_borde_menu.draw(cv_buffer_borde, mi_recuadro);
        // The four dot bitmaps repeat in the same order, so dots 1–4 and 5–8 share images.
        cv_buffer_borde.drawBitmap(mi_app.puntazo_amarillo, pos_p1.x+ margen - mi_app.puntazo_amarillo_w2, pos_p1.y+ margen - mi_app.puntazo_amarillo_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_rojo, pos_p2.x+ margen - mi_app.puntazo_rojo_w2, pos_p2.y+ margen - mi_app.puntazo_rojo_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_azul, pos_p3.x+ margen - mi_app.puntazo_azul_w2, pos_p3.y+ margen - mi_app.puntazo_azul_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_verde, pos_p4.x+ margen - mi_app.puntazo_verde_w2, pos_p4.y+ margen - mi_app.puntazo_verde_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_amarillo, pos_p5.x+ margen - mi_app.puntazo_amarillo_w2, pos_p5.y+ margen - mi_app.puntazo_amarillo_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_rojo, pos_p6.x+ margen - mi_app.puntazo_rojo_w2, pos_p6.y+ margen - mi_app.puntazo_rojo_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_azul, pos_p7.x+ margen - mi_app.puntazo_azul_w2, pos_p7.y+ margen - mi_app.puntazo_azul_h2, mi_app.paint_puntazos);
        cv_buffer_borde.drawBitmap(mi_app.puntazo_verde, pos_p8.x+ margen - mi_app.puntazo_verde_w2, pos_p8.y+ margen - mi_app.puntazo_verde_h2, mi_app.paint_puntazos);
        mi_app.menu_completo.np_fondo_menu.draw(cv_buffer_borde, mi_recuadro);
        cv.drawBitmap(bm_buffer_borde, 0, 0, null);
    }
};
