/*
 * A TextView that opens a DatePickerDialog when tapped and writes the chosen date back into itself
 * as year-month-day text. The dialog starts at today's date when the text is empty, and otherwise
 * at the date parsed from the text, so the field reads back the format it writes.
 */
package ixvilor.movil.simgolp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener{
	/** Context Class */
	private Context _context;

	/** Default Constructor */
	public DateDisplayPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this._context = context;
		this.setAttributes();
	}

	/** Default Constructor */
	public DateDisplayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		this._context = context;
		this.setAttributes();
	}

	/** Default Constructor */
	public DateDisplayPicker(Context context) {
		super(context);

		this._context = context;
		this.setAttributes();
	}

	/** Set the estate of the component */
	private void setAttributes(){
		//Añadiendo el evento OnClick
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateDialog();
			}

		});
	}// fn setAttributes

	/** Displays The {@link DatePickerDialog} */
	private void showDateDialog(){
		DatePickerDialog datePickerDialog = null;
		Calendar calendar = Calendar.getInstance();
		String dateWidget = getText().toString();

		if ( dateWidget.compareTo("") == 0 ) {
			datePickerDialog = new DatePickerDialog(this._context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) );	
		}
		else{
			try {
				// The text holds the month 1-based but the dialog expects a 0-based month, hence
				// the minus 1: a month part 03 opens at index 2. Text that does not split into
				// three numbers throws, the error is printed, and no dialog appears.
				String[] dateArray = dateWidget.split("-");
				datePickerDialog = new DatePickerDialog(this._context, this, Integer.valueOf( dateArray[0] ), Integer.valueOf( dateArray[1] ) - 1, Integer.valueOf( dateArray[2] ));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (datePickerDialog != null) {
			datePickerDialog.show();
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
						  int dayOfMonth) {
		// Adds 1 back to the 0-based month and zero-pads month and day below 10, so monthOfYear 2
		// and dayOfMonth 7 give 03 and 07. The year is not padded.
		this.setText( String.format("%s-%s-%s", year, ( ( monthOfYear < 9 )?"0" + (monthOfYear + 1):(monthOfYear + 1) ), ((dayOfMonth < 10)?"0" + dayOfMonth: dayOfMonth) ) );
	}
}
