/*
 * Uploads the local SQLite rows whose Status is 2 to a remote URL as name/value parameters, and
 * shows how many such rows remain. onCreate counts the pending rows and shows that count.
 * fnCargarDatos opens a cursor over those rows and hands it to the CargarDatos background task.
 * That task sends each row, sets Status to 1 on rows the server accepts, advances a progress
 * dialog, and at the end recounts and refreshes the label. The menu can also upload the whole
 * database file keyed by the device id, open the review screen, show the about box, or end the
 * process.
 */
package ixvilor.movil.simgolp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
    int delay = 40;
    int maxBarValue = 200;
    int typeBar = 1;
    Context cntxt;

    // Datos de DBHelper
    private DBHelper dbH;
    /**
     * Cached count of Status 2 rows shown by updateLegend; it is refreshed only in onCreate and
     * after each upload run.
     */
    private int NUM_REG;
    /**
     * Rows accepted by the server in the current run; onPreExecute resets it to 0, and
     * doInBackground increments it once per row set to Status 1.
     */
    private int RegInsertados = 0;
	private String[] SYS_FIELDS;
	private String[] SYS_VALUES;
	private String[] SYS_TYPES;

    //Funciones generales
    private FuncionesGenerales func;

    //Variables para la recepción del JSON
    private JSONObject res;

    //Labels
    TextView lblConteo;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_sd);

            cntxt = this;

            // setDefaults runs before the helpers are built because it only fills the field and
            // value arrays.
            setDefaults();

            func = new FuncionesGenerales(getApplicationContext());
            dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            // The count must be ready before updateLegend, which prints it.
            NUM_REG = getNumRegistrosPorStatus(2);

            updateLegend();
        } catch (Exception e) {
            e.printStackTrace();
            if (Constants.isDebuggable) {
                func.alert(e.getMessage());
            }
        }
    }

    public void fnCargarDatos(View v) {
        Cursor c;

        // Nothing is queried or uploaded without a connection; only the no-connection alert is
        // shown.
        if (func.isOnline()) {
            try {
                // Indicamos que la base de datos se podra leer
                dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                dbH.getReadableDatabase();

                // The cursor must give its columns in the same order as SYS_FIELDS, because
                // doInBackground reads column i into value slot i and takes column 0 as the row
                // id.
                c = dbH.selectClavesPorStatus(2);

                maxBarValue = NUM_REG;

                if (c.getCount() > 0) {
                    // moveToFirst places the cursor on the first row, which the task's do/while
                    // loop needs. From here the task owns the cursor and closes it when done.
                    if (c.moveToFirst()) {
                        new CargarDatos().execute(c);
                    } else {
                        func.alert(getString(R.string.msg_error_cero_registros));
                    }
                } else {
                    // When there are no rows the task never starts, so the cursor is closed here
                    // instead.
                    c.close();
                    func.alert(getString(R.string.msg_error_cero_registros));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    public int getNumRegistrosPorStatus(int status) {
        // Status is an int, so the concatenated SQL can only contain digits. For status 2 the
        // query is "... Where Status = 2".
        String sql = "SELECT COUNT(id) from registros Where Status = " + status;

        // Each call builds a new helper and replaces the dbH field, so later uses of dbH in the
        // activity get this instance.
        dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        Cursor c = dbH.getReadableDatabase().rawQuery(sql, null);
        int N = 0;
        // COUNT returns one row. If moveToFirst fails, the result stays 0.
        if (c.moveToFirst()) {
            N = c.getInt(0);
        }
        c.close();
        return N;
    }

    public void setDefaults() {
        try {
            SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];
            // The field names are the ones in Constants. SYS_VALUES keeps 30 slots, so
            // more than 30 fields would overflow here and end in the catch.
            SYS_FIELDS = Constants.SYS_FIELDS;

            // Only the first SYS_FIELDS.length slots are set to empty strings, so a slot past that
            // stays null.
            for (int i = 0; i < Constants.SYS_FIELDS.length; i++) {
                SYS_VALUES[i] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLegend() {
        lblConteo = (TextView) findViewById(R.id.lblConteo);
        // The text tells the user how many rows are still waiting to be uploaded.
        lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sd_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SQLiteDatabase db;
        Intent i;
        TelephonyManager telephonyManager;

        // The telephony service is fetched on every menu selection, although only the file upload
        // uses its device id.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.optSubirArchivo:
                try {
                    String DBLocalDir; // Ruta de la BD local del dispositivo
                    boolean upload;

                    //Subir archivo de BD, identificando al usuario por el dispositivo
                    dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                    db = dbH.getReadableDatabase();

                    // The path of the open database file is uploaded as-is, with the device id as
                    // the user key.
                    DBLocalDir = db.getPath();
                    upload = func.subirArchivo(DBLocalDir, telephonyManager.getDeviceId().toString());
                    if (upload) {
                        func.alert(getString(R.string.msg_ok_file_upload));
                    } else {
                        func.alert(getString(R.string.msg_error_file_upload));
                    }
                    // Both a true and a false upload result end here, so the review screen opens
                    // only when the upload throws.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (Constants.isDebuggable) {
                        func.alert(e.getMessage());
                    } else {
                        func.alert(getString(R.string.msg_error_file_upload));
                    }
                }
                // Si falla la subida se continua con la revision de registros
            case R.id.optRevisar:
                i = new Intent(getApplicationContext(), mostrar.class);
                // The review activity's result comes back tagged with request code 3.
                startActivityForResult(i, 3);
                return true;

            case R.id.optAbout:
                func.showAbout(cntxt);
                return true;

            case R.id.optSalir:
                finish();
                // finish alone would leave the process alive; killing it ends the app at once.
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private class CargarDatos extends AsyncTask<Cursor, Integer, String> {
        /**
         * Read when the task object is built, on the UI thread, so the dialog maximum matches the
         * count of pending rows at that moment.
         */
        private int MAX_VAL = getNumRegistrosPorStatus(2);
        Cursor c;

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            RegInsertados = 0;
            dialog = new ProgressDialog(SubirDatos.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VAL);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... progress) {
            // Each accepted row publishes 1, so the bar reaches MAX_VAL only when every row
            // succeeds.
            dialog.incrementProgressBy(progress[0]);

            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread. RegInsertados counts the rows of this upload only.
            func.alert(RegInsertados + " Registros insertados correctamente");
            // Rows set to Status 1 drop out of this count, and rows that failed stay in it for the
            // next run.
            NUM_REG = getNumRegistrosPorStatus(2);
            updateLegend();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Cursor... cursores) {
            int i, index;
            List<NameValuePair> params;
            List<NameValuePair> statusParams;

            c = cursores[0];
            do {
                // Cada registro se envia solo con sus propios parametros
                params = new ArrayList<>();
                // The switch keeps numbers as text. For example, an INTEGER column with value 42
                // becomes "42", and a FLOAT column with 3.5 becomes "3.5".
                for (i = 0; i < SYS_FIELDS.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            SYS_VALUES[i] = "" + c.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            SYS_VALUES[i] = "" + c.getFloat(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            SYS_VALUES[i] = "" + c.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            SYS_VALUES[i] = "" + c.getBlob(i);
                            break;
                        default:
                            SYS_VALUES[i] = "" + c.getString(i);
                            break;
                    }
                }

                for (i = 0; i < Constants.SYS_PARAM_NUMBER; i++) {
                    params.add(new BasicNameValuePair(SYS_FIELDS[i], SYS_VALUES[i]));
                }

                try {
                    // The local row id is also sent as id_bd_cel. SYS_FIELDS needs an entry named
                    // "id"; otherwise the index is -1, the array read throws, and the outer catch
                    // sets the row to Status 2.
                    index = Arrays.asList(SYS_FIELDS).indexOf("id");
                    params.add(new BasicNameValuePair("id_bd_cel", "" + SYS_VALUES[index]));

                    res = null;
                    if (func.isOnline()) {
                        try {
                            res = func.getJSONFromUrl(Constants.SYS_URL, params);
                            if (res != null) {
                                // Only a response with success equal to 1 and msg exactly
                                // "Insertado" counts as stored. Any other reply, or a null one,
                                // leaves the row at Status 2 with no alert, so the next run sends
                                // it again.
                                if (res.has("success") && !res.isNull("success") && res.getInt("success") == 1) {
                                    if (res.has("msg") && !res.isNull("success") && res.getString("msg").compareTo("Insertado") == 0) {
                                        statusParams = new ArrayList<>();
                                        statusParams.add(new BasicNameValuePair("status", "1"));
                                        // Column 0 of the cursor is used as the row id when the
                                        // new status is written.
                                        if (dbH.modificar((int) c.getLong(0), statusParams)) {
                                            publishProgress(1);
                                            RegInsertados++;
                                            statusParams.clear();
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            statusParams = new ArrayList<>();
                            // A reply that cannot be parsed as expected sets the row back to
                            // Status 2. The loop then continues with the next row instead of
                            // stopping.
                            statusParams.add(new BasicNameValuePair("status", "2"));
                            if (dbH.modificar((int) c.getLong(0), statusParams)) {
                                func.alert(getString(R.string.msg_error_insertar));
                                statusParams.clear();
                                dialog.dismiss();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any other failure for this row, including a failed lookup of the id field,
                    // is handled the same way: Status 2, an error alert, and then the next row.
                    statusParams = new ArrayList<>();
                    statusParams.add(new BasicNameValuePair("status", "2"));
                    if (dbH.modificar((int)c.getLong(0), statusParams)) {
                        func.alert(getString(R.string.msg_error_insertar));
                        dialog.dismiss();
                    }
                }
            } while (c.moveToNext());

            dialog.dismiss();

            // The cursor passed in from fnCargarDatos is closed here once every row has been
            // visited.
            if (!c.isClosed()) { c.close(); }

            return null;
        }
    }

    static enum types {
        _integer, _int, _text, _real
    }
}
