/*
 * Main screen for starting a record. It follows GPS fixes, shows the coordinates and accuracy, and
 * lists nearby locations from DBHelper. It opens registro by QR scan, by list selection or as a
 * new entry. Each fix is written as strings into the shared Constants.SYS_VALUES, at the slots
 * whose names sit at the same index in Constants.SYS_FIELDS, and is read back from there for the
 * nearby-points query. setDefaults opens the database, subscribes mlocListener to GPS and
 * refreshes the location count and status label; it runs in onCreate and again on return from the
 * review screen, and onDestroy unsubscribes the listener.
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
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;

public class seleccion extends Activity {
	//Declaración de variables:
	FuncionesGenerales func;
	Context cntxt; 

	TextView lblInfoTop;
	
	DBHelper dbH;
	LocationManager mlocManager;
	/**
	 * Created once with the activity, so the same listener object is the one registered in
	 * setDefaults and removed in onDestroy.
	 */
	LocationListener mlocListener = new MyLocationListener();
	/**
	 * arr holds the rows built by fillList for the nearby list; the click handler reads
	 * arr[position][0] as the location id, so arr has to stay in step with the list's contents.
	 */
	String arr[][], datos[];
	int ids[];
	ListView lv;
	
	public boolean qrRead = false, hasGPS = false;
	/**
	 * accuracy starts at 10000 and is put back to that value when GPS is disabled; checkAccuracy
	 * compares it against Constants.MIN_ACCURACY.
	 */
	float accuracy = 10000f, QR_Lat = 0f, QR_Lon = 0f;
	boolean hasAccuracy = false;
	
	/**
	 * Keys looked up in Constants.SYS_FIELDS to find the matching slot of Constants.SYS_VALUES.
	 */
	String nomLatitud = "latitud", nomLongitud = "longitud", nomAccuracy = "accuracy", nomDistancia = "distancia_qr"; //Nombre de variables de trabajo:
	String nomIdentif = "campo_id";

	/**
	 * Up to four decimals, e.g. 19.432608 shows as 19.4326; format2 keeps two decimals and format3
	 * adds thousands grouping.
	 */
	DecimalFormat format = new DecimalFormat("#.####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
	    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    	StrictMode.setThreadPolicy(policy); 
	    	
			setContentView(R.layout.seleccion);
			
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			
	    	// Returning right after finish() keeps setDefaults, and therefore the GPS
	    	// subscription, from running.
	    	if(func.getIMEI() == null){ finish(); return; }
	    	//----------------------------
			
			this.setDefaults();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.seleccion, menu);
		return true;
	}
	
	private void subirDatos(){
		Intent intent = new Intent(getApplicationContext(), SubirDatos.class);
		
		// Request codes: 1 is the QR scan, 2 is the upload and 3 is the review; onActivityResult
		// acts only on 1 and 3.
		startActivityForResult(intent, 2);
	}
	
	private void revision(){
		Intent intent = new Intent(getApplicationContext(), mostrar.class);
		
		startActivityForResult(intent, 3);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
		    switch(item.getItemId()) {
	        case R.id.optSubir:
	        	subirDatos();
	            return true;
	        case R.id.optSalir:
	        	this.finish();
	        	// Killing its own process ends the whole app, not only this screen.
	        	android.os.Process.killProcess(android.os.Process.myPid());//Para matar aplicacion...
	            return true;
	        case R.id.optActualizar:
	        	try {
					String nomTabla = "fenologias";
					func.updateTable(nomTabla);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
	        case R.id.optActualizarUbicaciones:
	        	try {
					String nomTabla = Constants.cat_ubicaciones_name;
					// Reloads the locations catalog, then recounts its rows so that lblUbicInfo
					// shows the new total through the formatted string resource; a failure breaks
					// out to the super call.
					func.updateTable(nomTabla, true);
					
					TextView tv = (TextView) findViewById(R.id.lblUbicInfo);
		            
		            Cursor csr = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
		            int val = 0;
		            if(csr.moveToFirst()){ val = csr.getInt(0); }
		            csr.close();
					
		            tv.setText(getString(R.string.lblUbicInfo, val));
		            return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        case R.id.optAbout:
	        	func.showAbout(cntxt);
	            break;
	        case R.id.optRevisar:
	        	revision();
	            return true;
		    }
		    
		    return super.onOptionsItemSelected(item);
		} catch (Exception e) {
			e.printStackTrace();
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Clears the coordinate fields and empties the nearby list until a fix arrives.
	 */
	private void noGPS(){
		TextView lat = (TextView) findViewById(R.id.txtLat);
		TextView lon = (TextView) findViewById(R.id.txtLon);
		TextView acc = (TextView) findViewById(R.id.txtAcc);
		
        lat.setText("");
        lon.setText("");
        acc.setText("");
		
		lv = (ListView) findViewById(R.id.listPoints);
		lv.setAdapter(null);
	}
	
	/**
	 * Sends the zxing SCAN intent; if no app can handle it, startActivityForResult throws, and the
	 * catch alerts the user and opens a store search for a scanner.
	 */
	public void fnLeerQR(View view){
		Intent i = new Intent("com.google.zxing.client.android.SCAN");
		
		try {
			startActivityForResult(i, 1); //Se pide el resultado... vea onActivityResult
		} catch (Exception e) {
        	func.alert(getString(R.string.msg_error_no_lector));
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=barcode%20scanner%20zxing%20team")));
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//------------[Cuando termine de hacerse algo]----------------------------------
    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
    	
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning child activity clears the QR flag.
        qrRead = false;
        
    	String idstr;//Resultado para ubicaciones
        
        switch (requestCode) {//Selecion de opcion a realizar
        	case 1: //-----------------------[Leer QR]-----------------------------------------------------  
            if (resultCode == RESULT_OK) {
				 // Prefixing "" turns a missing SCAN_RESULT into the text "null" instead of a null
				 // reference.
				 idstr = "" + data.getStringExtra("SCAN_RESULT");
            	
            	//Ir directamente al registro
            	iniciarConQR(idstr);
	        }
            break;
            // Returning from mostrar reruns setDefaults, which requests location updates again
            // for the same listener.
            case 3:
            	setDefaults();
            	break;
            default:
            	break;
        }
    }
    
    /**
     * Opens registro with method "qr" and the scanned text; this screen does not interpret the
     * text.
     */
    public void iniciarConQR(String idstr){
    	//Iniciar el registro
    	Intent registro = new Intent(getApplicationContext(), registro.class);
    	registro.putExtra("method", "qr");
    	registro.putExtra("qr", idstr);
    	
        startActivity(registro);
    }
	
	/**
	 * An inner class, so it can update this activity's views and fields directly on each GPS
	 * callback.
	 */
	public class MyLocationListener implements LocationListener{
		private LocationListener mListener;
		
		@Override
		public void onLocationChanged(Location loc) {
			try{
				// With hasGPS false a fix only updates the message; setDefaults and the provider
				// callbacks set the flag.
				if(hasGPS){
					TextView txtLat = (TextView) findViewById(R.id.txtLat);
					TextView txtLon = (TextView) findViewById(R.id.txtLon);
					TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
					
					txtLat.setText(String.valueOf(format.format(loc.getLatitude())));
					txtLon.setText(String.valueOf(format.format(loc.getLongitude())));
					txtAcc.setText(String.valueOf(format.format(loc.getAccuracy())));
					// Location.getAccuracy is in meters, and checkAccuracy compares it right after
					// it is stored.
					accuracy = loc.getAccuracy();
					checkAccuracy();
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] = String.valueOf(loc.getLongitude());
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] = String.valueOf(loc.getLatitude());
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)] = String.valueOf(loc.getAccuracy());
					
					// getNearlyPoints takes latitude then longitude, whereas fillList below takes
					// longitude then latitude; swapping either order would shift the search.
					Cursor csr = dbH.getNearlyPoints(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]),
							Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]));
				
					lv = (ListView) findViewById(R.id.listPoints);
					if(csr.moveToFirst()){
						arr = null;
						// arr is rebuilt on every fix and the click listener is reattached, so a
						// tap always reads the latest rows.
						arr = func.fillList(csr, lv, Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]),
								Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));
						
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { //'Listener' para la lista de puntos cercanos
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								iniciarConSeleccion(Integer.valueOf(arr[position][0]));
							}
						});
					}else{lv.setAdapter(null); csr.close();}
					
				}else{
			    	func.setMsg(getString(R.string.msg_GPS_activado));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Disabling GPS clears the GPS and accuracy flags and the shown coordinates, so no
			// selection proceeds on a stale position.
			func.alert(getString(R.string.msg_habilitar_GPS));
	    	func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop);//Actualiza información en la etiqueta del lblTop
	    	hasGPS = false;
	    	hasAccuracy = false;
	    	accuracy = 10000f; //Para que se deshabiliten (ver checkAccuracy)
	    	habilitar(false);
	    	noGPS();
		}

		@Override
		public void onProviderEnabled(String provider) {
			// hasAccuracy is cleared so the next fix is checked again; accuracy keeps its old
			// value until that fix arrives.
			hasAccuracy = false;
	    	hasGPS = true;
			func.alert(getString(R.string.msg_GPS_activado));
			func.setMsg(getString(R.string.msg_GPS_activado), lblInfoTop);//Actualiza información en la etiqueta del lblTop
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	}
	
	/**
	 * Opens registro with method "list" and an int id_ubic, whereas iniciarConNuevo sends id_ubic
	 * as the String "0".
	 */
	public void iniciarConSeleccion(int id){
    	//Iniciar el registro
    	Intent registro = new Intent(getApplicationContext(), registro.class);
    	registro.putExtra("method", "list");
    	registro.putExtra("id_ubic", id);
    	
        startActivity(registro);
	}
	
	public void iniciarConNuevo(View v){
    	Intent registro = new Intent(getApplicationContext(), registro.class);
    	registro.putExtra("method", "nuevo");
    	registro.putExtra("id_ubic", "0");
    	
        startActivity(registro);
	}
	
	/**
	 * Within MIN_ACCURACY, the label shows ready if a QR has been read and the waiting-for-QR
	 * message otherwise, and hasAccuracy becomes true. Otherwise the label becomes the precision
	 * message only if it is empty or shows ready or GPS-activated, so other warnings stay visible;
	 * e.g. accuracy 10000 with an empty label gives the precision message.
	 */
	private void checkAccuracy(){
		if(accuracy <= Constants.MIN_ACCURACY){
			habilitar(true);
			if(!qrRead){
				func.setMsg(getString(R.string.msg_esperando_lectura_QR2), lblInfoTop);
				habilitar(false);
			}else{
				func.setMsg(getString(R.string.msg_listo), lblInfoTop);
			}
			hasAccuracy = true;
		}else{
			hasAccuracy = false;
			habilitar(false);
			if(lblInfoTop.getText().toString().equals("") ||
					lblInfoTop.getText().toString().equals(getString(R.string.msg_listo)) ||
					lblInfoTop.getText().toString().equals(getString(R.string.msg_GPS_activado))){
				func.setMsg(getString(R.string.msg_precision), lblInfoTop);
			}
		}
	}
	
	private void setDefaults(){
		try {
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			// Closes the previous helper before opening a new one, since this method runs again on
			// return from the review screen.
			if(dbH != null){ dbH.close(); }
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION); //Database
			
			mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);//Recuperacion del GPS del dispositivo
	    	//-------------------------------------------		   
	    	mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, mlocListener);//Actualiza la posicion cada vez que cambie el gps
	    	noGPS();

	    	if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
          	  	hasGPS = true;
            } else {
            	hasGPS = false;
            }

	    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
	    	
	    	// Forgets any earlier QR position and puts the label back to waiting for a QR read.
	    	QR_Lat = 0f;
	    	QR_Lon = 0f;
	    	qrRead = false;
			if(!qrRead){
				func.setMsg(getString(R.string.msg_esperando_lectura_QR2), lblInfoTop);
			}
			
			// When the locations catalog is enabled and its table is empty, it is downloaded once
			// here.
			if(Constants.cat_ubicaciones){
				Cursor csr = dbH.selectFromTabla(Constants.cat_ubicaciones_name);
				if(!csr.moveToFirst()){
					func.updateTable(Constants.cat_ubicaciones_name, true);
				}
				csr.close();
			}
			
			TextView tv = (TextView) findViewById(R.id.lblUbicInfo);
            
            Cursor csr = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
            int val = 0;
            if(csr.moveToFirst()){ val = csr.getInt(0); }
            csr.close();
			
            tv.setText(getString(R.string.lblUbicInfo, val));
	    	
	    	func.setDefaults();
	    	
			//Actualizar el lblTop
        	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);//Identifica la etiqueta [lblInfoTop] la cual se actualiza para dar informacion
        	
	    	// hasAccuracy is cleared before checkAccuracy so the label and flag are re-derived
	    	// from the current accuracy, which is 10000 on first launch.
	    	hasAccuracy = false;
	    	checkAccuracy();
        	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	// Stores the device id in the imei slot, and the id slot is set to "-1" for screens
        	// that read these shared values.
        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = tm.getDeviceId(); //Asignarle el IMEI a la variable correspondiente.
        	
        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
        	
        	noGPS();
        	
        	func.setNumeroDeLineas();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void habilitar(boolean bool){
	}

}
