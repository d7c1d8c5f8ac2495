package ixvilor.movil.simgolp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Funciones comunes de las actividades: mensajes, validaciones, red, el registro actual
 * (Constants.SYS_*), los vectores de puntos y las tablas que se muestran.
 */
public class FuncionesGenerales {

	/** Separador de los valores de un vector guardado en una columna pt_* */
	static final String SEPARADOR = ",";

	Context context;

	public FuncionesGenerales(Context context) {
		this.context = context;
	}

	private DBHelper abrirDB() {
		return new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	/* MENSAJES Y VALIDACIONES */

	public void alert(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/** Sin etiquetas, el mensaje va a lblInfoTop de la actividad que llama. */
	public void setMsg(String msg, TextView... etiquetas) {
		if (etiquetas.length == 0) {
			etiquetas = new TextView[] { (TextView) ((Activity) context).findViewById(R.id.lblInfoTop) };
		}
		for (TextView etiqueta : etiquetas) {
			if (etiqueta != null) {
				etiqueta.setText(msg);
			}
		}
	}

	public boolean isNotEmpty(String valor, String msg) {
		if (valor == null || valor.trim().length() == 0) {
			alert(msg);
			return false;
		}
		return true;
	}

	public boolean isNumeric(String s) {
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}

	/** Verdadero solo con dos fechas yyyy-MM-dd y inicio no posterior a fin. */
	public boolean validaFecha(String inicio, String fin) {
		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		formato.setLenient(false);
		String patron = "\\d{4}-\\d{2}-\\d{2}";
		try {
			if (inicio.matches(patron) && fin.matches(patron) && !formato.parse(inicio).after(formato.parse(fin))) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		alert(context.getString(R.string.msg_error_fechas));
		return false;
	}

	public boolean puedeInsertar() {
		if (Constants.registrosObligados && Constants.vInd.size() >= Constants.numeroDeRegistros) {
			alert(context.getString(R.string.msg_error_puntos));
			return false;
		}
		return true;
	}

	public boolean puedeTerminar() {
		if (Constants.vInd.size() == 0) {
			alert(context.getString(R.string.msg_error_zero_muestreos));
			return false;
		}
		if (Constants.registrosObligados && Constants.vInd.size() < Constants.numeroDeRegistros) {
			alert(context.getString(R.string.msg_error_not_enough));
			return false;
		}
		return true;
	}

	public void showAbout(Context cntxt) {
		new AlertDialog.Builder(cntxt)
				.setTitle(R.string.app_name)
				.setMessage(cntxt.getString(R.string.app_descrip) + "\n\n" + cntxt.getString(R.string.app_credits))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/* DISPOSITIVO Y RED */

	/** null cuando no se puede obtener; las actividades se cierran entonces. */
	public String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	private HttpURLConnection abrirPost(String url, String tipo) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", tipo);
		return con;
	}

	/** Copia todo lo que queda de in a out y cierra in. */
	private static void copiar(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	private JSONObject leerRespuesta(HttpURLConnection con) throws Exception {
		ByteArrayOutputStream texto = new ByteArrayOutputStream();
		copiar(con.getInputStream(), texto);
		con.disconnect();
		return new JSONObject(texto.toString("UTF-8"));
	}

	/** POST de formulario; null cuando no hay respuesta JSON del servidor. */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder cuerpo = new StringBuilder();
			for (NameValuePair par : params) {
				if (cuerpo.length() > 0) {
					cuerpo.append('&');
				}
				String valor = par.getValue() == null ? "" : par.getValue();
				cuerpo.append(URLEncoder.encode(par.getName(), "UTF-8")).append('=').append(URLEncoder.encode(valor, "UTF-8"));
			}
			HttpURLConnection con = abrirPost(url, "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(cuerpo.toString().getBytes("UTF-8"));
			out.close();
			return leerRespuesta(con);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Sube el archivo (multipart, parte uploaded_file) con el nombre del dispositivo. */
	public boolean subirArchivo(String ruta, String deviceId) {
		String limite = "SIMSORGO" + System.currentTimeMillis();
		try {
			HttpURLConnection con = abrirPost(Constants.SYS_URL_UF, "multipart/form-data; boundary=" + limite);
			OutputStream out = con.getOutputStream();
			out.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + deviceId
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			copiar(new FileInputStream(ruta), out);
			out.write(("\r\n--" + limite + "--\r\n").getBytes("UTF-8"));
			out.close();
			return leerRespuesta(con).optInt("success") == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void updateTable(String tabla) {
		updateTable(tabla, false);
	}

	/** Reemplaza las filas de la tabla local por las del servidor (ubicaciones: el catálogo de campos). */
	public void updateTable(String tabla, boolean ubicaciones) {
		if (!isOnline()) {
			alert(context.getString(R.string.msg_error_no_connection));
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tabla", tabla));
		JSONObject json = getJSONFromUrl(ubicaciones ? Constants.SYS_URL_UPDTABLEUBIC : Constants.SYS_URL_UPDTABLE, params);
		if (json == null || json.optInt("success") != 1) {
			alert(context.getString(R.string.msg_error_update_table));
			return;
		}

		SQLiteDatabase db = abrirDB().getWritableDatabase();
		db.beginTransaction();
		try {
			JSONArray datos = json.getJSONArray("data");
			db.delete(tabla, null, null);
			for (int i = 0; i < datos.length(); i++) {
				JSONObject fila = datos.getJSONObject(i);
				ContentValues valores = new ContentValues();
				for (Iterator<String> campos = fila.keys(); campos.hasNext(); ) {
					String campo = campos.next();
					valores.put(campo, fila.getString(campo));
				}
				db.insertOrThrow(tabla, null, valores);
			}
			db.setTransactionSuccessful();
			alert(context.getString(R.string.msg_tabla_actualizada));
		} catch (Exception e) {
			e.printStackTrace();
			alert(context.getString(R.string.msg_error_update_table));
		} finally {
			db.endTransaction();
		}
	}

	/* REGISTRO ACTUAL */

	/** Un lugar de Constants.SYS_* por columna de registros, en el orden de la tabla. */
	public void setDefaults() {
		Cursor columnas = abrirDB().getColumns();
		for (int i = 0; columnas.moveToNext(); i++) {
			Constants.SYS_FIELDS[i] = columnas.getString(columnas.getColumnIndex("name"));
			Constants.SYS_TYPES[i] = columnas.getString(columnas.getColumnIndex("type"));
			Constants.SYS_VALUES[i] = "";
		}
		columnas.close();
	}

	/** Vuelve al valor inicial de Constants.numeroDeLineas, que registro.setHTMLVal reduce. */
	public void setNumeroDeLineas() {
		Constants.numeroDeLineas = 5;
	}

	public int getHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** id del registro del día para el campo con ese status, o -1. */
	public int checkIfExists(DBHelper dbH, String fecha, String campoId, String status) {
		Cursor c = dbH.getIDFechaCampo(fecha, campoId, status);
		int id = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return id;
	}

	/* VECTORES DE PUNTOS */

	/** El número del punto nuevo: uno más que el mayor del vector. */
	public int getMaxValueOfVector(Vector<String> v) {
		int max = 0;
		for (String valor : v) {
			max = Math.max(max, Integer.parseInt(valor));
		}
		return max + 1;
	}

	public String getStringFromVector(Vector<String> v) {
		return TextUtils.join(SEPARADOR, v);
	}

	public void getVectorFromString(Vector<String> v, String s) {
		v.clear();
		if (s != null && s.length() > 0) {
			v.addAll(Arrays.asList(s.split(SEPARADOR, -1)));
		}
	}

	public int getPositivosFromVector(Vector<String> v) {
		int positivos = 0;
		for (String valor : v) {
			if ("1".equals(valor)) {
				positivos++;
			}
		}
		return positivos;
	}

	/** Plantas muestreadas: cinco por punto. */
	public int getSumPlantas(Vector<String> vPlanta1) {
		return vPlanta1.size() * 5;
	}

	/** Dirección de Location.bearingTo (-180..180) en ocho rumbos. */
	public String getOrien(float angulo) {
		String[] rumbos = { "N", "NE", "E", "SE", "S", "SO", "O", "NO" };
		return rumbos[Math.round((angulo + 360) % 360 / 45) % 8];
	}

	/* LISTAS Y TABLAS */

	public void fillComboFromTable(DBHelper dbH, String tabla, Spinner spinner) {
		List<String> nombres = new ArrayList<String>();
		nombres.add("");
		Cursor c = dbH.selectFromTabla(tabla);
		while (c.moveToNext()) {
			nombres.add(c.getString(1));
		}
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, nombres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * El cursor (id, name, x, y) de DBHelper.getNearlyPoints ya está en su primera fila. La lista
	 * muestra cada campo con su distancia; las filas vuelven en el mismo orden.
	 */
	public String[][] fillList(Cursor c, ListView lv, float lon, float lat) {
		String[][] filas = new String[c.getCount()][4];
		List<String> textos = new ArrayList<String>();
		float[] distancia = new float[1];
		int i = 0;
		do {
			for (int j = 0; j < 4; j++) {
				filas[i][j] = c.getString(j);
			}
			Location.distanceBetween(lat, lon, c.getDouble(3), c.getDouble(2), distancia);
			textos.add(c.getString(1) + " (" + Math.round(distancia[0]) + " m)");
			i++;
		} while (c.moveToNext());
		c.close();
		lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, textos));
		return filas;
	}

	public String getHTMLTableFromCursor(Cursor c, String style) {
		return getHTMLTableFromCursor(c, style, null);
	}

	/** Una página con una tabla; la celda de columnaStatus lleva la clase c_ + su valor. */
	public String getHTMLTableFromCursor(Cursor c, String style, String columnaStatus) {
		StringBuilder html = new StringBuilder("<!DOCTYPE HTML><html><head><meta charset='utf-8'/>" + style + "</head><body><table width='100%'><tr>");
		for (String columna : c.getColumnNames()) {
			html.append("<th>").append(columna).append("</th>");
		}
		html.append("</tr>");
		int status = columnaStatus == null ? -1 : c.getColumnIndex(columnaStatus);
		for (int fila = 0; c.moveToNext(); fila++) {
			html.append(fila % 2 == 0 ? "<tr class='par'>" : "<tr class='non'>");
			for (int i = 0; i < c.getColumnCount(); i++) {
				String valor = c.isNull(i) ? "" : c.getString(i);
				html.append(i == status ? "<td class='c_" + valor.replace(' ', '_') + "'>" : "<td>").append(valor).append("</td>");
			}
			html.append("</tr>");
		}
		c.close();
		return html.append("</table></body></html>").toString();
	}
}
