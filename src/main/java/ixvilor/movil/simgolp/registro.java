/*
 * Runs the field-record screen: it loads a field from a scanned QR code, a catalog row or a
 * generic new-field setup, follows GPS location updates, and saves either a one-shot inspection or
 * a series of sampled points with five plant readings each. All record data sits in the shared
 * Constants.SYS_VALUES array, addressed by name through Constants.SYS_FIELDS.indexOf, next to
 * twelve parallel point lists that vectorsToArray flattens into that array before a point save.
 * Saves go to SQLite through DBHelper and, when func.isOnline agrees, are posted to
 * Constants.SYS_URL; only a JSON reply with success 1 and msg "Insertado" sets the local status to
 * 1. A WebView table lists the points and calls back through WebAppInterface to delete one. Inputs
 * unlock only after a location update reaches Constants.MIN_ACCURACY and a field has been loaded.
 */
package ixvilor.movil.simgolp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class registro extends Activity{
	EditText  edit;
	Spinner cbo;
	RelativeLayout RL;
	RadioGroup rdgGrupo;
	/**
	 * Coordinate display format; setDefaults replaces it with a four-decimal pattern whose decimal
	 * separator is always '.', whatever the device locale.
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	/**
	 * Used for the distance label with the default locale's symbols, so in an English locale
	 * 1234.567 shows as 1,234.57.
	 */
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, lblInfoTop, lblInfoBottom, lblNoPlantas;
	/**
	 * Formats the satellite timestamp stored under hora_sat.
	 */
	SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set once a field is loaded, by scan, catalog or the new-field path; validation and
	 * checkAccuracy keep the inputs locked while it is false.
	 */
	public boolean qrRead = false;
	/**
	 * True while the GPS provider is enabled; hasGPSLock becomes true only after a location update
	 * arrives and is cleared again by setDefaults.
	 */
	public boolean hasGPS = false;
	public boolean hasGPSLock = false;
	/**
	 * Accuracy in meters of the latest location update; 10000 is the start value, and
	 * onProviderDisabled puts it back.
	 */
	float accuracy = 10000;
	boolean hasAccuracy = false;
	Button  btnGlobal;
	LocationManager mlocManager;
	MyLocationListener mllistener = new MyLocationListener();
	/**
	 * Names used to find the GPS, distance, satellite-time and field-identifier slots in
	 * SYS_VALUES through SYS_FIELDS.indexOf.
	 */
	String nomLatitud = "latitud", nomLongitud = "longitud", nomAccuracy = "accuracy", nomDistancia="distancia_qr", nomHoraSat="hora_sat", nomIdentif="campo_id";
	/**
	 * SYS_VALUES indexes that cleanVector leaves untouched.
	 */
	Integer[] noBorrar = {0,1,2,3,11,12};
	/**
	 * Set by setTopInfo to whatever func.checkIfExists returns for today's record of the loaded
	 * field.
	 */
	long ID_REGISTRO=-1;
	Context cntxt;
	FuncionesGenerales func;
	DBHelper dbH;
	WebView wbv;
	String _htmlval, init_method;
	/**
	 * Extra row that setHTMLVal adds to the point count when sizing the table height.
	 */
	int numMalezas, filasHeaderFooter=1;

	        

    /**
     * Builds the screen, resets it with setDefaults, then loads the field according to the
     * "method" extra and draws the point table. Any exception is logged and, in debug builds,
     * shown in an alert.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
    		//Para dejar entrar POSTs
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
	        super.onCreate(savedInstanceState);
	        cntxt = this;
	        func = new FuncionesGenerales(cntxt);
	        setContentView(R.layout.activity_registro);
	        
	        
	        if(Constants.isDebuggable)
	        	func.alert("Modo depuracion");
	        
	        if(func.getIMEI() == null)
	        	this.finish();
	        
	        // setDefaults must run before the extras are handled: it creates dbH, which
	        // setDefaultsSel queries, and it clears the point lists and id slot that the chosen
	        // path then fills.
	        setDefaults();
	        Bundle extras = getIntent().getExtras();
	        
			//Inicializa segun el metodo con el que se eligio el campo
	        if(extras != null) {
	        	// A bundle without a method string makes compareTo throw; the catch at the end
	        	// then leaves the screen with its defaults and skips the table draw below.
	        	String metodo = extras.getString("method");
	        	if(metodo.compareTo("qr")==0) {
	        		// CampoNuevo 0 marks an existing field; only the nuevo path sets 1 and also
	        		// forces activity type 1.
	        		Constants.CampoNuevo=0;
	        		init_method="qr";
	        		setDefaultsQR(extras.getString("qr"));
	        	}
	        	else if(metodo.compareTo("list")==0) {
	        		Constants.CampoNuevo=0;
	        		init_method="list";
	        		setDefaultsSel(extras.getInt("id_ubic"));
	        	}
	        	else if(metodo.compareTo("nuevo")==0) {
	        		Constants.CampoNuevo=1;
	        		Constants.tipoActividad=1;
	        		init_method="nuevo";
	        		setDefaultsNuevo();
	        	}
	        }
	    	
			// Drawn after the init path because setTopInfo may have loaded an existing record's
			// points into the lists.
			wbv = (WebView) findViewById(R.id.wbv);
			_htmlval = getHTMLVal();
			setHTMLVal(wbv, _htmlval);
			
    	}
    	
    	catch(Exception e){
    		e.printStackTrace();
    		if(Constants.isDebuggable)
    			func.alert(e.getMessage());
    	}
    }
    
      
    /**
     * Unregisters the listener that setDefaults registered, so location updates stop reaching this
     * screen once it is destroyed.
     */
    @Override
    protected void onDestroy() {
    	((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mllistener);
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registro, menu);return true;
    }
    
    /**
     * Blanks the three coordinate labels; onProviderDisabled calls it when the GPS provider is
     * switched off.
     */
    public void noGPS(){
    	TextView txtLat = (TextView) findViewById(R.id.txtLat);
    	TextView txtLon = (TextView) findViewById(R.id.txtLon);
    	TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
    	
    	txtLat.setText("");
    	txtLon.setText("");
    	txtAcc.setText("");
    }
    
    /**
     * Remembers the position of the last successful save as doubles in Constants, which
     * compareLastValues uses so the next save needs a new position. A slot that cannot be parsed,
     * such as an empty one, is only logged and leaves the remembered values as they were.
     */
    private void setLastValues(){
    	try{
    		Constants.lastLatitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
    		Constants.lastLongitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
    		Constants.lastAccuracy = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns true when the latitude, longitude or accuracy text differs from the remembered
     * double turned back into text. The slots are written with String.valueOf, so "19.4326" parses
     * to 19.4326 and prints back as "19.4326", and an unchanged position compares equal and blocks
     * a repeated save.
     */
    private boolean compareLastValues(){
    	if ((Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].toString().compareTo(String.valueOf(Constants.lastLatitud)) != 0) || 
    		(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].toString().compareTo(String.valueOf(Constants.lastLongitud)) != 0) ||
    		(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].toString().compareTo(String.valueOf(Constants.lastAccuracy))) != 0)
    		return true;
    	else
    		return false;
    }
    
    /**
     * True only when latitude, longitude and accuracy are all neither empty nor the literal "0",
     * meaning onLocationChanged has filled them.
     */
    private boolean hasAllGPSValues(){
    	if(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].toString().compareTo("") != 0 && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].toString().compareTo("0") != 0 &&
    	   Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].toString().compareTo("") != 0 && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].toString().compareTo("0") != 0 &&
    	   Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].toString().compareTo("") != 0 && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].toString().compareTo("0") != 0)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Skipped until the provider is enabled and an update has arrived. Two Location objects are
     * built from the field coordinates and the current position; distanceTo gives meters and
     * bearingTo gives degrees east of true north, which func.getOrien turns into the direction
     * text. The label shows the formatted value, for example "1,234.57 m. | Dir: …", while
     * distancia_qr keeps the raw float text that insertUpdateLocal copies into the distance list.
     */
    private void getDistance(View salida){
    	if(hasGPS && hasGPSLock){
    	
    		Location locQr = new Location("QR");
    		locQr.setLongitude(Constants.QR_Lon);
    		locQr.setLatitude(Constants.QR_Lat);
    		
    		Location locGps = new Location("GPS");
    		locGps.setLongitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]));
    		locGps.setLatitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));
    		
    		TextView txtDist = (TextView) salida;
    		
    		float angulo = locGps.bearingTo(locQr);
    		
    		String orien = func.getOrien(angulo);
    	
    		txtDist.setText(format3.format(locGps.distanceTo(locQr)) + " m. | Dir: " + orien);
    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)] = String.valueOf(locGps.distanceTo(locQr));
    	}
    }
    
  
    
    /**
     * Gates the inputs on accuracy. At or under Constants.MIN_ACCURACY, habilitar(true) first
     * applies the layout for the current activity type, and if no field is loaded the inputs are
     * switched back off with the waiting-for-QR message. A worse value disables the inputs and
     * replaces the status text only when it is blank or still shows the ready message, so other
     * messages such as the GPS prompt remain visible.
     */
    private void checkAccuracy(){
    	if(accuracy <= Constants.MIN_ACCURACY){
    		hasAccuracy = true;
	
    		habilitar(true);
			
    		if(!qrRead){
    			func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
    			this.habilitar(false);
    		}
    		else{
    			func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
    		}
    	}
    	else{
    		hasAccuracy = false;
    		habilitar(false);
    		
    		if(lblInfoTop.getText().toString().equals("") || lblInfoTop.getText().toString().equals(getString(R.string.msg_listo))){
    			func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
    		}
    	}
    }
   
    /**
     * Starts an external scanner through its scan intent action with request code 1, which
     * onActivityResult handles. If no app answers the action, startActivityForResult throws, and
     * the catch tells the user and opens a store search for a scanner app.
     */
    public void fnLeerQR(View vista){
    	Intent intent = new Intent("com.google.zxing.client.android.SCAN"); 
    	try { 
    		startActivityForResult(intent, 1); 
    	}
    	catch(Exception e) { 
    		func.alert(getString(R.string.msg_error_no_lector));
    		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
    		startActivity(marketIntent); 
    	} 
    }
    
    /**
     * Adds one sampled point. validateAndSetValues(false) also runs the form checks for the
     * activity type, and func.puedeInsertar must agree as well. insertUpdateLocal runs before the
     * table is rebuilt so the new row appears in it, then the five plant toggles are reset for the
     * next point.
     */
    public void fnSavePoint(View vista){
    	Boolean val = validateAndSetValues(false);
    	Boolean puedeInsertar = func.puedeInsertar();
    	
	   	if(val && puedeInsertar){
    			insertUpdateLocal();
    			
    			wbv = (WebView) findViewById(R.id.wbv);
    			_htmlval = getHTMLVal();
    			setHTMLVal(wbv, _htmlval);
    			
    			clearTextBox();
    	}
    }
    
    /**
     * Finishes the record with forzar=true, which skips the form checks. Activity type 1 stores a
     * one-shot inspection without point rows; any other type also needs func.puedeTerminar and
     * stores the collected points.
     */
    public void fnGuardar(View vista){
    	if(Constants.tipoActividad == 1){
    		if(this.validateAndSetValues(true)){
    			guardarLocalYEnLineaExploracion();
    		}
    	}
    	else{
    		if(this.validateAndSetValues(true) && func.puedeTerminar()){
    			guardarLocalYEnLinea();
    		}
    	}
    }
    
    /**
     * Request code 2, which onActivityResult does not handle.
     */
    private void subirDatos(){
		Intent intent = new Intent(getApplicationContext(), SubirDatos.class);
    	this.startActivityForResult(intent, 2);
    }
        
    /**
     * Request code 3, also not handled by onActivityResult.
     */
    private void revision(){
		Intent intent = new Intent(getApplicationContext(), mostrar.class);
    	this.startActivityForResult(intent, 3);
    }
    
    /**
     * Closes a point-sampling record: it stamps the dates, sets status 2 and activity type 2,
     * takes the reference from the field-name label and flattens the point lists. The row is
     * inserted when the id slot is negative, as setDefaults and the field loaders leave it, and
     * updated in place otherwise. When online, the same pairs plus id_bd_cel are posted, and every
     * reply other than success 1 with msg "Insertado" shows the not-online message, resets the
     * screen and closes it. A JSONException leaves the screen open.
     */
    public void guardarLocalYEnLinea(){
    	try{
	    	long id;
	    	String smsg;
	    	
	    	TextView tvReferencia = (TextView) findViewById(R.id.txtVal1);			
			
	    	// Date and time are taken at save time; fecha is also the value setTopInfo uses to
	    	// find today's record for a field.
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]="2";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tipo_actividad")]="2";
			
			// Stores as reference the field name that setTopInfo put in this label.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("referencia")] = tvReferencia.getText().toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("result_inspeccion")] = "0";
			
			// Must run before the pairs are built so the pt_* slots and totals reflect the current
			// point lists.
			vectorsToArray();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.clear();
			// Index 0 of SYS_FIELDS is never sent; every other field goes out as a name/value pair
			// in field order.
			for(int i=1; i < Constants.SYS_FIELDS.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i]));
			}
			
			// Integer.valueOf throws on a blank or non-numeric id; the outer catch then only logs,
			// and nothing is saved.
			if(Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				id=dbH.insertar(nameValuePairs);
				// Keeps the new row id so a later save in this session updates this row instead of
				// inserting a second one.
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]=String.valueOf(id);
				smsg=getString(R.string.msg_insertado);
			}
			else {
				id = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int) id, nameValuePairs);
				smsg=getString(R.string.msg_actualizado);
			}
			
			// A non-positive id skips the notice, the remembered position and the upload.
			if(id > 0){
		    	func.alert(getString(R.string.msg_insertado_local));
		    	func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
		    	
		    	// Taken right after the local save, so the next save is refused until the position
		    	// changes.
		    	setLastValues();
				
				if(func.isOnline()){
					// Added only now because the local row id exists only after the save; the
					// server receives it alongside the record.
					nameValuePairs.add(new BasicNameValuePair("id_bd_cel", String.valueOf(id)));
					//pasar a linea
					JSONObject json_insert = null;
					try{
						if(func.isOnline()) json_insert = func.getJSONFromUrl(Constants.SYS_URL , nameValuePairs);
					
						//Comprobacion mediante JSON
						if (json_insert!=null)
						{
							if(json_insert.has("success") && !json_insert.isNull("success")){
								if(json_insert.getInt("success")==1){
									if(json_insert.has("msg") &&  !json_insert.isNull("success")){
										if(json_insert.getString("msg").compareTo("Insertado")==0){
						    				// A new DBHelper is created for the status update, and
						    				// its pair list holds only status=1.
						    				dbH=new DBHelper(this.getApplicationContext(),Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
											List<NameValuePair> sNameValuePairs = new ArrayList<NameValuePair>(1);
											sNameValuePairs.clear();
											sNameValuePairs.add(new BasicNameValuePair("status", "1"));
											boolean enlinea = dbH.modificar((int)id, sNameValuePairs);
											if(enlinea){
												func.alert(getString(R.string.msg_insertado_linea));
												func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
												// setDefaults clears the point lists and resets the
												// id slot to -1 before the screen closes.
												setDefaults();
												finish();
											}
											else{
												func.alert(getString(R.string.msg_error_act_status));
												func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
												finish();
											}
										}
										else{
											func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
											func.alert(getString(R.string.msg_error_no_linea));
											setDefaults();
											finish();
										}
									}
									else{
										func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
										func.alert(getString(R.string.msg_error_no_linea));
										setDefaults();
										finish();
									}
								}
								else{
									func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
									func.alert(getString(R.string.msg_error_no_linea));
									setDefaults();
									finish();
								}
							}
							else{
								func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
								func.alert(getString(R.string.msg_error_no_linea));
								setDefaults();
								finish();
							}
						}
						else{
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							func.alert(getString(R.string.msg_error_no_linea));
							setDefaults();
							finish();
						}
					}
					catch(JSONException e){
						// A malformed reply ends here: the row stays saved locally with status 2
						// and, unlike the other failure branches, the screen stays open.
						e.printStackTrace();
					}
				}
				else{
					// Offline: the row keeps status 2 locally and the screen still closes.
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
					finish();
				}
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Stores a one-shot inspection as activity type 1 without sampled points: the point columns
     * get the literal text "(NULL)", fenologia_id -1 and every total 0, while result_inspeccion is
     * "1" or "0" from the result toggle. Storage and upload then follow the same insert-or-update
     * path and reply checks as guardarLocalYEnLinea.
     */
    public void guardarLocalYEnLineaExploracion(){
    	try{
	    	long id;
	    	String smsg;
	    	
	    	ToggleButton toggleButtonResultado = (ToggleButton) findViewById(R.id.swResultado);
	        EditText etReferencia = (EditText) findViewById(R.id.etReferencia);
			TextView tvReferencia = (TextView) findViewById(R.id.txtVal1);
			

			
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]="2";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tipo_actividad")]="1";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fenologia_id")]="-1";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")]="(NULL)";
			
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta1")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta2")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta3")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta4")]="(NULL)";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta5")]="(NULL)";
			
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("infestacion")]=String.valueOf(0);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas")]=String.valueOf(0);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas_inf")]=String.valueOf(0);
			
			// For the nuevo path the field label only holds the generic name, so the reference is
			// the text typed into the reference box.
			if(Constants.CampoNuevo==1)
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("referencia")]=etReferencia.getText().toString();
			else
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("referencia")]=tvReferencia.getText().toString();
			
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("result_inspeccion")]=toggleButtonResultado.isChecked()?"1":"0";
			
			// vectorsToArray is not called on this path, so the "(NULL)" point columns set above
			// are what gets stored.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.clear();
			for(int i=1; i < Constants.SYS_FIELDS.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i]));
			}
			
			if(Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				id=dbH.insertar(nameValuePairs);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]=String.valueOf(id);
				smsg=getString(R.string.msg_insertado);
			}
			else {
				id = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int) id, nameValuePairs);
				smsg=getString(R.string.msg_actualizado);
			}
			
			if(id > 0){
		    	func.alert(getString(R.string.msg_insertado_local));
		    	func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
		    	
		    	setLastValues();
				
				if(func.isOnline()){
					nameValuePairs.add(new BasicNameValuePair("id_bd_cel", String.valueOf(id)));
					//pasar a linea
					JSONObject json_insert = null;
					try{
						if(func.isOnline()) json_insert = func.getJSONFromUrl(Constants.SYS_URL , nameValuePairs);
					
						//Comprobacion mediante JSON
						if (json_insert!=null)
						{
							if(json_insert.has("success") && !json_insert.isNull("success")){
								if(json_insert.getInt("success")==1){
									if(json_insert.has("msg") &&  !json_insert.isNull("success")){
										if(json_insert.getString("msg").compareTo("Insertado")==0){
						    				dbH=new DBHelper(this.getApplicationContext(),Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
											List<NameValuePair> sNameValuePairs = new ArrayList<NameValuePair>(1);
											sNameValuePairs.clear();
											sNameValuePairs.add(new BasicNameValuePair("status", "1"));
											boolean enlinea = dbH.modificar((int)id, sNameValuePairs);
											if(enlinea){
												func.alert(getString(R.string.msg_insertado_linea));
												func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
												setDefaults();
												finish();
											}
											else{
												func.alert(getString(R.string.msg_error_act_status));
												func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
												finish();
											}
										}
										else{
											func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
											func.alert(getString(R.string.msg_error_no_linea));
											setDefaults();
											finish();
										}
									}
									else{
										func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
										func.alert(getString(R.string.msg_error_no_linea));
										setDefaults();
										finish();
									}
								}
								else{
									func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
									func.alert(getString(R.string.msg_error_no_linea));
									setDefaults();
									finish();
								}
							}
							else{
								func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
								func.alert(getString(R.string.msg_error_no_linea));
								setDefaults();
								finish();
							}
						}
						else{
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							func.alert(getString(R.string.msg_error_no_linea));
							setDefaults();
							finish();
						}
					}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
				else{
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
					finish();
				}
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Appends the current position and the plant toggles as one point, then persists the whole
     * record. Every one of the twelve point lists receives exactly one entry here, which keeps
     * them index-aligned for getHTMLVal and andrDelete. The point number comes from
     * func.getMaxValueOfVector over the existing numbers. After flattening, the fenology id is
     * looked up by the spinner's text, and the row is saved with activity type 2.
     */
    public void insertUpdateLocal(){
    	try{
	    	long id;
	    	String mensaje;
	    	
	    	Constants.vLat.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
	    	Constants.vLon.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
	    	Constants.vAcc.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
            Constants.vDist.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)]);
            Constants.vHoraSat.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomHoraSat)]);
            Constants.vInd.add(String.valueOf(func.getMaxValueOfVector(Constants.vInd)));
            // Device time of this save, kept apart from the satellite time appended to vHoraSat.
            Constants.vFechaHora.add(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());  

            ToggleButton toggle;
            toggle = (ToggleButton) findViewById(R.id.swPlanta1);
            Constants.vPlanta1.add(toggle.isChecked()?"1":"0");  
            toggle = (ToggleButton) findViewById(R.id.swPlanta2);
            Constants.vPlanta2.add(toggle.isChecked()?"1":"0");  
            toggle = (ToggleButton) findViewById(R.id.swPlanta3);
            Constants.vPlanta3.add(toggle.isChecked()?"1":"0");  
            toggle = (ToggleButton) findViewById(R.id.swPlanta4);
            Constants.vPlanta4.add(toggle.isChecked()?"1":"0");  
            toggle = (ToggleButton) findViewById(R.id.swPlanta5);
            Constants.vPlanta5.add(toggle.isChecked()?"1":"0");  
            
			vectorsToArray();
			Spinner cboFen = (Spinner) findViewById(R.id.cboFenologias);
			// An empty spinner makes toString throw; the catch then logs it and no row is written.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fenologia_id")] = dbH.getIDPorValor("fenologias", cboFen.getSelectedItem().toString());

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			// Status 3 is the same value setTopInfo passes to func.checkIfExists when it looks for
			// today's record of this field.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]="3";
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tipo_actividad")]="2";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.clear();
			for(int i=1; i < Constants.SYS_FIELDS.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i]));
			}
			
			if(Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				id=dbH.insertar(nameValuePairs);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]=String.valueOf(id);
				mensaje=getString(R.string.msg_insertado);
			}
			else {
				id = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int) id, nameValuePairs);
				mensaje=getString(R.string.msg_actualizado);
			}
			
			// The update path reuses the stored id, so it reaches this point whenever that id is
			// positive.
			if(id > 0){
		    	setLastValues();
		    	func.alert(mensaje);
		    	func.setMsg(mensaje, lblInfoBottom, lblInfoTop);
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Persists SYS_VALUES as they stand, refreshing the dates and status 3, without touching the
     * point lists or the activity type. andrDelete calls it once vectorsToArray has rewritten the
     * pt_* slots from the shortened lists.
     */
    public void insertUpdateLocal(boolean vector_limpio){
    	try{
	    	long id;
	    	String mensaje;
	    	
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]="3";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.clear();
			for(int i=1; i < Constants.SYS_FIELDS.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i]));
			}
			
			if(Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				id=dbH.insertar(nameValuePairs);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]=String.valueOf(id);
				mensaje=getString(R.string.msg_insertado);
			}
			else {
				id = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int) id, nameValuePairs);
				mensaje=getString(R.string.msg_actualizado);
			}
			
			if(id > 0){
		    	setLastValues();
		    	func.alert(mensaje);
		    	func.setMsg(mensaje, lblInfoTop, lblInfoBottom);
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Inserts a new row with status 2 on every call, even when an id is already set, then tries
     * the same upload as the closing saves. Upload failures only change the status text and reset
     * the screen, and the activity is never closed here. A non-positive insert id shows the
     * insert-error message instead.
     */
    public void insertaLocal(){
    	try{
	    	List<NameValuePair> lista = new ArrayList<NameValuePair>(); 
	    	long id_insertado;
	    	lista.clear();

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]="2";
			
			for(int i=1; i < Constants.SYS_FIELDS.length; i++) {
				lista.add(new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i]));
			}
			
			id_insertado = dbH.insertar(lista);
			
			if(id_insertado > 0){
		    	func.alert(getString(R.string.msg_insertado_local));
		    	func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
				
		    	setLastValues();
				
				if(func.isOnline()){
					lista.add(new BasicNameValuePair("id_bd_cel", String.valueOf(id_insertado)));
					//pasar a linea
					JSONObject json_insert = null;
					try{
						if(func.isOnline()) json_insert = func.getJSONFromUrl(Constants.SYS_URL , lista);
					
						//Comprobacion mediante JSON
						if (json_insert!=null)
						{
							if(json_insert.has("success") && !json_insert.isNull("success")){
								if(json_insert.getInt("success")==1){
									if(json_insert.has("msg") &&  !json_insert.isNull("success")){
										if(json_insert.getString("msg").compareTo("Insertado")==0){
											
						    				dbH=new DBHelper(this.getApplicationContext(),Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
											List<NameValuePair> sNameValuePairs = new ArrayList<NameValuePair>(1);
											sNameValuePairs.clear();
											sNameValuePairs.add(new BasicNameValuePair("status", "1"));
											boolean enlinea = dbH.modificar((int)id_insertado, sNameValuePairs);
											if(enlinea){
												func.alert(getString(R.string.msg_insertado_linea));
												func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
												setDefaults();
											}
											else{
												func.alert(getString(R.string.msg_error_act_status));
												func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
											}
										}
										else{
											//Error server
											func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
											setDefaults();
										}
									}
									else{
										//Error server
										func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
										setDefaults();
									}
								}
								else{
									//Error server
									func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
									setDefaults();
								}
							}
							else{
								//Error JSON
								func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
								setDefaults();
							}
						}
						else{
							//Error Internet
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							setDefaults();
						}
					}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
				else{
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
				}
	    	}
			else{
		    	func.alert(getString(R.string.msg_error_insertar));
		    	func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
			}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		if(Constants.isDebuggable)
    			func.alert(e.getMessage());
    	}
    }
    
    /**
     * Blanks every SYS_VALUES slot whose index is not in noBorrar. Because noBorrar is an Integer
     * array, Arrays.asList yields a List<Integer> and contains(i) matches boxed ints; an int[]
     * would become a one-element list and match nothing.
     */
    private void cleanVector(){
    	for(int i=0; i < Constants.SYS_FIELDS.length; i++){
    		if(!Arrays.asList(noBorrar).contains(i))
    			Constants.SYS_VALUES[i] = "";
    	}
    }
    
    /**
     * Handles only the scanner's request code 1. qrRead drops to false first, so a cancelled scan
     * leaves the inputs locked until another read succeeds. On success setDefaults clears the
     * previous field and its points before the text is parsed, and the "" + concatenation turns a
     * missing extra into the text "null" instead of a null reference.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
		
    	super.onActivityResult( requestCode, resultCode, intent ); 
    	if( requestCode == 1 ) { 
    		qrRead = false;
    		if( resultCode == RESULT_OK ) { 
    			setDefaults();
    			qrRead = getQRParams(""+ intent.getStringExtra( "SCAN_RESULT" )); 
    		} 
    	}
    	
    }
    
    /**
     * Parses a scan made of '&'-separated parts: part 0 is the numeric field identifier, 3 the
     * name, 4 and 5 latitude and longitude, 6 a numeric area id and 7 the area name. For example
     * "57&x&y&Norte&19.43&-99.13&2&Lote A" loads field 57 at (19.43, -99.13) in area 2. Fewer than
     * eight parts, or a non-numeric coordinate or area id, throws, and the catch returns false
     * with the identifier, date and id slots already written. On success the result is whatever
     * setTopInfo returns.
     */
    private boolean getQRParams(String qr){
    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
		
    	try{
	    	String[] campos = qr.split("&");
	    	
	    	if (campos.length>0 && func.isNumeric(campos[0]) && campos[0].compareTo("")!=0){
	    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)]=campos[0];
	    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";
	          
	          if(campos[4] != null && Float.valueOf(campos[4]) instanceof Float)
	        	  Constants.QR_Lat = Float.valueOf(campos[4]);
	          
	          if(campos[5] != null && Float.valueOf(campos[5]) instanceof Float)
	        	  Constants.QR_Lon = Float.valueOf(campos[5]);
	          
	          if(campos[3] != null)
	        	  Constants.QR_Name = campos[3];
	          
	          if(campos[7] != null )
	        	  Constants.QR_AreaName = campos[7];
	          
	          if(campos[6] != null && Integer.valueOf(campos[6]) instanceof Integer)
	        	  Constants.QR_AreaID = Integer.valueOf(campos[6]);
	          
	          setLimits();
	          
	          
	          // setTopInfo also resumes today's saved record for this field when one exists.
	          if (setTopInfo()){
	        	qrRead = true;
	        	return true;
	          }
	          else{
	        	qrRead = false;
	            return false;
	          }
	    	}
	    	else{
	    		return false;
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Flattens the point lists into the pt_* slots with func.getStringFromVector and recomputes
     * the totals. infestacion is the positive readings across all five plant lists divided by
     * func.getSumPlantas of the first list, so 3 positives over 20 gives 0.15. The label then
     * shows the next point number, so three stored points give "Punto 4:". With no points,
     * cleanVector blanks every slot outside noBorrar instead.
     */
    private void vectorsToArray(){
    	try{
    		TextView lblNoPlantas = (TextView) findViewById(R.id.lblNoPlantas);
    		lblNoPlantas.setText("Punto 1:");
            if(Constants.vInd.size()>0){ 	
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")] = func.getStringFromVector(Constants.vInd);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")] = func.getStringFromVector(Constants.vLat);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")] = func.getStringFromVector(Constants.vLon);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")] = func.getStringFromVector(Constants.vAcc);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")] = func.getStringFromVector(Constants.vDist);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")] = func.getStringFromVector(Constants.vFechaHora);
            	
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta1")] = func.getStringFromVector(Constants.vPlanta1);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta2")] = func.getStringFromVector(Constants.vPlanta2);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta3")] = func.getStringFromVector(Constants.vPlanta3);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta4")] = func.getStringFromVector(Constants.vPlanta4);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta5")] = func.getStringFromVector(Constants.vPlanta5);
            
            	
            	Integer tot_pl = func.getSumPlantas(Constants.vPlanta1);
            	Integer tot_pl_inf = func.getPositivosFromVector(Constants.vPlanta1) +
            			          func.getPositivosFromVector(Constants.vPlanta2) + 
            			          func.getPositivosFromVector(Constants.vPlanta3) +
            			          func.getPositivosFromVector(Constants.vPlanta4) +
            			          func.getPositivosFromVector(Constants.vPlanta5);
            	
            	// Float division by a zero total does not throw; it yields NaN or Infinity, and
            	// that text is stored.
            	Float infestacion = Float.valueOf(tot_pl_inf) / Float.valueOf(tot_pl);
            	
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("infestacion")] = String.valueOf(infestacion);
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas")] = String.valueOf(func.getSumPlantas(Constants.vPlanta1));
            	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas_inf")] = String.valueOf(tot_pl_inf);
            	
            	lblNoPlantas.setText("Punto " + (Constants.vInd.size() + 1) + ":");
            }
            else{
            	cleanVector();    	
            }
    	}
    	catch(Exception e){e.printStackTrace();}
    }
    
    
    
    /**
     * Checks preconditions in a fixed order and stops at the first failure with its alert:
     * provider enabled, an update received, all three GPS slots filled, a field loaded, a position
     * different from the last save, and adequate accuracy. Only with forzar false does it add the
     * form checks: a typed reference for a new field under activity type 1, or a non-empty
     * fenology choice for the other types. Any exception shows a generic alert and returns false.
     */
    private boolean validateAndSetValues(boolean forzar){
    	try{
	    	if(!hasGPS){
	    		func.alert(getString(R.string.msg_habilitar_GPS));
	    		return hasGPS;
	    	}
	    	else if(!hasGPSLock){
	    		func.alert(getString(R.string.msg_esperando_posicion));
	    		return hasGPSLock;
	    	}
	    	else if(!hasAllGPSValues()){
	    		func.alert(getString(R.string.msg_esperando_posicion));
	    		return false;
	    	}
	    	else if(!qrRead){
	    		func.alert(getString(R.string.msg_error_no_QR));
	    		return qrRead;
	    	}
	    	else if(!compareLastValues()){
	    		func.alert(getString(R.string.msg_esperando_cambios));
	    		return compareLastValues();
	    	}
	    	else if(!hasAccuracy){
	    		func.alert(getString(R.string.msg_precision));
	    		return hasAccuracy;
	    	}
	    	else if(!forzar){
	    		
	    		
	    		if(Constants.tipoActividad == 1){
	    			if(Constants.CampoNuevo == 1){
	    				String msg = getString(R.string.msg_valida_2);
		        		EditText et_referencia = (EditText) findViewById(R.id.etReferencia);
		    			String et_referencia_str = et_referencia.getText().toString();
		    			if(func.isNotEmpty(et_referencia_str, msg) == false){
		    				et_referencia.requestFocus();
		    				return false;
		    			}
	    			}
	    		}
	    		else{
	    			//Validamos que se seleccione una fenologia
		    		cbo = (Spinner) findViewById(R.id.cboFenologias);
		    		String msg = getString(R.string.msg_valida_1);
		    		String cbo_str = cbo.getSelectedItem().toString();
		    		if(func.isNotEmpty(cbo_str, msg) == false){
		    			func.alert(msg);
		    			cbo.requestFocus();
		    			return false;
		    		}
	    		}
	    		
	    		
	    		return true;
	    	}
	    	else
	    		return true;
    	}
    	catch(Exception e){
    		func.alert("Hay un error en las validaciones");
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Loads a stored record into SYS_VALUES by matching each SYS_FIELDS name to a cursor column,
     * then rebuilds the point lists from the pt_* text with func.getVectorFromString and redraws
     * the table. If a column is absent, getColumnIndex gives -1 and getString throws; the catch
     * logs it, and the slots not yet reached keep their earlier values.
     */
    public void fillFormFromDB(int id_registro){
    	
    	Cursor resultados = dbH.selectRecordFromID(String.valueOf(id_registro));
	    
	     
	     try{
	    	 if (resultados.moveToFirst()) {
	    		 
	    		 for(int i=0; i < Constants.SYS_FIELDS.length; i++){
	    			 Constants.SYS_VALUES[i] = "";
	    			 Constants.SYS_VALUES[i] = resultados.getString(resultados.getColumnIndex(Constants.SYS_FIELDS[i]));
	    			 
	    		 }
	    		 
	    		 func.getVectorFromString(Constants.vLat, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")]);
		         func.getVectorFromString(Constants.vLon, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")]);
		         func.getVectorFromString(Constants.vAcc, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")]);
		         func.getVectorFromString(Constants.vInd, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")]);
		         func.getVectorFromString(Constants.vDist, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")]);
		         func.getVectorFromString(Constants.vFechaHora, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")]);
		         func.getVectorFromString(Constants.vHoraSat, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")]);
		         
		         func.getVectorFromString(Constants.vPlanta1, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta1")]);
		         func.getVectorFromString(Constants.vPlanta2, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta2")]);
		         func.getVectorFromString(Constants.vPlanta3, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta3")]);
		         func.getVectorFromString(Constants.vPlanta4, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta4")]);
		         func.getVectorFromString(Constants.vPlanta5, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_planta5")]);
				
		         wbv = (WebView) findViewById(R.id.wbv);
		         _htmlval = getHTMLVal();
				 setHTMLVal(wbv, _htmlval);
				
	    	 }
	    	 resultados.close();
	     }
	     catch(Exception e){
	    		e.printStackTrace();
    	 }
    }
    
    /**
     * Unchecks the five plant toggles, so each new point starts with every plant stored as "0" and
     * shown as "Neg".
     */
    private void clearTextBox(){
        ToggleButton toggle;
        toggle = (ToggleButton) findViewById(R.id.swPlanta1);
        toggle.setChecked(false);
        toggle = (ToggleButton) findViewById(R.id.swPlanta2);
        toggle.setChecked(false);
        toggle = (ToggleButton) findViewById(R.id.swPlanta3);
        toggle.setChecked(false);
        toggle = (ToggleButton) findViewById(R.id.swPlanta4);
        toggle.setChecked(false);
        toggle = (ToggleButton) findViewById(R.id.swPlanta5);
        toggle.setChecked(false);
    }

    
    /**
     * Configures the WebView and sizes it before loading the table; JavaScript and the "Android"
     * interface are what the delete buttons in getHTMLVal rely on. The height is (visible rows +
     * filasHeaderFooter) rows of Constants.valorReferencia dp each; with 30 dp at density 2 a row
     * is 60 px, so 5 points give (5+1)×60 = 360 px. While that exceeds func.getHeight(),
     * Constants.numeroDeLineas is lowered, which also cuts how many rows getHTMLVal renders
     * afterwards.
     */
    public void setHTMLVal(WebView vista, String contenido){
    	try{
    		float valorDp = Constants.valorReferencia;
    		int valorPixeles = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valorDp, getResources().getDisplayMetrics());
    		
    		int lineas = (Constants.vLat.size() > Constants.numeroDeLineas ? Constants.numeroDeLineas:  Constants.vLat.size());
    		
    		vista.setWebViewClient(new WebViewClient());
	    	vista.setWebChromeClient(new WebChromeClient());
	    	vista.addJavascriptInterface(new WebAppInterface(), "Android");
	    	vista.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	vista.getSettings().setJavaScriptEnabled(true);
	    	vista.getSettings().setLoadWithOverviewMode(true);
	    	vista.getSettings().setUseWideViewPort(true);
	    	vista.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	    	vista.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	    	vista.setVerticalScrollBarEnabled(true);
	    	vista.getSettings().setSupportZoom(true);
	    	vista.getSettings().setBuiltInZoomControls(true);
	    	
	    	
	    	// The new params are a LinearLayout copy of the WebView's current layout params, so
	    	// only the height changes.
	    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vista.getLayoutParams());
	    	
	    	params.height = (lineas + filasHeaderFooter) * valorPixeles;
	    	
	    	//Eliminamos lineas mientras la tabla no se ajuste a la pantalla
	    	while(params.height > func.getHeight()){
	    		Constants.numeroDeLineas--; 
	    		
	    		valorDp = Constants.valorReferencia;
	    		valorPixeles = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valorDp, getResources().getDisplayMetrics());
	    		
	    		lineas = (Constants.vLat.size() > Constants.numeroDeLineas ? Constants.numeroDeLineas:  Constants.vLat.size());
	    		params.height =  (lineas + filasHeaderFooter) * valorPixeles;
	    	}
	    	
	    	vista.setLayoutParams(params);
    	
    		// A placeholder page loads first and the real table then replaces it.
    		vista.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html", "utf-8", null);
			vista.loadDataWithBaseURL(null, contenido, "text/html", "utf-8", null);
	    	vista.refreshDrawableState();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		func.alert("Hubo un error al mostrar los datos");
    	}
    }
    
    public class WebAppInterface{
    	
        WebAppInterface(){
        	
        }
        
        
        /**
         * Called by jsDelete with a row's list index, since getHTMLVal writes each row's own index
         * into its button. With more than one point, that index is removed from all twelve lists
         * so they stay aligned; removing the last point clears them all instead. Script calls
         * arrive off the UI thread, so the view work is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void andrDelete(final int posicion) {
        	try {
        		if(Constants.vLat.size() > 1){
        			Constants.vLat.remove(posicion);
        			Constants.vLon.remove(posicion);
        			Constants.vAcc.remove(posicion);
		            Constants.vInd.remove(posicion);
		            Constants.vDist.remove(posicion);
		            Constants.vHoraSat.remove(posicion);
		            Constants.vFechaHora.remove(posicion);
		            
		            Constants.vPlanta1.remove(posicion);
		            Constants.vPlanta2.remove(posicion);
		            Constants.vPlanta3.remove(posicion);
		            Constants.vPlanta4.remove(posicion);
		            Constants.vPlanta5.remove(posicion);
        		}
        		else
		            clearVectors();
	        } catch (Exception e) {  
	            e.printStackTrace();
	        }
        	runOnUiThread(new Runnable(){
                public void run(){
	                try{
	                	// The pt_* slots and totals must be rebuilt from the shortened lists
	                	// before insertUpdateLocal(true) saves them.
	                	vectorsToArray();
	        			
	        			wbv = (WebView) findViewById(R.id.wbv);
	        			_htmlval = getHTMLVal();
	        			setHTMLVal(wbv, _htmlval);
	        			
	                	insertUpdateLocal(true);

	        			clearTextBox();
	        			
	        			wbv = (WebView) findViewById(R.id.wbv);
	        			_htmlval = getHTMLVal();
	        			setHTMLVal(wbv, _htmlval);
	                }
	                catch(Exception e){
	                	e.printStackTrace();
	                }
                }
            });
        }
    }    

    /***Metodo para mostrar en una tabla HTML los puntos registrados***/
    public String getHTMLVal(){
    	// Builds the points table as one HTML string, most recently added point first. Only the
    	// last Constants.numeroDeLineas points are rendered: with 12 points and 8 lines, punto is
    	// 4 and rows run from index 11 down to 4, while the footer still counts all 12. Every list
    	// is read at the latitude list's positions, so all lists must have the same length; any
    	// exception returns a short error page and also shows it in an alert.
    	String html = "";
    	
    	try{
	    	Object[] vLat = Constants.vLat.toArray();  
	    	Object[] vLon = Constants.vLon.toArray();  
	    	Object[] vAcc = Constants.vAcc.toArray();  
	    	Object[] vInd = Constants.vInd.toArray();  
	    	Object[] vDist = Constants.vDist.toArray();
	    	
	    	Object[] vPlanta1 = Constants.vPlanta1.toArray();
	    	Object[] vPlanta2 = Constants.vPlanta2.toArray();
	    	Object[] vPlanta3 = Constants.vPlanta3.toArray();
	    	Object[] vPlanta4 = Constants.vPlanta4.toArray();
	    	Object[] vPlanta5 = Constants.vPlanta5.toArray();
	    	
	    	html = "<!DOCTYPE HTML>";
	    	html += "<html>";
	    	html += "<head>";
	    	html += "<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width, user-scalable=no\" />";
	    	html += "<style type='text/css'>";
	    	
	    	html += "*{font-size:"+String.valueOf(Constants.wbFontSize)+"px;color:white;overflow:auto;text-align:center;}";
	    	
	    	html += "table{overflow: auto; border-spacing:0; border-collapse:collapse;}";
	    	html += "th{background-color:#eaeaea;color:#333333;border:1px solid gray;}";
	    	html += "td{border:1px solid gray;}";
	    	
	    	html += "tr:nth-child(even){background-color: #555555;}";
	    	
	    	html += "td.pos{background-color:red;color:red;}";
	    	html += "td.enf{background-color:yellow;color:yellow;}";
	    	html += "td.neg{background-color:green;color:green;}";
	    	
	    	html += "</style>";
	    	
	    	html += "<script type='text/javascript'>";
			html += "function jsDelete(id){";
			// Reaches WebAppInterface.andrDelete through the name registered in setHTMLVal.
			html += "Android.andrDelete(id);";
			html += "}";
			html += "</script>";
			
	    	html += "</head>";
	    	html += "<body>";
	    	
	    	html += "<div style=\"overflow: -moz-scrollbars-vertical;\">";
	    	html += "<table width='100%'>";
	    	
	    	html += "<thead>";
	    	html += "<tr>";
	    	html += "<th>#</th>";
	    	html += "<th>plta. 1</th>";
	    	html += "<th>plta. 2</th>";
	    	html += "<th>plta. 3</th>";
	    	html += "<th>plta. 4</th>";
	    	html += "<th>plta. 5</th>";
	    	html += "<th></th>";
	    	html += "</tr>";
	    	html += "</thead>";
	    	html += "<tbody>";
	    	if(vLat.length > 0) {
	    		int punto = (vLat.length - Constants.numeroDeLineas > 0 ? (vLat.length - Constants.numeroDeLineas):0);
		        for(int i = vLat.length-1; i >= punto; i -= 1) {  
		            String estatusPlanta1 = (vPlanta1[i].toString().equals("1") ? "Pos" : "Neg");
		            String estatusPlanta2 = (vPlanta2[i].toString().equals("1") ? "Pos" : "Neg");
		            String estatusPlanta3 = (vPlanta3[i].toString().equals("1") ? "Pos" : "Neg");
		            String estatusPlanta4 = (vPlanta4[i].toString().equals("1") ? "Pos" : "Neg");
		            String estatusPlanta5 = (vPlanta5[i].toString().equals("1") ? "Pos" : "Neg");
		            
		        	html += "<tr>";
			        html += "<th>"+vInd[i].toString()+"</th>";
			        html += "<td>"+(estatusPlanta1)+"</td>";
			        html += "<td>"+(estatusPlanta2)+"</td>";
			        html += "<td>"+(estatusPlanta3)+"</td>";
			        html += "<td>"+(estatusPlanta4)+"</td>";
			        html += "<td>"+(estatusPlanta5)+"</td>";
			        // i is the position in the lists, not the point number from vInd shown in the
			        // first column.
			        html += "<th><input type=\"button\" value=\"x\" style=\"background-color:red;color:white;border:none;\" onclick=\"jsDelete("+i+")\" /></th>";
		        	html += "</tr>";
		        }
		        html += "</tbody>";
		        html += "<tfoot>";
		        html += "<tr>";
		        html += "<th colspan='6'>Totales: "+ vLat.length + " Puntos </th>";
		        html += "<th></th>";
		        html += "</tr>";
		        html += "</tfoot>";
	    	}
	    	else{
	    		html += "</tbody>";
	    	}
	    	
	        html += "</table>";
	        html += "</div>";
	        html += "</body>";
	    	html += "</html>";
	    	
	    	return html;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		html  = "<!DOCTYPE HTML>";
    		html += "<html><body>Hubo un error al tratar de mostrar los datos.</body></html>";
    		func.alert(html);
    		return html;
    	}
    }
    
    
    //Clase para conocer los cambios en la ubicacion
    public class MyLocationListener implements LocationListener {
        
    	/**
    	 * Runs for each GPS location update. It marks the provider as usable, shows the
    	 * coordinates with four decimals (19.432608 shows as 19.4326) and re-runs checkAccuracy
    	 * with the new accuracy. The SYS_VALUES coordinate slots are written only after that
    	 * check, and they are what saves and validation read. The satellite time comes from the
    	 * update's timestamp, and the distance label is refreshed once a field is loaded.
    	 */
    	@Override
        public void onLocationChanged(Location loc) {
    		try{
	        	hasGPS = true;
	        	hasGPSLock = true;
	        	
	        	TextView txtLat = (TextView) findViewById(R.id.txtLat);
	        	TextView txtLon = (TextView) findViewById(R.id.txtLon);
	        	TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
	        	
	        	txtLat.setText(String.valueOf(format.format(loc.getLatitude())));
	        	txtLon.setText(String.valueOf(format.format(loc.getLongitude())));
	            txtAcc.setText(String.valueOf(format.format(loc.getAccuracy())));
	            
	            accuracy = loc.getAccuracy();
	            checkAccuracy();
	            
	            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] = String.valueOf(loc.getLatitude()).replace(",", ".");
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] = String.valueOf(loc.getLongitude()).replace(",", ".");
	            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)] = String.valueOf(loc.getAccuracy()).replace(",", ".");
	            
	            Date date = new Date(loc.getTime());
	            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomHoraSat)] = String.valueOf(formatFecha.format(date)).replace(",", ".");
	            
	            // txtVal4 is the distance label filled by getDistance.
	            if(qrRead)
	            	getDistance(txtVal4);
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
        }

        /**
         * Resets every GPS flag and puts accuracy back to its start value, so the inputs stay
         * locked until the provider returns and a later update passes checkAccuracy.
         */
        @Override
        public void onProviderDisabled(String provider) {
        	func.alert(getString(R.string.msg_habilitar_GPS));
        	func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
        	
        	hasGPS = false;
        	hasGPSLock = false;
        	accuracy = 10000;
        	hasAccuracy = false;
        	habilitar(false);
        	noGPS();
        }


        /**
         * hasAccuracy is cleared before the branch, so enabling the provider alone never unlocks
         * the inputs; a following update has to pass checkAccuracy. hasGPSLock keeps its previous
         * value.
         */
        @Override
        public void onProviderEnabled(String provider) { 
        	hasAccuracy = false;
        	hasGPS = true;
        	
        	func.alert(getString(R.string.msg_GPS_activado));
        	
        	if(qrRead){
        		if(hasAccuracy){
        			func.setMsg("", lblInfoTop, lblInfoBottom);
        			habilitar(true);
        		}
        		else{
        			func.setMsg(getString(R.string.edo_esperando_precision), lblInfoTop, lblInfoBottom);
        			habilitar(false);
        		}
        	}
        	else{
        		func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
        		habilitar(false);
        	}
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }
    /**
     * optActualizar reloads the fenology table and spinner, optActualizarUbicaciones refreshes the
     * location catalog and reads its row count, optSubir and optRevisar open other screens, and
     * optSalir finishes and ends the process. About, unknown items and a failed catalog refresh
     * fall through to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	try{
	    	switch (item.getItemId()) {
	    	
			case R.id.optActualizar:
				try{
					func.updateTable("fenologias");
					
					Spinner cboFenologias = (Spinner) findViewById(R.id.cboFenologias);
					
					func.fillComboFromTable(dbH, "fenologias", cboFenologias);
					
					return true;
				}
				catch(Exception e){
					e.printStackTrace();
					return false;
				}
				
			case R.id.optActualizarUbicaciones:
				try{
					String tabla = Constants.cat_ubicaciones_name;
					
					func.updateTable(tabla, true);
					
					TextView lblUbicInfo = (TextView) findViewById(R.id.lblUbicInfo);
					Cursor contador = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
					int numUbicaciones = 0;
					if(contador.moveToFirst()) {
						numUbicaciones = contador.getInt(0);
					}
					contador.close();
					
					return true;
				}
				catch(Exception e){
					e.printStackTrace();
					break;
				}
				
	    	case R.id.optSubir:
	    		subirDatos();
	    		return true;
	    	
	    	case R.id.optRevisar:
				revision();
				return true;
	    		
	    	case R.id.optAbout:
	    		func.showAbout(cntxt);
				break;
				
	    	case R.id.optSalir:
	    		this.finish();
	    		// Ending the process also discards the static state held in Constants.
	    		android.os.Process.killProcess(android.os.Process.myPid()); 
				return true;
				
	    	default:
	    		break;
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Applies the layout for the current activity type whatever value is, then enables or disables
     * the inputs. Type 1 shows the inspection section and hides fenology and the table; for a new
     * field it also shows the reference box and blocks switching to type 2. Other types show
     * fenology, the point section and the table. value then turns the spinner, the five toggles,
     * both buttons and the WebView on or off together.
     */
    public void habilitar(boolean value){
    	try{
    		if(Constants.tipoActividad == 1){
    			if(Constants.CampoNuevo == 1){
    				RadioButton r2 = (RadioButton) findViewById(R.id.rdbActTwo);
    				r2.setEnabled(false);
    				
    				LinearLayout d1 = (LinearLayout) findViewById(R.id.DivReferencia);
    				d1.setVisibility(View.VISIBLE);
    			}
    			else{
    				RadioButton r2 = (RadioButton) findViewById(R.id.rdbActTwo);
    				r2.setEnabled(true);
    				
    				LinearLayout d1 = (LinearLayout) findViewById(R.id.DivReferencia);
    				d1.setVisibility(View.GONE);
    			}
    			
    			LinearLayout d2 = (LinearLayout) findViewById(R.id.DivFenologia);
    			d2.setVisibility(View.GONE);
    			
    			LinearLayout d3 = (LinearLayout) findViewById(R.id.divInfoCapturaTipo1);
    			d3.setVisibility(View.VISIBLE);
    			
    			LinearLayout d4 = (LinearLayout) findViewById(R.id.divInfoCapturaTipo2);
    			d4.setVisibility(View.GONE);
    			
    			View h3 = findViewById(R.id.hr3);
    			h3.setVisibility(View.GONE);
    			
    			WebView wv1 = (WebView) findViewById(R.id.wbv);
    			wv1.setVisibility(View.GONE);
    		}
    		else{
    			LinearLayout d2 = (LinearLayout) findViewById(R.id.DivFenologia);
    			d2.setVisibility(View.VISIBLE);
    			
    			LinearLayout d3 = (LinearLayout) findViewById(R.id.divInfoCapturaTipo1);
    			d3.setVisibility(View.GONE);
    			
    			LinearLayout d4 = (LinearLayout) findViewById(R.id.divInfoCapturaTipo2);
    			d4.setVisibility(View.VISIBLE);
    			
    			View h3 = findViewById(R.id.hr3);
    			h3.setVisibility(View.VISIBLE);
    			
    			WebView wv1 = (WebView) findViewById(R.id.wbv);
    			wv1.setVisibility(View.VISIBLE);
    		}
    		
    		Spinner cbo1 = (Spinner) findViewById(R.id.cboFenologias);
    		cbo1.setClickable(value);
    		cbo1.setEnabled(value);	
    		
    		ToggleButton toggle;
    		
    		toggle = (ToggleButton) findViewById(R.id.swPlanta1);
    		toggle.setClickable(value);
    		toggle.setEnabled(value);
    		
    		toggle = (ToggleButton) findViewById(R.id.swPlanta2);
    		toggle.setClickable(value);
    		toggle.setEnabled(value);	
    		
    		toggle = (ToggleButton) findViewById(R.id.swPlanta3);
    		toggle.setClickable(value);
    		toggle.setEnabled(value);	
    		
    		toggle = (ToggleButton) findViewById(R.id.swPlanta4);
    		toggle.setClickable(value);
    		toggle.setEnabled(value);	
    		
    		toggle = (ToggleButton) findViewById(R.id.swPlanta5);
    		toggle.setClickable(value);
    		toggle.setEnabled(value);	
    		
    		Button btn1 = (Button) findViewById(R.id.btnSavePoint);
    		btn1.setClickable(value);
    		btn1.setEnabled(value);
    		
    		Button btn2 = (Button) findViewById(R.id.btnGlobal);
    		btn2.setClickable(value);
    		btn2.setEnabled(value);
    		
    		WebView wb1 = (WebView) findViewById(R.id.wbv);
    		wb1.setClickable(value);
    		wb1.setEnabled(value);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Resets the screen for a new field. It rebuilds func and dbH, registers for GPS updates with
     * no minimum time or distance, fixes '.' as the decimal separator, and clears labels, toggles
     * and point lists. The imei slot is filled and id set to -1, so the next save inserts a row.
     * lblInfoTop is looked up before checkAccuracy, which reads its text. qrRead and hasGPSLock
     * both end false, so the inputs stay locked until a field is loaded and a new update arrives.
     */
    private void setDefaults(){
    	try{
        	cntxt = this;
        	func = new FuncionesGenerales(cntxt);
        	dbH=new DBHelper(this.getApplicationContext(),Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
	    	mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
	    	mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mllistener);
	    	
	    	if (mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER)){
	    		hasGPS = true;
	    	}
	    	else{
	    		hasGPS = false;
	    	}
	    	
	    	
	    	
	    	DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());

	    	otherSymbols.setDecimalSeparator('.');
	    	otherSymbols.setGroupingSeparator(',');

	    	format = new DecimalFormat("#.####", otherSymbols);
	    	format2 = new DecimalFormat("#.##", otherSymbols);
	    	
	    	func.setDefaults();
	    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
	    	lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
	    	hasAccuracy = false;
	    	checkAccuracy();
	    	btnGlobal = (Button) findViewById(R.id.btnGlobal);
	    	txtVal1 = (TextView) findViewById(R.id.txtVal1);
	    	txtVal2 = (TextView) findViewById(R.id.txtVal2);
	    	txtVal3 = (TextView) findViewById(R.id.txtVal3);
	    	txtVal4 = (TextView) findViewById(R.id.txtVal4);
	    	
	    	txtVal1.setText("---");
	    	txtVal2.setText("---");
	    	txtVal3.setText("---");
	    	txtVal4.setText("---");
	    	
	    	lblNoPlantas = (TextView) findViewById(R.id.lblNoPlantas);
	    	lblNoPlantas.setText("Punto 1:");
	    	
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = func.getIMEI();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
	    	
	    	hasGPSLock=false;
	    	
	    	rdgGrupo = (RadioGroup) findViewById(R.id.rdgActividad);
	        // Switching the activity radio re-runs checkAccuracy, which calls habilitar and swaps
	        // the visible sections for the chosen type.
	        rdgGrupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	                // checkedId is the RadioButton selected

	                switch (checkedId) {
	                    case R.id.rdbActOne:
	                    	Constants.tipoActividad = 1;
	                    	checkAccuracy();
	                        break;
	                    case R.id.rdbActTwo:
	                    	Constants.tipoActividad = 2;
	                    	checkAccuracy();
	                        break;
	                }
	            }
	        });
	        
    	
	    	clearTextBox();
	    	clearVectors();
	    	
	    	// Set before the table is drawn, since setHTMLVal and getHTMLVal both read
	    	// Constants.numeroDeLineas.
	    	func.setNumeroDeLineas();
	    	
	    	wbv = (WebView) findViewById(R.id.wbv);
			_htmlval = getHTMLVal();
			setHTMLVal(wbv, _htmlval);
			
			Spinner cboFenologias = (Spinner) findViewById(R.id.cboFenologias);
			func.fillComboFromTable(dbH, "fenologias", cboFenologias);
			
			qrRead = false;
			if(!qrRead){
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
			}
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Shows the QR error alert when getQRParams cannot load the scanned text.
     */
    private void setDefaultsQR(String qr){
    	if(!getQRParams(qr))
    		func.alert(getString(R.string.msg_error_QR));	
    }
    
    /**
     * Loads a field from the location catalog by id instead of a scan: columns y and x give
     * latitude and longitude, and name and superficie fill the labels. QR_AreaID is not read here,
     * so setLimits sees whatever value it already held. A missing row or an exception leaves
     * qrRead false, and finally closes the cursor whichever branch returns.
     */
    private boolean setDefaultsSel(int id_ubicacion){
    	
    	Cursor cur = dbH.selectRecordFromUbicaciones(String.valueOf(id_ubicacion));
    	
    	try{
	    	if (cur.moveToFirst()) {
		          
	    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)]=String.valueOf(id_ubicacion);
	    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";
			          
	    		Constants.QR_Lat = cur.getFloat(cur.getColumnIndex("y"));
	        	Constants.QR_Lon = cur.getFloat(cur.getColumnIndex("x"));
	        	Constants.QR_Name = cur.getString(cur.getColumnIndex("name"));
	        	Constants.QR_AreaName = cur.getString(cur.getColumnIndex("superficie"));
	        	
	        	setLimits();
	        	
	        	if (setTopInfo()){
		        	qrRead = true;
		        	return true;
		          }
		          else{
		        	qrRead = false;
		            return false;
		          }
	    	}
	    	else{
	    		func.alert(getString(R.string.msg_error_ubicacion));
	    		qrRead = false;
	    		return false;
	    	}
	        
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		qrRead = false;
    		return false;
    	}
    	finally{
    		cur.close();
    	}
    }
    
    /**
     * Prepares a field that is not in the catalog: identifier -1, the generic name, area "0" and
     * fixed nonzero coordinates, so setTopInfo's zero-coordinate alert does not fire. The distance
     * shown later is measured to those fixed coordinates.
     */
    private boolean setDefaultsNuevo(){
    	
	        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)]=String.valueOf(-1);
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";
		          
	    	Constants.QR_Lat = 1;
	    	Constants.QR_Lon = -1;
	    	Constants.QR_Name = "Campo Gen\u00e9rico";
	    	Constants.QR_AreaName = "0";
	        	
	        setLimits();
	        	
	        if (setTopInfo()){
		      	qrRead = true;
		       	return true;
		    }
		    else{
		       	qrRead = false;
		      	return false;
		    }
    	
    }
    
    
    /**
     * Empties all twelve point lists together, so they stay aligned at length zero.
     */
    public void clearVectors(){
		Constants.vLat.clear();
        Constants.vLon.clear();
        Constants.vAcc.clear();
        Constants.vInd.clear();
        Constants.vDist.clear();
        Constants.vHoraSat.clear();
        Constants.vFechaHora.clear();
        
        Constants.vPlanta1.clear();
        Constants.vPlanta2.clear();
        Constants.vPlanta3.clear();
        Constants.vPlanta4.clear();
        Constants.vPlanta5.clear();
    }
    
    /**
     * Shows the loaded field, sets the lock state and resumes today's record when there is one. A
     * zero coordinate only triggers an alert, and the coordinate label lists longitude before
     * latitude. func.checkIfExists is given today's fecha, this field's identifier and "3"; for a
     * positive id, activity type 2 is forced with type 1 disabled, the record and its points are
     * loaded, and the label shows the next point number. It returns false only on an exception.
     */
    private boolean setTopInfo(){    	
    	try{
	        if(Constants.QR_Lat==0 || Constants.QR_Lon==0)
	        	func.alert("Latitud y/o Longitud erronea en QR");
	        
	        txtVal1 = (TextView) findViewById(R.id.txtVal1);
	    	txtVal2 = (TextView) findViewById(R.id.txtVal2);
	    	txtVal3 = (TextView) findViewById(R.id.txtVal3);
	    	txtVal4 = (TextView) findViewById(R.id.txtVal4);
	    	
	    	txtVal1.setText(Constants.QR_Name);
	        txtVal2.setText(Constants.QR_AreaName);
	        txtVal3.setText("( " + String.valueOf(format.format(Constants.QR_Lon)) + ", " + String.valueOf(format.format(Constants.QR_Lat)) + " )");
	        
	        if(hasGPS && hasGPSLock){
	        	getDistance(txtVal4);
	        	if(hasAccuracy == false){
	        		this.habilitar(false);
	        		func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
	        	}
	        	else{
	        		this.habilitar(true);
	        		func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
	        	}
	        }
	        else{
	        	this.habilitar(false);
	        	if(!hasGPS)
	        		func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
	        	else
	        		func.setMsg(getString(R.string.msg_esperando_posicion), lblInfoTop, lblInfoBottom);
	        }
	        
	        //Si ya existe un registro del dia para este campo se continua con el
    		int id_registro = func.checkIfExists(dbH, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")], Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)], "3");
    		ID_REGISTRO = id_registro;
    		
    		if(id_registro > 0){
        		RadioButton r1 = (RadioButton) findViewById(R.id.rdbActOne);
				r1.setEnabled(false);
	        	
				rdgGrupo.check(R.id.rdbActTwo);
				Constants.tipoActividad = 2;
				
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]= String.valueOf(id_registro);
				fillFormFromDB(id_registro);
				
				// Four loaded points, for example, make the label read "Punto 5:".
				Integer num_plantas = Constants.vInd.size() + 1;
				
				TextView lblNoPlantas = (TextView) findViewById(R.id.lblNoPlantas);
				lblNoPlantas.setText("Punto " + num_plantas + ":");
        	}
    		
        	return true;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Enables and shows the view, or disables it and removes it from the layout with GONE.
     */
    private void setVisible(View vista, Boolean value){
        vista.setEnabled(value);
        vista.setClickable(value);
        if(value)
            vista.setVisibility(View.VISIBLE);
        else
            vista.setVisibility(View.GONE);
    }
    
    /**
     * Each QR_AreaID case, including any other value, sets registrosObligados to false and
     * numeroDeRegistros to 5.
     */
    private void setLimits(){
    	if(Constants.QR_AreaID == 1){
        	Constants.registrosObligados = false;
        	Constants.numeroDeRegistros = 5;
        }
        else if(Constants.QR_AreaID == 2){
        	Constants.registrosObligados = false;
        	Constants.numeroDeRegistros = 5;
        }
        else{
        	Constants.registrosObligados = false;
        	Constants.numeroDeRegistros = 5;
        }
    }
}
