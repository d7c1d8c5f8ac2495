/*
 * Robolectric tests of the launcher screen. Each test starts it through Escenario.iniciar, then
 * feeds it GPS fixes, provider switches and menu clicks, and reads back its labels, list adapter,
 * toasts and dialogs. The static texto helper is reused by ServidorTest and SubirDatosTest.
 * Escenario holds static flags such as sinIMEI, so a test that sets one clears it again before
 * other tests run.
 */
package ixvilor.movil.simgolp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SeleccionTest {

	/**
	 * Casts the view with the given id to TextView and returns its text as a String; an id missing
	 * from the layout gives null and getText then throws.
	 */
	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void elLanzadorAbreSeleccionEsperandoElQR() throws Exception {
		Activity inicio = Escenario.iniciar();

		assertTrue(inicio instanceof seleccion);
		assertFalse(inicio.isFinishing());
		assertEquals(inicio.getString(R.string.msg_esperando_lectura_QR2), texto(inicio, R.id.lblInfoTop));
		// With no fields loaded the count label reads zero, against the four shown after
		// Escenario.campos in a later test.
		assertEquals("0 ubicaciones", texto(inicio, R.id.lblUbicInfo));

		// al cerrarse suelta su escucha del GPS
		Escenario.ultima.destroy();
		assertEquals(0, Escenario.escuchasGPS());
	}

	@Test
	public void sinIdDelDispositivoLaAppSeCierra() throws Exception {
		// The flag is static, so the finally block restores it even when the assertion fails, and
		// it can't leak into other tests.
		Escenario.sinIMEI = true;
		try {
			assertTrue(Escenario.iniciar().isFinishing());
		} finally {
			Escenario.sinIMEI = false;
		}
	}

	@Test
	public void unaPosicionMuestraLasCoordenadasYLosCamposCercanos() throws Exception {
		// Fields are loaded before the activity starts, so the count label already shows four on
		// creation.
		Escenario.campos();
		Activity inicio = Escenario.iniciar();
		assertEquals("4 ubicaciones", texto(inicio, R.id.lblUbicInfo));

		Escenario.gps(25.8620, -97.5040, 6f);

		// Coordinates show without trailing zeros: 25.8620 becomes 25.862, and an accuracy of 6f
		// becomes 6.
		assertEquals("25.862", texto(inicio, R.id.txtLat));
		assertEquals("-97.504", texto(inicio, R.id.txtLon));
		assertEquals("6", texto(inicio, R.id.txtAcc));
		ListView lista = inicio.findViewById(R.id.listPoints);
		assertEquals(4, lista.getAdapter().getCount());
		// Each list item reads as the field name followed by its distance in metres in
		// parentheses; El Mezquite sits exactly at the given fix.
		assertEquals("El Mezquite (0 m)", lista.getAdapter().getItem(0));
		// La Palma está a unos 220 m al noreste
		assertTrue(((String) lista.getAdapter().getItem(1)).matches("La Palma \\(2[0-9]{2} m\\)"));
	}

	@Test
	public void elGPSApagadoYEncendidoSeAvisa() throws Exception {
		Activity inicio = Escenario.iniciar();
		Escenario.gps(25.8620, -97.5040, 6f);
		LocationManager lm = (LocationManager) inicio.getSystemService(Context.LOCATION_SERVICE);

		// After each provider switch, Escenario.idle is called before the checks. Turning GPS off
		// toasts and labels the enable-GPS message, blanks the latitude and leaves the list with
		// no adapter.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Escenario.idle();
		assertEquals(inicio.getString(R.string.msg_habilitar_GPS), ShadowToast.getTextOfLatestToast());
		assertEquals(inicio.getString(R.string.msg_habilitar_GPS), texto(inicio, R.id.lblInfoTop));
		assertEquals("", texto(inicio, R.id.txtLat));
		assertEquals(null, ((ListView) inicio.findViewById(R.id.listPoints)).getAdapter());

		// Turning GPS back on shows the GPS-activated message on the top label.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Escenario.idle();
		assertEquals(inicio.getString(R.string.msg_GPS_activado), texto(inicio, R.id.lblInfoTop));
	}

	@Test
	public void elMenuMuestraAcercaDeYSalirCierraLaApp() throws Exception {
		Activity inicio = Escenario.iniciar();

		shadowOf(inicio).clickMenuItem(R.id.optAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about dialog's title is the app name; startsWith lets the message carry more text
		// after the app description.
		assertEquals(inicio.getString(R.string.app_name), shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().startsWith(inicio.getString(R.string.app_descrip)));

		// Salir both finishes the activity and kills the process, which ShadowProcess records for
		// the current pid.
		shadowOf(inicio).clickMenuItem(R.id.optSalir);
		assertTrue(inicio.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
