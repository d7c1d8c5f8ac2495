/*
 * Shows stored records as HTML tables in a WebView. Choosing a spinner entry runs a SQL query
 * through DBHelper. FuncionesGenerales turns the resulting cursor into a styled table, and
 * setHTMLVal loads that table. The two record entries (sampling and exploration) also show a date
 * box, prefilled with the database's date limits. The field tipo remembers which of the two is
 * showing, so fnGenerar can rerun the matching query with a BETWEEN filter. setDefaults must run
 * before any spinner callback, because it creates the func and dbH objects that every later step
 * uses.
 */
package ixvilor.movil.simgolp;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class mostrar extends Activity {
	
	//Elementos:
	Spinner cbo;
	WebView wv;

	FuncionesGenerales func;
	DBHelper dbH;
	
	Context cntxt;
	/**
	 * 1 means exploration records and 2 means sampling records, matching t.tipo_actividad in the
	 * two record queries; getTableInfo sets it and fnGenerar reads it.
	 */
	Integer tipo;

	/**
	 * CSS placed in front of every table; the td.c_ classes carry the four Status labels the
	 * record queries produce, with the space in 'Por enviar' written as an underscore, and par/non
	 * are alternating row classes.
	 */
	String style = "<style type = 'text/css'>*{" +
				"color:white;" +
				"text-align:center;" +
			"}" +
			"table, th, td{border:1px solid white; border-collapse: collapse;}" +
			"table th{font: bold 15px tahoma; background-color: #EAEAEA; color: black;}" +
			"tr.par{background-color: #666666;}" +
			"tr.non{background-color: transparent;}" +
			
			"td.c_Enviado{" +
				"background-color:green;" +
				"font-weight:bold;" +
			"}" +
			"td.c_Eliminado{" +
				"background-color:red;" +
				"font-weight:bold;" +
			"}" +
			"td.c_Pendiente{" +
				"background-color:#14A9FF;" +
				"font-weight:bold;" +
			"}" +
			"td.c_Por_enviar{" +
				"background-color:#DAE444;" +
				"color:#E48144;" +
				"font-weight:bold;" +
			"}" +
		"</style>";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Permitting every thread operation lets the database queries below run on the UI
			// thread without StrictMode objecting.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
	    	
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrar);
			
			setDefaults();
			
			// Ends the screen when FuncionesGenerales reports no IMEI.
			if(func.getIMEI() == null){ finish(); }
			
			if(Constants.isDebuggable){//Aviso de "modo depuración"
				func.alert("Modo depuracion");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Creates the helpers, fills the spinner from R.array.mostrar_array and attaches its listener;
	 * the array's order matters because getTableInfo switches on the position of the chosen label.
	 */
	private void setDefaults(){
		
		//Inicializaciones y valores por defecto de las variables:
		cntxt = this;
		
		func = new FuncionesGenerales(cntxt);
		
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION); //Database
		
		cbo = (Spinner)findViewById(R.id.cboTablas); //Combo box:
		
		wv = (WebView) findViewById(R.id.wbv);

		// Starts on sampling, which matches spinner position 0; the spinner normally reports its
		// initial selection once laid out, so that table usually replaces the blank page loaded at
		// the end.
		tipo = 2;
		//-------------------------------------------------------------------------------
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.mostrar_array, android.R.layout.simple_spinner_item); //Llenado del combo box (spinner)
        
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		cbo.setAdapter(adapter);//-----------------------------------------------------
        
		cbo.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() { //Accion a realizar después de seleccionar una opción en el spinner.
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                	// The item's text, not its position, is passed on, and getTableInfo looks that
                	// text up again in the same string array.
                	setHTMLVal(wv, getTableInfo(cbo.getSelectedItem().toString()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
		//---------------------------------------------------------------
		
		setHTMLVal(wv,"<html></html>");//Limpiar mostrar
	}
	
	/**
	 * Reconfigures the WebView on every call, then loads a placeholder followed at once by the
	 * real HTML; the second load replaces the first. WebAppInterface is exposed to page scripts
	 * under the name "Android".
	 */
	public void setHTMLVal(WebView wv, String val) { 
		try {
			//Seteo del webView:
			wv.setWebViewClient(new WebViewClient());
			
			wv.setWebChromeClient(new WebChromeClient());
			
			wv.addJavascriptInterface(new WebAppInterface(), "Android");
		    wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    wv.getSettings().setJavaScriptEnabled(true);
	        wv.getSettings().setLoadWithOverviewMode(true);
	        wv.getSettings().setUseWideViewPort(true);
		    wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		    // A transparent background lets the white text set in style show over the layout
		    // behind the WebView.
		    wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		    wv.setVerticalScrollBarEnabled(true);
		    wv.getSettings().setSupportZoom(true);
		    wv.getSettings().setBuiltInZoomControls(true);
		    wv.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html", "utf-8", null);
		    wv.loadDataWithBaseURL(null, val, "text/html", "utf-8", null);//Carga el HTML en el webView
		    wv.refreshDrawableState();//Refresca el webView
		 
		} catch (Exception e) {
			e.printStackTrace();
			// The WebView keeps whatever it last showed; the user only gets a generic alert.
			func.alert("Hubo un error al mostrar los datos");
		}
	}
	
	/**
	 * Shows or hides the date box; when shown, the start and end pickers are filled with the "min"
	 * and "max" limits DBHelper reports, so the default range spans those limits.
	 */
	private void mostrarFiltroFecha(boolean bool){
		View v = findViewById(R.id.divFechas);
		int val = View.GONE;
		if(bool) val = View.VISIBLE;
		
		//Muestra u oculta el div de las fechas
		v.setVisibility(val);
		
		if(bool){
			DateDisplayPicker fs = (DateDisplayPicker) findViewById(R.id.txtInicio);
			fs.setText(dbH.getDateLimit("min"));
			
			DateDisplayPicker fe = (DateDisplayPicker) findViewById(R.id.txtFin);
			fe.setText(dbH.getDateLimit("max"));
		}
	}
	
	/**
	 * Button handler: reads both date texts, and only if validaFecha accepts them reruns the
	 * current query with an inclusive BETWEEN filter. sqlEscapeString quotes each value and
	 * doubles inner quotes, e.g. abc becomes 'abc' and O'X becomes 'O''X'.
	 */
	public void fnGenerar(View v){
		String txtInicio = ((TextView) findViewById(R.id.txtInicio)).getText().toString();
		String txtFin = ((TextView) findViewById(R.id.txtFin)).getText().toString();
		
		if(func.validaFecha(txtInicio, txtFin)){
			Cursor csr; String query;
			
			// tipo 1 selects exploration; any other value falls to sampling.
			if(tipo == 1){
				query = getRegistrosQueryExploracion(" AND fecha BETWEEN " + DatabaseUtils.sqlEscapeString(txtInicio) + " AND " + DatabaseUtils.sqlEscapeString(txtFin));
				
				csr = dbH.getCursorFromQuery(query);
				
				String html = func.getHTMLTableFromCursor(csr, style, "Status"); //[HTML de la tabla]
				
				setHTMLVal(wv, html);
			}else{
				query = getRegistrosQueryMuestreo(" AND fecha BETWEEN " + DatabaseUtils.sqlEscapeString(txtInicio) + " AND " + DatabaseUtils.sqlEscapeString(txtFin));
				
				csr = dbH.getCursorFromQuery(query);
				
				String html = func.getHTMLTableFromCursor(csr, style, "Status"); //[HTML de la tabla]
				setHTMLVal(wv, html);
			}
		}
		
	}
	
	
	/**
	 * Query for tipo_actividad = 2 rows. WHERE 1 = 1 lets extra always be either empty or a clause
	 * that begins with AND. The LEFT JOIN keeps records that have no matching location, so
	 * campo_id 7 with no match shows "(id) 7". Status codes 0 to 3 become labels, and any other
	 * code is shown as it is.
	 */
	private String getRegistrosQueryMuestreo(String extra){
		//Cambiar nombre de campo a descriptivo.
		return "SELECT t.id, t.longitud as Lon, t.latitud as Lat, " +
			"CASE " +
			"   WHEN u.name IS NOT NULL THEN u.name " +
			"   ELSE '(id) ' || t.campo_id END as Ubic, " +
			"t.fechaHora as Fecha, " +
			"t.tot_plantas as 'Plantas', " +
			"t.tot_plantas_inf as 'Positivas', " +
			"t.infestacion as 'Infestaci\u00f3n', " +
				
			"CASE " +
			"   WHEN t.status = 0 THEN 'Eliminado' " +
			"   WHEN t.status = 1 THEN 'Enviado' " +
			"   WHEN t.status = 2 THEN 'Por enviar' " +
			"   WHEN t.status = 3 THEN 'Pendiente' " +
			"   ELSE t.status END as Status " +
			" FROM " +
			" registros t LEFT JOIN " + Constants.cat_ubicaciones_name + " u ON t.campo_id = u.id " +
			"WHERE 1 = 1 AND t.tipo_actividad = 2 " + extra;
		
	}
	
	/**
	 * Query for tipo_actividad = 1 rows. Ubic uses the location name only for a positive campo_id
	 * that matches, and uses referencia for a negative id with no match. Every other case shows
	 * '(id) ' plus the id, so a negative id that does match still shows "(id) -3".
	 * result_inspeccion 1 gives Positivo; anything else, NULL included, gives Negativo.
	 */
	private String getRegistrosQueryExploracion(String extra){
		return "SELECT t.id, t.longitud as Lon, t.latitud as Lat, " +
				"CASE " +
					"   WHEN u.name IS NOT NULL AND t.campo_id > 0 THEN u.name " +		
					"   WHEN u.name IS NULL AND t.campo_id < 0 THEN t.referencia " + //No existe el campo_id, por tanto toma nombre de referencia
					"   ELSE '(id) ' || t.campo_id END as Ubic, " +
				"t.fechaHora as Fecha, " +
				"CASE " +
					"   WHEN t.result_inspeccion = 1 THEN 'Positivo' " +		
					"   ELSE 'Negativo' END as Resultado, " +
				"CASE " +
					"   WHEN t.status = 0 THEN 'Eliminado' " +
					"   WHEN t.status = 1 THEN 'Enviado' " +
					"   WHEN t.status = 2 THEN 'Por enviar' " +
					"   WHEN t.status = 3 THEN 'Pendiente' " +
					"   ELSE t.status END as Status " +
			" FROM " +
			" registros t LEFT JOIN " + Constants.cat_ubicaciones_name + " u ON t.campo_id = u.id " +
			"WHERE 1 = 1 AND t.tipo_actividad = 1 " + extra;
	}
	
	
	/**
	 * Maps the label back to its index in mostrar_array: 0 is sampling, 1 is exploration, 2 is
	 * locations, and any other index, including -1 for an unknown label, shows the fenologias
	 * catalog. Only cases 0 and 1 change tipo. Any exception returns "", which setHTMLVal loads as
	 * an empty page.
	 */
	private String getTableInfo(String tabla) {
		//Obtiene toda la data de la opcion seleccionada
		//-----------------------------------------------
		try {
			//----------[Recuperando arrays a usar]----------------------------------------
			String[] array = getResources().getStringArray(R.array.mostrar_array); //Opciones del spinner
			//-----------------------------------------------------------------------------
			
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION); //Abre la base de datos
			
			String html;
			Cursor csr;
			
			switch(Arrays.asList(array).indexOf(tabla)) { //Obteniendo el index del spinner...
		    		case 0: //Registros de muestreo
		    			tipo = 2;
		    			String query = getRegistrosQueryMuestreo("");
						
						csr = dbH.getCursorFromQuery(query);
						
						// The extra "Status" argument is passed only for the record queries, the
						// only ones that produce that column.
						html = func.getHTMLTableFromCursor(csr, style, "Status"); //[HTML de la tabla]

		    			//Muestra el box para las fechas:
		    			mostrarFiltroFecha(true);
		    			//-----------------------------------------------------------------------------
		    			//-----------------------------------------------------------------------------
		    								
		    		break;
		    		case 1: //Registros de exploración
		    			tipo = 1;
						String query2 = getRegistrosQueryExploracion("");
						
						csr = dbH.getCursorFromQuery(query2);
						html = func.getHTMLTableFromCursor(csr, style, "Status"); //[HTML de la tabla]
						
						//Muestra el box para las fechas
						mostrarFiltroFecha(true);
		    			//-----------------------------------------------------------------------------
		    			//-----------------------------------------------------------------------------
		    		break;
		    		case 2: //Campos (ubicaciones)
		    			//----Lista de ubicaciones--
						String query3 = "SELECT t.id, t.name as Nombre, t.y as 'Lat.', t.x as 'Lon.', t.superficie as 'Sup.' FROM " + Constants.cat_ubicaciones_name + " t ";
						
						csr = dbH.getCursorFromQuery(query3);
						
						html = func.getHTMLTableFromCursor(csr, style); //[HTML de la tabla]

		    			//Oculta el box para las fechas:
		    			mostrarFiltroFecha(false);
		    			//----------------------------------------------------------------------------------------------------------------------------------------------------
		    			//----------------------------------------------------------------------------------------------------------------------------------------------------
		    		break;
		    		default: //Catalogo de fenologias
		    			//Oculta el box para las fechas:
		    			mostrarFiltroFecha(false);
		    			//----------------------------------------------------------------------------------------------------------------------------------------------------
		    			
		    			csr = dbH.getCursorCatalogo("fenologias");
						//Almacenar los datos en un cursor
						html = func.getHTMLTableFromCursor(csr, style); //[HTML de la tabla]
		    			
		    		break;
		    	}
			
			return html;
		} catch (Exception e) {
			e.printStackTrace();
			
			return "";
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public class WebAppInterface {

		WebAppInterface() {
		}

		@JavascriptInterface
		public void andrDelete(int idMostrar) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

	}
	
}
