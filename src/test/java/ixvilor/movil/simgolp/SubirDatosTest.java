/*
 * Robolectric tests of the SubirDatos upload screen reached from the launcher menu, covering the
 * server-down, no-network and nothing-pending cases. ServidorTest reuses abrir and subir. subir
 * clears toasts, triggers fnCargarDatos and polls until the final "Registros insertados
 * correctamente" toast appears.
 */
package ixvilor.movil.simgolp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubirDatosTest {

	static SubirDatos abrir(Activity inicio) {
		shadowOf(inicio).clickMenuItem(R.id.optSubir);
		// Escenario.siguiente returns the SubirDatos activity started from inicio by the menu
		// click.
		return Escenario.siguiente(inicio, SubirDatos.class);
	}

	/** "Subir": la subida corre en su propio hilo y se espera su aviso final. */
	static void subir(SubirDatos subir) throws InterruptedException {
		// Clearing toasts first means an earlier run's final message can't end the wait at once.
		ShadowToast.reset();
		subir.fnCargarDatos(null);
		// Polls up to 200 times at 50 ms each, about 10 s, calling Escenario.idle on every pass so
		// the worker's posted toast can show. String.valueOf turns a missing toast into "null"
		// instead of throwing. On timeout it returns quietly, and the caller's assertions then
		// fail.
		for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Registros insertados correctamente"); i++) {
			Thread.sleep(50);
			Escenario.idle();
		}
	}

	@Test
	public void sinServidorLosRegistrosSiguenPendientes() throws Exception {
		// This class starts no server, so the upload inserts nothing and the record stays pending.
		MostrarTest.registro("2026-12-01", "1", "2", "0");
		SubirDatos subir = abrir(Escenario.iniciar());
		subir(subir);

		assertEquals("0 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		assertEquals("Hay un total de 1 registros sin subir", SeleccionTest.texto(subir, R.id.lblConteo));
	}

	@Test
	public void sinRedNoSeSubeNada() throws Exception {
		MostrarTest.registro("2026-12-01", "1", "2", "0");
		SubirDatos subir = abrir(Escenario.iniciar());
		assertEquals("Hay un total de 1 registros sin subir", SeleccionTest.texto(subir, R.id.lblConteo));

		// With no active network, fnCargarDatos shows the no-connection toast right away, so no
		// polling is needed.
		shadowOf((ConnectivityManager) subir.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		subir.fnCargarDatos(null);
		assertEquals(subir.getString(R.string.msg_error_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinRegistrosPendientesLoDice() throws Exception {
		SubirDatos subir = abrir(Escenario.iniciar());
		assertEquals("Hay un total de 0 registros sin subir", SeleccionTest.texto(subir, R.id.lblConteo));

		// Zero pending records also stop the upload before it starts, and the toast appears
		// synchronously.
		subir.fnCargarDatos(null);
		assertEquals(subir.getString(R.string.msg_error_cero_registros), ShadowToast.getTextOfLatestToast());
	}
}
