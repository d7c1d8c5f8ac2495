/*
 * Stand-in for the office server (PHP) of SIMSORGO, which can't be had here. It serves the four
 * paths that the app posts to, under android.php/simsorgo/, on a loopback port:
 *   guardaRegistro   keeps each record it receives (one file per imei + id_bd_cel)
 *   uploadFile       keeps the uploaded file under its given name
 *   updateTable      serves a catalog (fenologias) from <catalogos>/<tabla>.csv
 *   updateTableUbic  serves the fields table (campos) the same way
 * Run: java stubs/ServidorOficina.java <port> <data folder> [catalogos, default stubs]
 * It prints "Escuchando en 127.0.0.1:<port>" once it listens (port 0 takes a free one).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServidorOficina {

	static Path datos;
	static Path catalogos;

	public static void main(String[] args) throws IOException {
		datos = Files.createDirectories(Paths.get(args[1]));
		catalogos = Paths.get(args.length > 2 ? args[2] : "stubs");
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		String base = "/android.php/simsorgo/";
		servidor.createContext(base + "guardaRegistro", ex -> responder(ex, guardaRegistro(formulario(ex))));
		servidor.createContext(base + "uploadFile", ex -> responder(ex, uploadFile(ex)));
		servidor.createContext(base + "updateTable", ex -> responder(ex, tabla(formulario(ex).get("tabla"))));
		servidor.createContext(base + "updateTableUbic", ex -> responder(ex, tabla(formulario(ex).get("tabla"))));
		servidor.start();
		System.out.println("Escuchando en 127.0.0.1:" + servidor.getAddress().getPort());
		System.out.flush();
	}

	/**
	 * Campos de un formulario x-www-form-urlencoded; un nombre repetido vale con su último valor y,
	 * como en PHP (max_input_vars, 1000 por omisión), las variables después de la 1000 se pierden.
	 */
	static Map<String, String> formulario(HttpExchange ex) throws IOException {
		Map<String, String> campos = new LinkedHashMap<>();
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] pares = cuerpo.split("&");
		for (String par : Arrays.copyOf(pares, Math.min(pares.length, 1000))) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		return campos;
	}

	static String guardaRegistro(Map<String, String> campos) throws IOException {
		String imei = campos.get("imei"), id = campos.get("id_bd_cel");
		if (imei == null || imei.isEmpty() || id == null || id.isEmpty()) {
			return "{\"success\":0,\"msg\":\"Faltan imei o id_bd_cel\"}";
		}
		Properties registro = new Properties();
		registro.putAll(campos);
		try (Writer out = Files.newBufferedWriter(datos.resolve("registro_" + nombreSeguro(imei) + "_" + nombreSeguro(id) + ".properties"))) {
			registro.store(out, null);
		}
		return "{\"success\":1,\"msg\":\"Insertado\"}";
	}

	/** multipart/form-data: guarda la parte uploaded_file con su nombre de archivo. */
	static String uploadFile(HttpExchange ex) throws IOException {
		String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = tipo.indexOf("boundary=");
		byte[] cuerpo = ex.getRequestBody().readAllBytes();
		if (b < 0) {
			return "{\"success\":0}";
		}
		String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
		String separador = "--" + tipo.substring(b + 9).replace("\"", "");
		for (int inicio = texto.indexOf(separador); inicio >= 0; ) {
			int finCabecera = texto.indexOf("\r\n\r\n", inicio);
			int siguiente = texto.indexOf("\r\n" + separador, finCabecera);
			if (finCabecera < 0 || siguiente < 0) {
				break;
			}
			String cabecera = texto.substring(inicio, finCabecera);
			String nombre = atributo(cabecera, "filename");
			if ("uploaded_file".equals(atributo(cabecera, "name")) && nombre != null && !nombre.isEmpty()) {
				Path archivos = Files.createDirectories(datos.resolve("archivos"));
				Files.write(archivos.resolve(nombreSeguro(nombre)), texto.substring(finCabecera + 4, siguiente).getBytes(StandardCharsets.ISO_8859_1));
				return "{\"success\":1}";
			}
			inicio = siguiente + 2;
		}
		return "{\"success\":0}";
	}

	static String atributo(String cabecera, String nombre) {
		int i = cabecera.indexOf("; " + nombre + "=\"");
		if (i < 0) {
			return null;
		}
		int desde = i + nombre.length() + 4;
		return cabecera.substring(desde, cabecera.indexOf('"', desde));
	}

	/** Las filas de <catalogos>/<tabla>.csv (primera línea: nombres de columna) como data. */
	static String tabla(String nombre) throws IOException {
		Path archivo = nombre == null ? null : catalogos.resolve(nombreSeguro(nombre) + ".csv");
		if (archivo == null || !Files.isRegularFile(archivo)) {
			return "{\"success\":0,\"msg\":\"Tabla desconocida\"}";
		}
		List<String> lineas = Files.readAllLines(archivo, StandardCharsets.UTF_8);
		String[] columnas = lineas.get(0).split(",");
		StringBuilder json = new StringBuilder("{\"success\":1,\"data\":[");
		for (int i = 1; i < lineas.size(); i++) {
			String[] valores = lineas.get(i).split(",", -1);
			json.append(i > 1 ? ",{" : "{");
			for (int c = 0; c < columnas.length; c++) {
				String valor = valores[c];
				json.append(c > 0 ? "," : "").append('"').append(columnas[c]).append("\":")
						.append(valor.matches("-?\\d+(\\.\\d+)?") ? valor : "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	static String nombreSeguro(String nombre) {
		return nombre.replaceAll("[^A-Za-z0-9_.-]", "_").replaceAll("^\\.+", "_");
	}

	static void responder(HttpExchange ex, String json) throws IOException {
		byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(cuerpo);
		}
	}
}
