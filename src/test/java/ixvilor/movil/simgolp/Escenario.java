package ixvilor.movil.simgolp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Lo que hace el usuario: abrir la app por su lanzador, dar posiciones de GPS, volver de otra pantalla. */
final class Escenario {
	static final String IMEI = "356938035643809";
	static boolean sinIMEI = false;
	/** La última actividad abierta, para cerrarla (destroy). */
	static ActivityController<? extends Activity> ultima;

	private Escenario() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Abre la actividad MAIN/LAUNCHER del manifiesto, con el id del dispositivo puesto. */
	static Activity iniciar() throws Exception {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(sinIMEI ? null : IMEI);
		Intent lanzador = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
		ultima = Robolectric.buildActivity(clase, lanzador).setup();
		Activity actividad = ultima.get();
		idle();
		return actividad;
	}

	/** Los campos de stubs/campos.csv en la tabla local, como los deja una descarga. */
	static void campos() throws Exception {
		DBHelper db = new DBHelper(app(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		java.util.List<String> lineas = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/campos.csv"));
		for (String linea : lineas.subList(1, lineas.size())) {
			android.content.ContentValues fila = new android.content.ContentValues();
			String[] columnas = lineas.get(0).split(","), valores = linea.split(",");
			for (int i = 0; i < columnas.length; i++) {
				fila.put(columnas[i], valores[i]);
			}
			db.getWritableDatabase().insert(Constants.cat_ubicaciones_name, null, fila);
		}
	}

	/** La última fila de registros. */
	static android.content.ContentValues ultimoRegistro() {
		DBHelper db = new DBHelper(app(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		android.database.Cursor c = db.getCursorFromQuery("SELECT * FROM registros ORDER BY id DESC LIMIT 1");
		android.content.ContentValues fila = new android.content.ContentValues();
		if (c.moveToFirst()) {
			android.database.DatabaseUtils.cursorRowToContentValues(c, fila);
		}
		c.close();
		return fila;
	}

	/** Abre registro desde la lista de campos cercanos de seleccion, tras una posición. */
	static registro abrirDeLaLista(Activity inicio, int posicion) {
		gps(25.8620, -97.5040, 6f);
		((android.widget.ListView) inicio.findViewById(R.id.listPoints)).performItemClick(null, posicion, 0);
		return siguiente(inicio, registro.class);
	}

	static void tocar(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** La siguiente pantalla que abrió la actividad, ya iniciada. */
	static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
		Intent intent = shadowOf(desde).getNextStartedActivity();
		ActivityController<T> controlador = Robolectric.buildActivity(clase, intent).setup();
		ultima = controlador;
		T actividad = controlador.get();
		idle();
		return actividad;
	}

	static void gps(double lat, double lon, float precision) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	/** Vuelve sin resultado de la pantalla que la actividad abrió con startActivityForResult. */
	static void volver(Activity a) {
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
	}

	/** Cuántas escuchas del GPS tiene registradas la app. */
	static int escuchasGPS() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
