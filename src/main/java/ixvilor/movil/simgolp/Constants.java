/*
 * Holds the app's settings and shared state as static members: the SQLite schema and table names,
 * validation ranges, QR position indexes, server endpoint URLs and a set of string vectors. Fields
 * without final are global mutable state that any class can reassign, so their initial values are
 * only starting defaults; the private constructor keeps the class from being instantiated.
 */
package ixvilor.movil.simgolp;

import java.util.Vector;

public final class Constants {

	//BASE DE DATOS DE SQLite
	public static final String SQLITE_DB_NAME = "db_SIMSORGO";
	public static final int SQLITE_DB_VERSION = 1;
	public static final String table1 = "registros";
	/**
	 * IF NOT EXISTS makes this statement harmless on a database that already has the table, and
	 * DBHelper runs it from both onCreate and onUpgrade. The status column is the one DBHelper
	 * sets to 2 in regresarTodos and filters in its status queries.
	 */
	public static final String CreateQry= "CREATE TABLE IF NOT EXISTS registros(id integer primary key autoincrement," +
			"imei text,fecha text,fechaHora text,longitud real,latitud real,hora_sat text,accuracy real,distancia_qr real," +
			"updated text,status int,campo_id int,fenologia_id int,tipo_actividad int,referencia text,result_inspeccion int," +
			"pt_ind text,pt_lon text,pt_lat text,pt_dist text,pt_acc text,pt_fecha_hora text,pt_planta1 text,pt_planta2 text," +
			"pt_planta3 text,pt_planta4 text,pt_planta5 text,tot_plantas int,tot_plantas_inf int,infestacion REAL)";
	public static final String GPSProv = "gps";
	//ENLLAVAMIENTO MAESTRO
	public static int QR_AreaID = 0;
	public static String QR_AreaName = "";
	public static String QR_Name = "";
	public static float QR_Lat = 0;
	public static float QR_Lon = 0;
	//APL_ACTIVITIES NUMBERINGS
	public static final int qrIDPosition = 0;
	public static final int qrNamePosition = 3;
	public static final int qrLatPosition = 4;
	public static final int qrLonPosition = 5;
	public static final int qrAreaIDPosition = 6;
	public static final int qrAreaNamePosition = 7;
	//TIPOS DE ACTIVIDAD
	public static int tipoActividad = 1;
	//SUPERFICIE
	public static final double minSuperficie = 0.0001;//Superficie mínima
	public static final double maxSuperficie = 800;//Superficie máxima
	//NOMBRE DE LA APP
	public static final String SYS_APP_NAME = "SIMSORGO";
	//ALGUNOS CONTADORES
	public static int numeroDeLineas = 5;
	public static int numeroDeRegistros = 5;
	public static int CampoNuevo = 0;
	//MAXIMA CANTIDAD DE INPUT
	public static int valMaxInput = 10000;
	public static int wbFontSize = 12;
	//CATALOGOS LISTA
	public static final int numeroDeCatalogos = 1;
	public static boolean cat_ubicaciones = true;
	// TABLA ubicaciones
	public static String cat_ubicaciones_name = "campos";
	public static boolean registrosObligados = false;
	/** RANGOS PARA VALIDACION DE UBICACIONES */
	public static double lastLatitud = -9999;
	public static double lastLongitud = -9999;
	public static double lastAccuracy =-9999;
	/**
	 * DBHelper.getNearlyPoints divides these by 111000 metres per degree to get a search
	 * half-width in degrees, so 500 becomes about 0.0045 degrees.
	 */
	public static double distLat = 500;
	public static double distLon = 500;
	public static boolean isDebuggable = false;
	public static float valorReferencia = 5;
	//VARIABLES DE BASE DE DATOS LOCAL
	public static final String[] SYS_FIELDS = new String[30];
	public static final String[] SYS_VALUES = new String[30];
	public static final String[] SYS_TYPES = new String[30];
	/**
	 * DBHelper keeps a separate static array of the same size for its catalog names rather than
	 * writing into this one.
	 */
	public static final String[] DB_CATALOGOS = new String[numeroDeCatalogos];

	//URLS
	//DOMINIO
	public static final String HOST = System.getProperty("simsorgo.host", "app-server.example");
	/** https; el ajuste simsorgo.esquema lo cambia solo para el sustituto local de stubs/, que habla http. */
	public static final String ESQUEMA = System.getProperty("simsorgo.esquema", "https");
	//ARCHIVOS
	public static final String SYS_URL = ESQUEMA + "://"+ HOST +"/android.php/simsorgo/guardaRegistro";
	public static final String SYS_URL_UF = ESQUEMA + "://"+ HOST +"/android.php/simsorgo/uploadFile";
	public static final String SYS_URL_UPDTABLE = ESQUEMA + "://"+ HOST +"/android.php/simsorgo/updateTable";
	public static final String SYS_URL_UPDTABLEUBIC = ESQUEMA + "://"+ HOST +"/android.php/simsorgo/updateTableUbic";
	public static final String SYS_CONTROLLER_NAME = "simsorgo";
	public static final int SYS_PARAM_NUMBER = 30;
	public static final int SYS_PARAM_DEFAULT_NUMBER = 11;

	/**
	 * final fixes only the references, so elements can still be added and removed. Vector
	 * synchronises each single call, but a series of calls across several of these vectors is not
	 * atomic as a whole.
	 */
	public static final Vector<String> vLat = new Vector();
	public static final Vector<String> vLon = new Vector();
	public static final Vector<String> vAcc = new Vector();
	public static final Vector<String> vInd = new Vector();
	public static final Vector<String> vDist = new Vector();
	public static final Vector<String> vHoraSat = new Vector();
	public static final Vector<String> vFechaHora = new Vector();
	public static final Vector<String> vPlanta1 = new Vector();
	public static final Vector<String> vPlanta2 = new Vector();
	public static final Vector<String> vPlanta3 = new Vector();
	public static final Vector<String> vPlanta4 = new Vector();
	public static final Vector<String> vPlanta5 = new Vector();

	public static final Float MIN_ACCURACY = Float.valueOf(1000);
	public static long mTimeInterval = 10000L;

	//Prevents instantiation
	private Constants() {
	}
}
