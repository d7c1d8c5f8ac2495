/*
 * Manages the app's local SQLite database through SQLiteOpenHelper. Creation builds the registros
 * table from Constants.CreateQry, one id/name table per DB_CATALOGOS entry seeded by fillTable,
 * and the ubicaciones table when Constants.cat_ubicaciones is set; an upgrade drops and rebuilds
 * them. Most other methods open the writable database per call and then write rows and return a
 * flag or row id, return an open Cursor the caller must close, or read one value as a String.
 * Failures are caught, printed, and turned into null, false, -1 or "-1".
 */
package ixvilor.movil.simgolp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Scratch text for the statement being built, shared by onCreate, onUpgrade, fillTable and
	 * regresarTodos; as an instance field it is overwritten by each of them.
	 */
	String qry = "";
	/**
	 * Static, so every DBHelper instance shares it, and each constructor rewrites index 0. Its
	 * length comes from Constants.numeroDeCatalogos and only index 0 is filled, so adding a
	 * catalog needs both a larger constant and another assignment here.
	 */
	static String[] DB_CATALOGOS = new String[Constants.numeroDeCatalogos];
	Context context = null;
	int catalogIndex = 0;
	/**
	 * Column name that both getIDFechaCampo overloads compare with their campoID argument.
	 */
	String fldId = "campo_id";

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
					int version) {
		super(context, name, factory, version);
		this.context = context;

		catalogIndex = 0;
		DB_CATALOGOS[catalogIndex] = "fenologias";
		catalogIndex++;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables are created before the seeding loop at the end because fillTable inserts into
		// them.
		qry = Constants.CreateQry;
		db.execSQL(qry);//Create table

		catalogIndex = 0;
		while (catalogIndex < DB_CATALOGOS.length) {
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[catalogIndex]
					+ "  (";
			qry += "id integer primary key,";
			qry += "name text)";

			db.execSQL(qry);//Create Table
			catalogIndex++;
		}

		if (Constants.cat_ubicaciones) {
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name;
			qry += " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, area_id INT, area_name TEXT, superficie REAL)";

			qry += ";";

			db.execSQL(qry);//Create Ubicaciones
		}

		// Llena las tablas con Datos iniciales CATALOGOS
		for (String cat : DB_CATALOGOS) {
			// fillTable writes rows only for a name equal to FENOLOGIAS ignoring case. For any
			// other name the statement stops at VALUES, execSQL throws, and fillTable returns
			// false.
			fillTable(db, cat);
		}

	}

	/**
	 * Ignores oldVersion and newVersion. Every upgrade drops registros and each catalog table (and
	 * ubicaciones when cat_ubicaciones is set), then recreates them empty and reseeds the
	 * catalogs, so all stored rows are lost.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		//DROP TABLE Registros
		qry = "drop table if exists " + Constants.table1 + ";";
		db.execSQL(qry);

		//DROP Catalogos
		catalogIndex = 0;
		while (catalogIndex < DB_CATALOGOS.length) {
			qry = "DROP TABLE IF EXISTS " + DB_CATALOGOS[catalogIndex] + ";";
			db.execSQL(qry);
			catalogIndex++;
		}

		//CREATE TABLE REGISTROS
		qry = Constants.CreateQry;
		db.execSQL(qry);//Create table

		catalogIndex = 0;
		while (catalogIndex < DB_CATALOGOS.length) {
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[catalogIndex]
					+ "  (";
			qry += "id integer primary key,";
			qry += "name text)";

			db.execSQL(qry);//Create Table
			catalogIndex++;
		}

		// DROP CATALOGO UBICACIONES
		if (Constants.cat_ubicaciones) {
			qry = "DROP TABLE IF EXISTS " + Constants.cat_ubicaciones_name + ";";
			db.execSQL(qry);

			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name;
			qry += " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, area_id INT, area_name TEXT, superficie REAL)";

			qry += ";";

			db.execSQL(qry);
		}

		for (String cat : DB_CATALOGOS) {
			fillTable(db, cat);
		}

	}

	/**
	 * Each pair becomes one column and its value, all passed as text, and SQLite's column affinity
	 * converts them for the real and int columns. A name that is not a registros column makes
	 * insert fail. Returns the new row id, or -1 when insert fails or anything throws.
	 */
	public long insertar(List<NameValuePair> lista) {
		long id = -1;

		try{

			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues imagen = new ContentValues();

			for (int i = 0; i < lista.size(); i++) {
				imagen.put(lista.get(i).getName().toString(), lista.get(i)
						.getValue().toString());
			}

			id = db.insert(Constants.table1, null, imagen);

			db.close();

		}catch(Exception e){

			e.printStackTrace();
			id = -1;
		}

		return id;
	}

	/**
	 * Returns true only when exactly one row matched, and an id with no row gives false. The int
	 * id is concatenated into the where clause, so it needs no binding.
	 */
	public boolean modificar(int id, List<NameValuePair> lista) {
		boolean result = false;
		int i = -1;
		try{

			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues imagen = new ContentValues();

			for (int x = 0; x < lista.size(); x++) {
				imagen.put(lista.get(x).getName().toString(), lista.get(x)
						.getValue().toString());
			}

			i = db.update(Constants.table1, imagen, " id=" + id, null);//returns affected rows

			db.close();

			if (i == 1) {

				result = true;
			}
		}catch(Exception e){

			e.printStackTrace();
		}

		return result;
	}

	/**
	 * With no WHERE clause this sets status 2 on every row of registros. It returns true whenever
	 * execSQL does not throw, even on an empty table.
	 */
	public boolean regresarTodos() {
		boolean result = false;

		try{
			SQLiteDatabase db = this.getWritableDatabase();

			qry = "UPDATE " + Constants.table1 + " SET status = 2 ";

			db.execSQL(qry);

			result = true;

		}catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}
	
	/* CATALOGOS INICIACION */

	public boolean fillTable(SQLiteDatabase db, String tableName) {
		boolean result = false;
		try{ 
			qry = "INSERT INTO " + tableName + " (id, name) VALUES ";

			if (tableName.toUpperCase().compareTo("FENOLOGIAS") == 0) {
				qry = "INSERT INTO " + tableName + " (id, name) VALUES ";

				// In onCreate and onUpgrade fillTable runs right after the table is created, so
				// these fixed ids do not clash with existing rows.
				qry += "(1, 'F1'),(2, 'F2'),(3, 'F3');";//INGRESA todos valores iniciales separados por comas

			}
			db.execSQL(qry);

			result = true;

		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return result;
	}



	public boolean eliminar(int id) {
		boolean respuesta_elemento_borrado = false;
		int i = -1;

		try{
			SQLiteDatabase db = this.getWritableDatabase();

			i = db.delete(Constants.table1, " id=" + id, null);

			db.close();

			if (i == 1) {

				respuesta_elemento_borrado = true;
			}

		}catch(Exception e){

			e.printStackTrace();
		}

		return respuesta_elemento_borrado;
	}

	/**
	 * Returns id and name ordered by the second column, name, with the same query as
	 * selectFromTable. The Cursor stays open for the caller and is null if the query throws.
	 */
	public Cursor selectFromTabla(String tableName) {
		Cursor unicoID = null;
		String query;

		try{

			SQLiteDatabase db = this.getWritableDatabase();

			query = "SELECT id, name from " + tableName + " order by 2";

			unicoID = db.rawQuery(query, null);

		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}


	public Cursor selectRecordFromUbicaciones(String id) {
		Cursor unicoID = null;
		String query;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT * FROM " + Constants.cat_ubicaciones_name
					+ " WHERE id = ?";

			unicoID = db.rawQuery(query, new String[] { id });
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	public Cursor selectRecordFromClave(String clave) {
		Cursor unicoID = null;
		String query;
		try{
			SQLiteDatabase db = this.getWritableDatabase();

			query = "SELECT * FROM " + Constants.table1 + " WHERE clave = ?";

			unicoID = db.rawQuery(query, new String[] { String.valueOf(clave) });
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	public Cursor selectRecordFromID(String id) {
		Cursor unicoID = null;
		String query;

		try{

			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT * FROM " + Constants.table1 + " WHERE id = ?";

			unicoID = db.rawQuery(query, new String[] { id });
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * Only the id is bound; tableName is concatenated into the SQL, so it must be a literal table
	 * name.
	 */
	public Cursor selectRecordFromID(String tableName, String id) {
		Cursor unicoID = null;
		String query;

		try{

			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT * FROM " + tableName + " WHERE id = ?";

			unicoID = db.rawQuery(query, new String[] { id });
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * With status 2 this returns every row that regresarTodos marked.
	 */
	public Cursor selectClavesPorStatus(int status) {
		Cursor unicoID = null;
		String query;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT * FROM " + Constants.table1 + " WHERE status = " + status;
			unicoID = db.rawQuery(query, null);
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	public Cursor getIDFechaCampo(String fecha,String campoID) {
		Cursor unicoID = null;
		String query;

		try{
			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT id from " + Constants.table1 + " WHERE fecha = ? AND " + fldId + " = ?";
			unicoID = db.rawQuery(query, new String[] { String.valueOf(fecha), campoID });
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * ORDER BY 1 DESC LIMIT 1 keeps the match with the highest id, which with the autoincrement
	 * key is the most recently inserted one. status is bound as text, and SQLite applies the int
	 * column's numeric affinity before comparing.
	 */
	public Cursor getIDFechaCampo(String fecha,String campoID, String status) {
		Cursor unicoID = null;
		String query;

		try {

			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT id from " + Constants.table1
					+ " WHERE fecha = ? AND " + fldId + " = ?"
					+ " AND status = ? ORDER BY 1 DESC LIMIT 1 ";

			unicoID = db.rawQuery(query, new String[] { String.valueOf(fecha), campoID, status });

		} catch (SQLiteException e) {

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * Returns the id of the first row whose name equals valor, an empty string when none matches,
	 * and "-1" when the query throws. With LIMIT 1 the loop reads at most one row.
	 */
	public String getIDPorValor(String tableName, String valor) {
		String query;
		Cursor unicoID;
		String id = "";
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			query = "SELECT id from " + tableName + " WHERE name = ? LIMIT 1 ";
			unicoID = db.rawQuery(query, new String[] { String.valueOf(valor) });
			if (unicoID.moveToFirst()) {

				do {

					id = unicoID.getString(0);

				} while (unicoID.moveToNext());
			}
			unicoID.close();


		}catch(SQLiteException e){

			e.printStackTrace();
			id = "-1";
		}

		return id;
	}

	public String getValorPorID(String tableName, String llave) {
		String query;
		Cursor unicoID;
		String valor = "";
		try{
			SQLiteDatabase db = this.getWritableDatabase();

			query = "SELECT name from " + tableName + " WHERE id = ?"
					+ " LIMIT 1 ";

			unicoID = db.rawQuery(query, new String[] { llave });

			if (unicoID.moveToFirst()) {

				do {

					valor = unicoID.getString(0);

				} while (unicoID.moveToNext());
			}
			unicoID.close();

		}catch(SQLiteException e){

			e.printStackTrace();
			valor = "-1";
		}

		return valor;
	}

	public boolean execute(String query) {
		boolean det;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(query);
			det = true;//execution was ok
		}catch(SQLiteException e){
			det = false;//execution was not ok
			e.printStackTrace();
		}

		return det;
	}

	public Cursor selectFromTable(String tableName) {
		Cursor unicoID = null;
		String query;
		try{
			SQLiteDatabase db = this.getWritableDatabase();

			query = "SELECT id, name from " + tableName + " order by 2";
			unicoID = db.rawQuery(query, null);

		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * WHERE 1 = 1 lets the optional AND clause attach without a separate branch. The Cursor holds
	 * one row whose first column is the count.
	 */
	public Cursor getCountFromTable(String tableName, boolean active) {
		Cursor unicoID = null;
		String query;
		try {
			String extra = (active) ? " AND status = 1 " : "";
			SQLiteDatabase db = this.getWritableDatabase();

			query = "SELECT COUNT(1) FROM " + tableName + " WHERE 1 = 1 "
					+ extra;

			unicoID = db.rawQuery(query, null);

		} catch (SQLiteException e) {

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * Finds ubicaciones rows inside a latitude/longitude box around (y, x). With distLat 500 the
	 * half-width is 500 / 111000, about 0.0045 degrees, so y = 19.0 matches y from about 18.9955
	 * to 19.0045. Longitude uses the same divisor, so away from the equator the box spans fewer
	 * than 500 metres east to west.
	 */
	public Cursor getNearlyPoints(Double y, Double x) {
		String query;
		Cursor unicoID = null;
		// metros por grado
		Double equivalente_grado_m = 111000.0;
		Double distLat = Constants.distLat / equivalente_grado_m;
		Double distLon = Constants.distLon / equivalente_grado_m;

		try{
			SQLiteDatabase db = this.getWritableDatabase();

			query = "SELECT id, name, x, y FROM " + Constants.cat_ubicaciones_name
					+ " WHERE x BETWEEN (" + x + " - " + distLon + " ) AND ("
					+ x + " + " + distLon + " )  AND y BETWEEN (" + y + " - "
					+ distLat + " ) AND (" + y + " + " + distLat + " ) ";

			unicoID = db.rawQuery(query, null);

		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}

	/**
	 * wquery is appended after WHERE 1 = 1, so it must be empty or begin with a connector such as
	 * AND. Null or empty fields select every column.
	 */
	public Cursor SelectFromTabla(String table, String fields, String wquery) {
		Cursor unicoID = null;
		String query;
		fields = (fields == null || fields.compareTo("") == 0)?"*":fields;
		query = "SELECT " + fields + " FROM " + table + " WHERE 1 = 1 " + wquery;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			unicoID = db.rawQuery(query, null);

		}catch(SQLiteException e){

			e.printStackTrace();
		}
		return unicoID;
	}
	
	/*** EXTRA FUNS FOR DYNAMIC TABLES  */
	public Cursor getColumns() {
		Cursor unicoID = null;
		String query;

		try{
			SQLiteDatabase db = this.getWritableDatabase();

			query = " PRAGMA table_info('" + Constants.table1 + "')";


			unicoID = db.rawQuery(query, null);
		}catch(SQLiteException e){

			e.printStackTrace();
		}

		return unicoID;
	}
	
	public Cursor getCursorFromQuery( String query ) {
		Cursor unicoID = null;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			unicoID = db.rawQuery(query, null);
		}catch(SQLiteException e){

			e.printStackTrace();
		}
		return unicoID;
	}
	
	
	public Cursor getCursorCatalogo(String catalog_table){
		Cursor unicoID = null;
		String query = "SELECT id, name as Nombre FROM " + catalog_table;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			unicoID = db.rawQuery(query, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return unicoID;
	}
	
	/**
	 * maxmin is spliced in as an SQL function name, so MAX yields SELECT MAX(fecha). An aggregate
	 * without GROUP BY always produces one row, so on an empty table that row holds NULL and
	 * getString returns null. The method also returns null on SQLiteException.
	 */
	public String getDateLimit(String maxmin){
		String query = "";
		String data = "";
		Cursor unicoID = null;
		query = "SELECT " + maxmin + "(fecha) as Fecha FROM " + Constants.table1;

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			unicoID = db.rawQuery(query, null);
			if (unicoID.moveToFirst()) {
				data = unicoID.getString(0);
			} else {
				data = new SimpleDateFormat("yyyy-MM-dd")
						.format(DateFormat.getDateTimeInstance().format(
								Calendar.getInstance().getTime())).toString();
			}
			unicoID.close();
		} catch (SQLiteException e) {

			e.printStackTrace();
			data = null;
		}
		return data;
	}
	


}
