/*
 * Checks three FuncionesGenerales rules and the toast each refusal shows: the point-count limits
 * of puedeInsertar and puedeTerminar, the date range of validaFecha, and the eight-way bearing of
 * getOrien.
 */
package ixvilor.movil.simgolp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FuncionesGeneralesTest {
	FuncionesGenerales func = new FuncionesGenerales(Escenario.app());

	void ultimoAviso(int mensaje) {
		assertEquals(Escenario.app().getString(mensaje), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void conPuntosObligadosNoSeGuardaDeMasNiSeTerminaConMenos() {
		Constants.vInd.clear();
		assertTrue(func.puedeInsertar());
		assertFalse(func.puedeTerminar());
		ultimoAviso(R.string.msg_error_zero_muestreos);

		// These statics are shared with every other test in the process, so the finally block
		// resets them and empties vInd.
		Constants.registrosObligados = true;
		Constants.numeroDeRegistros = 2;
		try {
			Constants.vInd.add("1");
			assertTrue(func.puedeInsertar());
			assertFalse(func.puedeTerminar());
			ultimoAviso(R.string.msg_error_not_enough);

			Constants.vInd.add("2");
			// With the limit at two, two stored points block another insert (size >= limit) but
			// now allow finishing.
			assertFalse(func.puedeInsertar());
			ultimoAviso(R.string.msg_error_puntos);
			assertTrue(func.puedeTerminar());
		} finally {
			Constants.registrosObligados = false;
			Constants.numeroDeRegistros = 5;
			Constants.vInd.clear();
		}
	}

	@Test
	public void elRangoDeFechasValeSoloConFechasEnOrden() {
		assertTrue(func.validaFecha("2026-12-01", "2026-12-01"));
		assertTrue(func.validaFecha("2025-12-31", "2026-01-01"));
		assertFalse(func.validaFecha("2026-12-02", "2026-12-01"));
		// This pair matches the digit pattern, but the non-lenient parser throws on the impossible
		// month, so the range still fails.
		assertFalse(func.validaFecha("2026-13-01", "2026-12-01"));
		assertFalse(func.validaFecha("01/12/2026", "2026-12-01"));
		assertFalse(func.validaFecha("", ""));
		ultimoAviso(R.string.msg_error_fechas);
	}

	@Test
	public void laDireccionEsElRumboMasCercano() {
		String[] esperados = { "S", "SO", "O", "NO", "N", "NE", "E", "SE", "S" };
		for (int i = 0; i < esperados.length; i++) {
			// Each 45-degree step moves one bearing: -180 gives (180 % 360) / 45 = 4, index 4, S;
			// +180 gives 540 % 360 = 180, S again.
			assertEquals(esperados[i], func.getOrien(-180 + 45 * i));
		}
		// 22 / 45 rounds to 0 (N), while 23 / 45 rounds to 1 (NE).
		assertEquals("N", func.getOrien(22f));
		assertEquals("NE", func.getOrien(23f));
		assertEquals("S", func.getOrien(-170f));
	}
}
