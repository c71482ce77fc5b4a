/*
 * Collects an email, two passwords, a gender and a birthdate, and on a valid form hands them to
 * UserDirector.register. The gender toggles and the date picker callback write into the curGender
 * and curYear/curMonth/curDay fields, and register reads those fields later. toggleMale,
 * toggleFemale and register are public and take a View, which is the signature Android uses for
 * click handlers named in a layout.
 */
package com.ralderel.oreo.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.users.UserDirector;

public class EmailRegisterActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener {
    
	private EditText emailInput, password1Input, password2Input;
	private Button maleButton, femaleButton;
	private TextView birthdateInput;
	/**
	 * Starts at GENDER_NONE, which validGender rejects, so register refuses to submit until one of
	 * the two gender buttons has been pressed.
	 */
	private int curGender = UserDirector.GENDER_NONE;
	/**
	 * A value of -1 means no date has been picked yet, and register checks all three fields for
	 * it. After onDateSet runs, curMonth holds a 1-based month.
	 */
	int curYear = -1, curMonth = -1, curDay = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		
		// hook action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// hook UI
		emailInput = (EditText) findViewById(R.id.email_register_email);
		password1Input = (EditText) findViewById(R.id.email_register_password_1);
		password2Input = (EditText) findViewById(R.id.email_register_password_2);
		
		maleButton = (Button) findViewById(R.id.email_register_male_button);
		femaleButton = (Button) findViewById(R.id.email_register_female_button);
		
		birthdateInput = (TextView) findViewById(R.id.email_register_birthday);
		// The activity itself is passed as the date listener, so the picked date arrives in
		// onDateSet. The picker is seeded with the last picked date, for example curMonth 3 opens
		// on the picker's month 2.
		birthdateInput.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// the picker expects a 0-based month, curMonth is stored 1-based
				DatePickerDialog dialog = new DatePickerDialog(EmailRegisterActivity.this, 
						EmailRegisterActivity.this, curYear, curMonth > 0 ? curMonth - 1 : curMonth, curDay);
				dialog.show();
			}});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up arrow closes this screen, and the call still falls through to the superclass
	        // handler.
	        case android.R.id.home: {
	            // app icon in action bar clicked; goto parent activity.
	            this.finish();
	            break;
	        }
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Gives the male button the active drawable and the female button the disabled one, so only
	 * one button looks selected.
	 */
	public void toggleMale(View v) {
		maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle));
		femaleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_dis));
		curGender = UserDirector.GENDER_MALE;
	}
	
	public void toggleFemale(View v) {
		maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_dis));
		femaleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle));
		curGender = UserDirector.GENDER_FEMALE;
	}
	
	/**
	 * The checks run in order, and the first one that fails shows its toast and stops. For
	 * example, two empty fields pass the match check and then fail the emptiness check. Only
	 * password1 is length-checked because by then it equals password2.
	 */
	public void register(View v) {
		UserDirector dir = UserDirector.getInstance();
		
		String email, password1, password2;
		int gender;
		
		email = emailInput.getText().toString();
		password1 = password1Input.getText().toString();
		password2 = password2Input.getText().toString();
		gender = this.curGender;
		
		Context context = getApplicationContext();
		
		if(!dir.validEmail(email)) {
			Toast.makeText(context, "You email is invalid.", Toast.LENGTH_LONG).show();
		} else if(!dir.matchedPasswords(password1, password2)) {
			Toast.makeText(context, "Your passwords donot match.", Toast.LENGTH_LONG).show();
		} else if(!dir.notEmptyPasswords(password1, password2)) {
			Toast.makeText(context, "Passwords can't be empty", Toast.LENGTH_LONG).show();
		} else if(!dir.validLengthPassword(password1)) {
			Toast.makeText(context, "Password must contains at least " + UserDirector.MINIMUM_PASSWORD_LENGTH + " characters", Toast.LENGTH_LONG).show();
		} else if(!dir.validGender(gender)) {
			Toast.makeText(context, "Please specify your gender.", Toast.LENGTH_LONG).show();
		} else if(curDay == -1 || curMonth == -1 || curYear == -1) {
			Toast.makeText(context, "Please specify your birthdate", Toast.LENGTH_LONG).show();
		} else {
			// The parts are not zero-padded: year 2001, month 3, day 7 gives "2001-3-7".
			String birthdate = curYear + "-" + curMonth + "-" + curDay;
			dir.register(this, email, password1, this.curGender, birthdate);
			Log.e("kee", "kee - startttt");
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		curYear = year;
		// monthOfYear + 1 because deafault value is start from 0
		curMonth = monthOfYear + 1;
		curDay = dayOfMonth;
		
		this.birthdateInput.setText(curYear + "-" + curMonth + "-" + curDay);	
	}
}
