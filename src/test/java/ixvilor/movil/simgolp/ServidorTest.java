/*
 * Robolectric tests of the screens that talk to the office server. They run against
 * stubs/ServidorOficina.java, which is started as a separate JVM process once for the whole class.
 * The host:port comes from the simsorgo.host system property. The server writes files under a temp
 * folder, which enElServidor reads back to check what each upload carried. The tests open screens
 * through Escenario, push GPS fixes and tap buttons or menus, then compare the local registros
 * row, toasts, labels and server files.
 */
package ixvilor.movil.simgolp;

import static ixvilor.movil.simgolp.Escenario.gps;
import static ixvilor.movil.simgolp.Escenario.tocar;
import static ixvilor.movil.simgolp.SeleccionTest.texto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Los trabajos que hablan con el servidor de la oficina: su sustituto de stubs/ en el puerto del build. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {
	/**
	 * Shared by every test in the class: the server process and the temp folder it writes into.
	 */
	static Process servidor;
	static Path datos;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		// The property must hold host:port; only the part after the first colon is passed to the
		// server as its port.
		String host = System.getProperty("simsorgo.host");
		datos = Files.createTempDirectory("oficina");
		// Runs the server source file with this JDK's own java launcher. Stderr is merged into
		// stdout, so a startup error shows as the first line read below.
		servidor = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ServidorOficina.java",
				host.substring(host.indexOf(':') + 1), datos.toString()).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which also serves as the assertion
		// message, so a failed start reports what the server said.
		String linea = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
		assertTrue(linea, linea.startsWith("Escuchando en " + host));
	}

	@AfterClass
	public static void detenerServidor() throws Exception {
		// waitFor after destroy makes sure the process has ended before the class finishes.
		servidor.destroy();
		servidor.waitFor();
	}

	/** Lo que el servidor guardó del registro local id. */
	static Properties enElServidor(String id) throws Exception {
		Properties registro = new Properties();
		// The server names each record's file registro_<imei>_<id>.properties, with id being the
		// local row id, so Escenario.IMEI picks this device's files.
		try (Reader in = Files.newBufferedReader(datos.resolve("registro_" + Escenario.IMEI + "_" + id + ".properties"))) {
			registro.load(in);
		}
		return registro;
	}

	@Test
	public void alPrimerInicioSeDescarganLosCamposYLosMenusActualizanLosCatalogos() throws Exception {
		Activity inicio = Escenario.iniciar();
		assertEquals("4 ubicaciones", texto(inicio, R.id.lblUbicInfo));

		// Deleting every field above id 102 and then choosing the update menu brings the count
		// back to four, so the table is refilled from the server.
		new DBHelper(inicio, Constants.SQLITE_DB_NAME, null, 1).execute("DELETE FROM campos WHERE id > 102");
		shadowOf(inicio).clickMenuItem(R.id.optActualizarUbicaciones);
		assertEquals("4 ubicaciones", texto(inicio, R.id.lblUbicInfo));
		assertEquals(inicio.getString(R.string.msg_tabla_actualizada), ShadowToast.getTextOfLatestToast());

		// The first field's Actualizar menu refreshes the fenologias catalog, after which its
		// spinner holds six entries.
		registro reg = Escenario.abrirDeLaLista(inicio, 0);
		shadowOf(reg).clickMenuItem(R.id.optActualizar);
		Spinner combo = reg.findViewById(R.id.cboFenologias);
		assertEquals(6, combo.getCount());
		assertEquals("Desarrollo vegetativo", combo.getItemAtPosition(1));
	}

	@Test
	public void alTerminarUnMuestreoElServidorLoRecibeYQuedaEnviado() throws Exception {
		Activity inicio = Escenario.iniciar();
		registro reg = Escenario.abrirDeLaLista(inicio, 1);
		// One sampling point, a GPS fix and the global button finish the sampling. The server copy
		// carries campo_id 102 for the second list entry, where the first is 101.
		RegistroTest.guardarPunto(reg, 25.86349, 2, 3, 4);
		gps(25.86348, -97.5041, 5f);
		tocar(reg, R.id.btnGlobal);

		ContentValues fila = Escenario.ultimoRegistro();
		assertEquals("1", fila.getAsString("status"));
		Properties recibido = enElServidor(fila.getAsString("id"));
		assertEquals("3", recibido.getProperty("tot_plantas_inf"));
		assertEquals("0.6", recibido.getProperty("infestacion"));
		assertEquals("102", recibido.getProperty("campo_id"));
		assertEquals(reg.getString(R.string.msg_insertado_linea), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unaExploracionLlegaAlServidor() throws Exception {
		registro reg = Escenario.abrirDeLaLista(Escenario.iniciar(), 2);
		gps(25.86001, -97.5061, 4f);
		// rdbActOne followed by the global button saves an exploration for the third field; each
		// enElServidor call below parses the file anew.
		tocar(reg, R.id.rdbActOne);
		tocar(reg, R.id.btnGlobal);

		ContentValues fila = Escenario.ultimoRegistro();
		assertEquals("1", fila.getAsString("status"));
		assertEquals("0", enElServidor(fila.getAsString("id")).getProperty("result_inspeccion"));
		assertEquals("San José", enElServidor(fila.getAsString("id")).getProperty("referencia"));
	}

	@Test
	public void subirDatosEnviaLosPendientesYSubeElArchivoDeLaBase() throws Exception {
		Activity inicio = Escenario.iniciar();
		ConnectivityManager cm = (ConnectivityManager) inicio.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		// With no active network, the two records made in the loop stay local and pending; the
		// saved NetworkInfo is put back before the upload screen opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int campo = 0; campo < 2; campo++) {
			registro reg = Escenario.abrirDeLaLista(inicio, campo);
			// Each field gets a fix 0.001 degrees further north: 25.8625 for the first, 25.8635
			// for the second.
			gps(25.8625 + campo / 1000.0, -97.5041, 5f);
			tocar(reg, R.id.rdbActOne);
			tocar(reg, R.id.btnGlobal);
		}
		// sin id de dispositivo el servidor no lo acepta (success 0) y queda pendiente
		MostrarTest.registro("2026-12-01", "1", "2", "0");
		// Row 3 is the record added just above; once the network returns, the count sees all three
		// as pending.
		new DBHelper(inicio, Constants.SQLITE_DB_NAME, null, 1).execute("UPDATE registros SET imei = '' WHERE id = 3");
		shadowOf(cm).setActiveNetworkInfo(red);

		SubirDatos subir = SubirDatosTest.abrir(inicio);
		assertEquals("Hay un total de 3 registros sin subir", texto(subir, R.id.lblConteo));
		SubirDatosTest.subir(subir);
		// A progress dialog is shown while the upload runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		assertEquals("2 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		assertEquals("Hay un total de 1 registros sin subir", texto(subir, R.id.lblConteo));
		assertEquals("101", enElServidor("1").getProperty("campo_id"));
		assertEquals("102", enElServidor("2").getProperty("campo_id"));

		// Restoring row 3's imei and uploading again sends only that record, so the toast counts
		// one.
		new DBHelper(inicio, Constants.SQLITE_DB_NAME, null, 1).execute("UPDATE registros SET imei = '" + Escenario.IMEI + "' WHERE id = 3");
		SubirDatosTest.subir(subir);
		assertEquals("1 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());

		// cada registro va solo con sus datos: 40 juntos pasarían de las 1000 variables que toma el servidor
		for (int i = 4; i <= 40; i++) {
			MostrarTest.registro("2026-12-02", "1", "2", "0");
		}
		// Rows 4 to 40 make 37 records; the file for id 40 shows that the last one reached the
		// server.
		new DBHelper(inicio, Constants.SQLITE_DB_NAME, null, 1).execute("UPDATE registros SET imei = '" + Escenario.IMEI + "' WHERE id > 3");
		SubirDatosTest.subir(subir);
		assertEquals("37 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		assertEquals("40", enElServidor("40").getProperty("id"));

		// The file upload sends the app's SQLite file, which the server stores under archivos with
		// the imei as file name, so both byte arrays must match.
		shadowOf(subir).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(subir.getString(R.string.msg_ok_file_upload), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(subir.getDatabasePath(Constants.SQLITE_DB_NAME).toPath()),
				Files.readAllBytes(datos.resolve("archivos").resolve(Escenario.IMEI)));
	}
}
