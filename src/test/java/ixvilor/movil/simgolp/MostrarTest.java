/*
 * Drives the review screen mostrar, opened from the launcher's optRevisar menu item after the
 * field catalogue and three rows for field 101 are loaded. Assertions read the HTML last passed to
 * the WebView, checking the table built for each cboTablas option, the date filter and its picker,
 * and that a saved muestreo shows up.
 */
package ixvilor.movil.simgolp;

import static ixvilor.movil.simgolp.Escenario.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MostrarTest {
	Activity inicio;
	mostrar revision;

	/**
	 * Inserts one row in registros through DBHelper.insertar, with a fixed time of day and field
	 * 101.
	 */
	static void registro(String fecha, String tipo, String status, String infestacion) {
		NameValuePair[] valores = { new BasicNameValuePair("fecha", fecha), new BasicNameValuePair("fechaHora", fecha + " 10:00:00"),
				new BasicNameValuePair("tipo_actividad", tipo), new BasicNameValuePair("status", status),
				new BasicNameValuePair("campo_id", "101"), new BasicNameValuePair("infestacion", infestacion) };
		new DBHelper(Escenario.app(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).insertar(Arrays.asList(valores));
	}

	@Before
	public void abrirLaRevision() throws Exception {
		Escenario.campos();
		registro("2026-12-01", "2", "1", "0.4");
		registro("2026-12-10", "2", "2", "0.6");
		registro("2026-12-05", "1", "3", "0");
		inicio = Escenario.iniciar();
		shadowOf(inicio).clickMenuItem(R.id.optRevisar);
		revision = Escenario.siguiente(inicio, mostrar.class);
	}

	String pagina() {
		return shadowOf((WebView) revision.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
	}

	void elegir(int opcion) {
		((Spinner) revision.findViewById(R.id.cboTablas)).setSelection(opcion);
		Escenario.idle();
	}

	@Test
	public void cadaOpcionMuestraSuTabla() {
		assertTrue(pagina().contains("<th>Infestación</th>"));
		assertTrue(pagina().contains("<td>El Mezquite</td>"));
		// A status value containing a space becomes a single class name with the space turned into
		// an underscore, as getHTMLTableFromCursor builds it.
		assertTrue(pagina().contains("<td class='c_Por_enviar'>Por enviar</td>"));
		assertTrue(pagina().contains("<td class='c_Enviado'>Enviado</td>"));
		assertEquals("2026-12-01", ((TextView) revision.findViewById(R.id.txtInicio)).getText().toString());

		elegir(1);
		assertTrue(pagina().contains("<th>Resultado</th><th>Status</th>"));
		assertTrue(pagina().contains("<td class='c_Pendiente'>Pendiente</td>"));

		elegir(2);
		assertTrue(pagina().contains("<th>Lat.</th><th>Lon.</th>"));
		assertTrue(pagina().contains("<td>25.862</td><td>-97.504</td>"));

		elegir(3);
		assertTrue(pagina().contains("<td>F2</td>"));
		// The last option shows its table with the date filter container hidden.
		assertFalse(revision.findViewById(R.id.divFechas).isShown());
	}

	@Test
	public void alVolverDeLaRevisionSeleccionNoSumaOtraEscuchaDelGPS() {
		int escuchas = Escenario.escuchasGPS();
		// Returns cancelled from the review to the launcher activity; its result handling must not
		// register another GPS listener.
		Escenario.volver(inicio);
		assertEquals(escuchas, Escenario.escuchasGPS());
	}

	@Test
	public void unMuestreoConPuntosGuardadosApareceComoPendiente() {
		registro reg = Escenario.abrirDeLaLista(inicio, 0);
		RegistroTest.guardarPunto(reg, 25.86206, 2);
		reg.finish();
		shadowOf(inicio).clickMenuItem(R.id.optRevisar);
		revision = Escenario.siguiente(inicio, mostrar.class);

		assertTrue(pagina().contains("<td class='c_Pendiente'>Pendiente</td>"));
	}

	@Test
	public void elFiltroDeFechasAcotaLosRegistrosYRechazaUnRangoAlReves() {
		// These locals shadow the inicio field; they are the review's two date fields.
		TextView inicio = revision.findViewById(R.id.txtInicio), fin = revision.findViewById(R.id.txtFin);
		inicio.setText("2026-12-02");
		revision.fnGenerar(null);
		// A start date later than the earliest row keeps the 0.6 row and drops the 0.4 row.
		assertTrue(pagina().contains("<td>0.6</td>"));
		assertFalse(pagina().contains("<td>0.4</td>"));

		String antes = pagina();
		fin.setText("2026-12-01");
		revision.fnGenerar(null);
		assertEquals(revision.getString(R.string.msg_error_fechas), ShadowToast.getTextOfLatestToast());
		// The rejected range leaves the page unchanged, so no new table was loaded.
		assertEquals(antes, pagina());
	}

	@Test
	public void laFechaSeEligeEnUnDialogoQueAbreEnLaFechaMostrada() {
		TextView inicio = revision.findViewById(R.id.txtInicio);
		tocar(revision, R.id.txtInicio);
		DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2026, dialogo.getDatePicker().getYear());
		// DatePicker months count from zero, so 11 is the twelfth month of the date shown in the
		// start field.
		assertEquals(11, dialogo.getDatePicker().getMonth());
		assertEquals(1, dialogo.getDatePicker().getDayOfMonth());

		dialogo.updateDate(2027, 0, 5);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Escenario.idle();
		// Month index 0 comes back as 01 in the yyyy-MM-dd text.
		assertEquals("2027-01-05", inicio.getText().toString());

		DateDisplayPicker otro = new DateDisplayPicker(revision, null, 0);
		otro.setText("2026-03-04");
		otro.performClick();
		// A separate picker opens on its own text: index 2, the third month.
		assertEquals(2, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
	}
}
