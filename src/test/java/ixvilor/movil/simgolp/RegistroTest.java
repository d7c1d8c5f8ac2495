/*
 * Walks registro, the sampling screen, opened from the launcher's list, a QR scan or a new field,
 * feeding GPS fixes and taps and checking the row it leaves in registros. guardarPunto and
 * borrarPunto act as the user does, the latter through the WebView's JavaScript bridge. The tests
 * cover point vectors stored as comma-joined pt_* columns, finishing an exploration or a muestreo,
 * continuing a field's pending muestreo on the same day, and each refusal message.
 */
package ixvilor.movil.simgolp;

import static ixvilor.movil.simgolp.Escenario.gps;
import static ixvilor.movil.simgolp.Escenario.tocar;
import static ixvilor.movil.simgolp.SeleccionTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
	Activity inicio;

	@Before
	public void abrirLaApp() throws Exception {
		Escenario.campos();
		inicio = Escenario.iniciar();
	}

	static String tabla(registro reg) {
		return shadowOf((WebView) reg.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
	}

	/** La "x" de un punto de la tabla. */
	static void borrarPunto(registro reg, int posicion) {
		((registro.WebAppInterface) shadowOf((WebView) reg.findViewById(R.id.wbv)).getJavascriptInterface("Android")).andrDelete(posicion);
	}

	/** Muestreo: fenología elegida, plantas positivas marcadas y "guardar punto". */
	static void guardarPunto(registro reg, double lat, int... plantasPositivas) {
		gps(lat, -97.5041, 5f);
		tocar(reg, R.id.rdbActTwo);
		((Spinner) reg.findViewById(R.id.cboFenologias)).setSelection(1);
		int[] plantas = { R.id.swPlanta1, R.id.swPlanta2, R.id.swPlanta3, R.id.swPlanta4, R.id.swPlanta5 };
		for (int planta : plantasPositivas) {
			// Plant numbers are 1-based, so plantas[planta - 1] maps 1..5 to the five switches;
			// each tap marks that plant positive.
			tocar(reg, plantas[planta - 1]);
		}
		tocar(reg, R.id.btnSavePoint);
	}

	@Test
	public void unCampoDeLaListaMuestraSusDatosYConPosicionLaDistancia() {
		registro reg = Escenario.abrirDeLaLista(inicio, 1);

		assertEquals("list", reg.getIntent().getStringExtra("method"));
		assertEquals("La Palma", texto(reg, R.id.txtVal1));
		assertEquals("8", texto(reg, R.id.txtVal2));
		assertEquals("( -97.5025, 25.8635 )", texto(reg, R.id.txtVal3));

		gps(25.8620, -97.5040, 6f);
		// The fix lies about 0.0015 degrees south and west of the field, a little over 200 m away,
		// so the text is expected to read 2xx m with bearing NE.
		assertTrue(texto(reg, R.id.txtVal4), texto(reg, R.id.txtVal4).matches("2[0-9]{2}(\\.[0-9]+)? m\\. \\| Dir: NE"));
	}

	@Test
	public void unCodigoQRAbreElCampoYOtroLeidoEnElRegistroLoCambia() {
		((seleccion) inicio).fnLeerQR(null);
		ShadowActivity.IntentForResult escaner = shadowOf(inicio).getNextStartedActivityForResult();
		// fnLeerQR asks for a scan by intent; the test answers with an '&'-separated text whose
		// fields fill the screen.
		assertEquals("com.google.zxing.client.android.SCAN", escaner.intent.getAction());
		shadowOf(inicio).receiveResult(escaner.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "103&a&b&San José&25.8600&-97.5060&2&Sur"));
		registro reg = Escenario.siguiente(inicio, registro.class);

		assertEquals("qr", reg.getIntent().getStringExtra("method"));
		assertEquals("San José", texto(reg, R.id.txtVal1));
		assertEquals("Sur", texto(reg, R.id.txtVal2));
		assertEquals("( -97.506, 25.86 )", texto(reg, R.id.txtVal3));

		int escuchas = Escenario.escuchasGPS();
		reg.fnLeerQR(null);
		escaner = shadowOf(reg).getNextStartedActivityForResult();
		shadowOf(reg).receiveResult(escaner.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "101&a&b&El Mezquite&25.8620&-97.5040&1&Norte"));
		assertEquals("El Mezquite", texto(reg, R.id.txtVal1));
		// Scanning again inside registro changes the field without registering another GPS
		// listener.
		assertEquals(escuchas, Escenario.escuchasGPS());

		reg.fnLeerQR(null);
		escaner = shadowOf(reg).getNextStartedActivityForResult();
		shadowOf(reg).receiveResult(escaner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no es un campo"));
		gps(25.8621, -97.5041, 5f);
		tocar(reg, R.id.btnGlobal);
		// A text that is not a field leaves registro without one, so finishing is refused with
		// msg_error_no_QR even with a fix.
		assertEquals(reg.getString(R.string.msg_error_no_QR), ShadowToast.getTextOfLatestToast());

		// al cerrar el registro suelta su escucha del GPS
		Escenario.ultima.destroy();
		// escuchas was counted while registro was open, so destroying it leaves one listener
		// fewer.
		assertEquals(escuchas - 1, Escenario.escuchasGPS());
	}

	@Test
	public void alVolverDeLaRevisionElCampoSigueLeido() {
		registro reg = Escenario.abrirDeLaLista(inicio, 0);
		shadowOf(reg).clickMenuItem(R.id.optRevisar);
		Escenario.volver(reg);

		guardarPunto(reg, 25.86206);
		// The field read before opening the review is still set on return, so the point is stored
		// as number 1.
		assertEquals("1", Escenario.ultimoRegistro().getAsString("pt_ind"));
	}

	@Test
	public void unMuestreoGuardaPuntosLosBorraYAlTerminarQuedaPorEnviar() {
		registro reg = Escenario.abrirDeLaLista(inicio, 0);
		guardarPunto(reg, 25.86201, 1, 3);

		ContentValues fila = Escenario.ultimoRegistro();
		assertEquals("3", fila.getAsString("status"));
		assertEquals("1", fila.getAsString("pt_ind"));
		assertEquals("1", fila.getAsString("pt_planta1"));
		assertEquals("0", fila.getAsString("pt_planta2"));
		assertEquals("1", fila.getAsString("fenologia_id"));
		assertEquals("101", fila.getAsString("campo_id"));
		assertTrue(tabla(reg).contains("Totales: 1 Puntos"));

		guardarPunto(reg, 25.86202, 2);
		fila = Escenario.ultimoRegistro();
		// Point numbers accumulate in pt_ind, joined with commas in the order they were saved.
		assertEquals("1,2", fila.getAsString("pt_ind"));
		assertTrue(tabla(reg).contains("Totales: 2 Puntos"));

		borrarPunto(reg, 0);
		fila = Escenario.ultimoRegistro();
		// Deleting position 0 removes the first entry from every vector, so only the second
		// point's values remain: its number, plant 1 off, plant 2 on.
		assertEquals("2", fila.getAsString("pt_ind"));
		assertEquals("0", fila.getAsString("pt_planta1"));
		assertEquals("1", fila.getAsString("pt_planta2"));
		assertTrue(tabla(reg).contains("Totales: 1 Puntos"));

		gps(25.86203, -97.5041, 5f);
		tocar(reg, R.id.btnGlobal);

		fila = Escenario.ultimoRegistro();
		assertEquals("2", fila.getAsString("status"));
		assertEquals("2", fila.getAsString("tipo_actividad"));
		// Totals come from the one remaining point: 1 point x 5 plants = 5, one of them positive,
		// and infestation 1 / 5 = 0.2.
		assertEquals("5", fila.getAsString("tot_plantas"));
		assertEquals("1", fila.getAsString("tot_plantas_inf"));
		assertEquals(0.2, fila.getAsDouble("infestacion"), 1e-6);
		assertEquals("El Mezquite", fila.getAsString("referencia"));
		assertTrue(reg.isFinishing());

		// el registro siguiente guarda solo las horas de sus propios puntos
		registro otro = Escenario.abrirDeLaLista(inicio, 3);
		guardarPunto(otro, 25.86102, 1);
		// A single timestamp shows that the finished muestreo's vectors did not carry over into
		// the next field.
		assertEquals(1, Escenario.ultimoRegistro().getAsString("pt_fecha_hora").split(",").length);
	}

	@Test
	public void elMismoCampoElMismoDiaContinuaElMuestreoPendiente() {
		registro reg = Escenario.abrirDeLaLista(inicio, 2);
		guardarPunto(reg, 25.86011, 1);
		guardarPunto(reg, 25.86012, 4);
		reg.finish();

		registro otra = Escenario.abrirDeLaLista(inicio, 2);

		// Reopening the same field on the same day continues the unfinished row saved earlier: the
		// sampling activity is already chosen and the exploration choice is disabled.
		assertTrue(((RadioButton) otra.findViewById(R.id.rdbActTwo)).isChecked());
		assertFalse(otra.findViewById(R.id.rdbActOne).isEnabled());
		// The next point number is one more than the highest stored one: 2 + 1 = 3, as
		// getMaxValueOfVector computes it.
		assertEquals("Punto 3:", texto(otra, R.id.lblNoPlantas));
		// The plant vectors are loaded back from the stored columns: point 1 had plant 1 positive,
		// point 2 had plant 4.
		assertEquals("[1, 0]", Constants.vPlanta1.toString());
		assertEquals("[0, 1]", Constants.vPlanta4.toString());
		assertTrue(tabla(otra).contains("Totales: 2 Puntos"));

		// borrar el primer punto del muestreo continuado lo quita de todos los vectores
		borrarPunto(otra, 0);
		ContentValues fila = Escenario.ultimoRegistro();
		assertEquals("2", fila.getAsString("pt_ind"));
		assertEquals("0", fila.getAsString("pt_planta1"));
		assertEquals("1", fila.getAsString("pt_planta4"));
		assertEquals(1, fila.getAsString("pt_fecha_hora").split(",").length);
		assertTrue(tabla(otra).contains("Totales: 1 Puntos"));
	}

	@Test
	public void unaExploracionGuardaElResultadoYQuedaPorEnviar() {
		registro reg = Escenario.abrirDeLaLista(inicio, 1);
		gps(25.8634, -97.5026, 5f);
		tocar(reg, R.id.rdbActOne);
		tocar(reg, R.id.swResultado);
		tocar(reg, R.id.btnGlobal);

		ContentValues fila = Escenario.ultimoRegistro();
		assertEquals("1", fila.getAsString("tipo_actividad"));
		assertEquals("1", fila.getAsString("result_inspeccion"));
		assertEquals("102", fila.getAsString("campo_id"));
		assertEquals("La Palma", fila.getAsString("referencia"));
		assertEquals("2", fila.getAsString("status"));
		// The exploration is saved and the screen finishes, yet the last toast is
		// msg_error_no_linea.
		assertEquals(reg.getString(R.string.msg_error_no_linea), ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void unCampoNuevoSeExploraConLaReferenciaEscrita() {
		((seleccion) inicio).iniciarConNuevo(null);
		registro reg = Escenario.siguiente(inicio, registro.class);
		assertEquals("nuevo", reg.getIntent().getStringExtra("method"));
		assertEquals("Campo Genérico", texto(reg, R.id.txtVal1));

		((EditText) reg.findViewById(R.id.etReferencia)).setText("Parcela 7");
		gps(25.9, -97.6, 5f);
		tocar(reg, R.id.btnGlobal);

		ContentValues fila = Escenario.ultimoRegistro();
		assertEquals("Parcela 7", fila.getAsString("referencia"));
		// A new field has no catalogue entry and is stored as campo_id -1; the untouched switch
		// leaves the result at 0.
		assertEquals("-1", fila.getAsString("campo_id"));
		assertEquals("0", fila.getAsString("result_inspeccion"));
		assertEquals("2", fila.getAsString("status"));
	}

	@Test
	public void guardarSeRechazaSinPosicionSinFenologiaSinCambioYSinPuntos() {
		registro reg = Escenario.abrirDeLaLista(inicio, 0);
		tocar(reg, R.id.rdbActTwo);
		tocar(reg, R.id.btnGlobal);
		assertEquals(reg.getString(R.string.msg_esperando_posicion), ShadowToast.getTextOfLatestToast());

		gps(25.86204, -97.5041, 5f);
		tocar(reg, R.id.btnSavePoint);
		// With a fix but no fenología chosen, saving a point fails validation with msg_valida_1.
		assertEquals(reg.getString(R.string.msg_valida_1), ShadowToast.getTextOfLatestToast());

		tocar(reg, R.id.btnGlobal);
		// With no points saved yet, finishing gives the same refusal puedeTerminar shows for an
		// empty vInd.
		assertEquals(reg.getString(R.string.msg_error_zero_muestreos), ShadowToast.getTextOfLatestToast());

		guardarPunto(reg, 25.86205);
		tocar(reg, R.id.btnSavePoint);
		// A point with no positive plants is still stored; pressing save again with nothing
		// changed is refused and adds no point.
		assertEquals(reg.getString(R.string.msg_esperando_cambios), ShadowToast.getTextOfLatestToast());
		assertEquals("1", Escenario.ultimoRegistro().getAsString("pt_ind"));
	}
}
