/*
 * Checks the game's rules on a running app. Shuffling 3x3 and 4x4 boards, started from a stored
 * game, must leave a solvable board with every piece off its home square. The score formula is
 * traced with counters set by hand. The records table must rank by points, then time, then moves,
 * and keep ten rows per category.
 */
package com.velnetor.slidemytiles_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the game jobs rest on: shuffle, score and records. */
@RunWith(RobolectricTestRunner.class)
public class ReglasJuegoTest {

    /** Standard parity rule of the sliding puzzle, counted here independently of the game. */
    static boolean soluble(tablero t) {
        int n = t.tot_filas;
        int[] fila = new int[n * n];
        int huecoDesdeAbajo = 0;
        for (int f = 0; f < n; f++) {
            for (int c = 0; c < n; c++) {
                // Each square gets the row-major home index of the piece on it, built from the
                // piece's home column x and row y.
                fila[f * n + c] = t.casillero[f][c].y * n + t.casillero[f][c].x;
                if (t.mis_casillas[t.casillero[f][c].y][t.casillero[f][c].x].es_hueco) {
                    // Row of the hole counted from the bottom, so the last row gives 1.
                    huecoDesdeAbajo = n - f;
                }
            }
        }
        int inversiones = 0;
        for (int i = 0; i < fila.length; i++) {
            for (int j = i + 1; j < fila.length; j++) {
                // Pairs that involve home index n*n-1 are left out of the inversion count.
                if (fila[i] != n * n - 1 && fila[j] != n * n - 1 && fila[j] < fila[i]) {
                    inversiones++;
                }
            }
        }
        // Odd widths are solvable with an even inversion count. Even widths need inversions plus
        // the hole's row from the bottom to be odd: one inversion with the hole on the bottom row
        // gives 2, not solvable.
        return n % 2 == 1 ? inversiones % 2 == 0 : (inversiones + huecoDesdeAbajo) % 2 == 1;
    }

    @Test
    public void barajarDejaTableroSolubleConTodasLasPiezasFuera() {
        for (int n = 3; n <= 4; n++) {
            Partida p = Partida.arrancarJuego(n, true, JuegoTest.casiResuelto(n));
            tablero t = p.app.mi_tablero;
            for (int vez = 0; vez < 150; vez++) {
                t.barajar_piezas(true, "", 0, 0);
                assertTrue(soluble(t));
                // Every piece but the hole counts as out of place: 8 on 3x3, 15 on 4x4.
                assertEquals(n * n - 1, t.num_piezas_descolocadas);
                for (int f = 0; f < n; f++) {
                    for (int c = 0; c < n; c++) {
                        boolean enCasa = t.casillero[f][c].y == f && t.casillero[f][c].x == c;
                        assertFalse(enCasa && !t.mis_casillas[f][c].es_hueco);
                    }
                }
                // hueco_f and hueco_c must point at the square that holds the hole.
                assertTrue(t.mis_casillas[t.casillero[t.hueco_f][t.hueco_c].y][t.casillero[t.hueco_f][t.hueco_c].x].es_hueco);
            }
            p.app.parar_reloj(true);
            // The activity is torn down before the next size starts a fresh one.
            p.control.pause().stop().destroy();
        }
    }

    @Test
    public void puntuacionCuentaPiezasTiempoMovimientosDescolocacionesYPistas() {
        Partida p = Partida.arrancarJuego(4, true, JuegoTest.casiResuelto(4));
        SlideMyTiles app = p.app;
        app.parar_reloj(false);
        tablero t = app.mi_tablero;
        app.resetea_puntuacion();
        t.num_piezas_descolocadas = 3;
        app.tiempo_m = 2;
        app.tiempo_s = 30;
        t.num_movimientos = 80;
        app.contador_descolocaciones = 2;
        app.contador_pistas = 3;
        app.calcula_puntuacion();
        // 15 pieces minus 3 out leaves 12 at 1000 each. 2:30 is 150 s at 5 each, so 750. 80 moves
        // at 10 is 800, and 2 displacements at 15 is 30. Of the 3 hints the first is free, so 2 at
        // 50 is 100, leaving 10320.
        assertEquals(12 * 1000 - 150 * 5 - 80 * 10 - 2 * 15 - 2 * 50, app.mi_puntuacion);

        // Pieces moved out again keep their bonus; the first hint is free.
        t.num_piezas_descolocadas = 5;
        app.contador_pistas = 1;
        app.calcula_puntuacion();
        assertEquals(12 * 1000 - 150 * 5 - 80 * 10 - 2 * 15, app.mi_puntuacion);

        // Solved counts every square, the hole's too.
        t.num_piezas_descolocadas = 0;
        app.calcula_puntuacion();
        assertEquals(16 * 1000 - 150 * 5 - 80 * 10 - 2 * 15, app.mi_puntuacion);

        app.tiempo_m = 100;
        app.calcula_puntuacion();
        // 100 minutes is 6000 s, a 30000-point time penalty, so the score stops at 0 rather than
        // going negative.
        assertEquals(0, app.mi_puntuacion);
    }

    @Test
    public void recordOrdenaPorPuntosTiempoYMovimientosYGuardaDiez() {
        Records r = new Records(RuntimeEnvironment.getApplication());
        r.open();
        for (int i = 0; i < 10; i++) {
            r.insertar_record(1000 + i, 60, 30, "J" + i, 4, true);
        }
        r.insertar_record(5000, 60, 30, "otra categoria", 4, false);
        // An eleventh row, below the top ten, is still checked against the top ten only.
        r.insertar_record(1, 60, 30, "J10", 4, true);
        // Tenth place is 1000 points in 60 s with 30 moves.
        assertFalse(r.comprobar_si_es_record(true, 4, 1000, 60, 30, 10));
        // Points are compared first, so 999 loses even with a far better time and fewer moves.
        assertFalse(r.comprobar_si_es_record(true, 4, 999, 1, 1, 10));
        // On equal points, less time wins, and then fewer moves.
        assertTrue(r.comprobar_si_es_record(true, 4, 1000, 59, 30, 10));
        assertTrue(r.comprobar_si_es_record(true, 4, 1000, 60, 29, 10));
        assertFalse(r.comprobar_si_es_record(true, 4, 1000, 61, 1, 10));
        // An empty category takes any score.
        assertTrue(r.comprobar_si_es_record(true, 5, 1, 9999, 9999, 10));

        r.insertar_record(1000, 59, 30, "nuevo", 4, true);
        r.limpiar_records(true, 4, 10);
        Records.Valores_Record[] tabla = r.leer_records_categoria(true, 4, 10);
        assertEquals(10, tabla.length);
        assertEquals("J9", tabla[0].nombre);
        // "nuevo" (1000 points, 59 s) outranks J0 (1000, 60 s) and J10 (1 point). Trimming to ten
        // drops those two, which puts J9 (1009 points) first and "nuevo" last.
        assertEquals("nuevo", tabla[9].nombre);
        assertEquals(1, r.leer_records_categoria(false, 4, 10).length);
        r.close();
    }
}
