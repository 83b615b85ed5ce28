/*
 * Validates a password typed by the user, then starts the encryption or decoding chosen by the
 * SCOPO extra. On confirm it checks length and character rules, resets the file counters and shows
 * a progress dialog. It then launches the workers through preparaCripto or preparaDecode and
 * finally starts CriptoProgressTimer. The workers and the timer receive this activity, so the
 * counters, progress dialog and request intent in its public fields are shared with them. Cancel
 * and Back return code 206, and an unknown scope returns 202 and finishes.
 */
package com.zenrotia.my_memo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.StringMenuUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.AppState;
import app.ui.DecodeTask;
import app.ui.EncryptRunnable;
import app.ui.FileEntry;
import app.ui.CriptoProgressTimer;


import java.io.File;
import java.util.Iterator;

/**
 * Asks for a password, then encrypts or decodes every file in AppState.selectedEntries, one thread per
 * file.
 */
public class CriptoActivity extends AppCompatActivity {
	public static final int UNSET_ID = 0;
	public int totalFiles;
	public int completedFiles;
	public int finishedFiles;

	public String scope;
	public String errorMessage;
	public int duration;
	public Intent requestIntent;
	public boolean determinateProgress;

	/**
	 * Filled by controlloCaratteri: slot 0 becomes 'N' when a digit occurs, slot 1 becomes 'M' for
	 * an uppercase letter and slot 2 becomes 'm' for a lowercase one. A slot left as a space means
	 * that class is absent.
	 */
	public final char[] charClasses = new char[3];

	public View rootLayout;
	public ProgressDialog progressDialog;
	public int elapsedSeconds = -1;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cripto);

		rootLayout = this.findViewById(R.id.id_constraint_layout);

		requestIntent = getIntent();
		int requestCodeExtra = requestIntent.getExtras().getInt("REQUEST");
		requestIntent.putExtra("REQUEST", requestCodeExtra);

		scope = requestIntent.getExtras().getString("SCOPO");
		StringMenuUtils.appendAndLog(StringMenuUtils.newBuilderWith("MMM_CriptoActivity").append(" onCreate scopo = "), scope);

		String title = requestIntent.getExtras().getString("TITOLO");
		setTitle(title);

		// DURATA defaults to 1 when absent. It later chooses the progress style and serves as the
		// maximum of the horizontal bar.
		duration = requestIntent.getExtras().getInt("DURATA", 1);

		TextView titleText = (TextView)findViewById(R.id.id_cripto_testata1);
		TextView lengthRuleText = (TextView)findViewById(R.id.id_cripto_testata2);
		TextView charRuleText = (TextView)findViewById(R.id.id_cripto_testata3);
		EditText passwordInput = (EditText)findViewById(R.id.id_cripto_password);
		Button confirmButton = (Button)findViewById(R.id.id_cripto_conferma);
		Button cancelButton = (Button)findViewById(R.id.id_cripto_annulla);

		passwordInput.setHint("Password");

		int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
			| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		passwordInput.setInputType(inputType);
		cancelButton.setText(R.string.cab_annulla);

		int titleResId = R.string.cab_criptografia;
		// DECODE hides the two rule lines, so only encryption shows the length and character
		// requirements.
		switch(scope) {
			case "CRIPTO":
				titleText.setText(titleResId);
				break;
			case "DECODE":
				titleResId = R.string.cab_decodifica;
				titleText.setText(titleResId);
				lengthRuleText.setVisibility(View.GONE);
				charRuleText.setVisibility(View.GONE);
				break;
			default:
				errorMessage = StringMenuUtils.newBuilderWith("onCreate, ERRORE: scopo ignoto : ").append(scope).toString();
				StringMenuUtils.appendAndLog(StringMenuUtils.newBuilderWith("MMM_CriptoActivity").append(" "), errorMessage);

				Log.e("MMM_CriptoActivity", errorMessage);
				setResult(202, requestIntent);
				finish();
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure, so at most one toast
				// appears: length below 8, then a character outside digits, ASCII letters and the
				// listed symbols, then a missing class. "abc12345" passes the first two but lacks
				// an uppercase letter, so the third toast shows, while "Abc12345" passes all
				// three.
				boolean hasError = false;
				int minPasswordLength = 8;
				String enteredPassword = passwordInput.getText().toString();
				if (enteredPassword.length() < minPasswordLength) {
					String errorText = getString(R.string.cri_cripto_pswerr1);
					Toast.makeText(v.getContext(), errorText, Toast.LENGTH_LONG).show();
					hasError = true;
				}
				if (!hasError) {
					char invalidChar = controlloCaratteri(enteredPassword);
					boolean hasInvalidChar = invalidChar != ' ';
					if (hasInvalidChar) {
						String invalidCharText = getString(R.string.df_errore2) + " " + invalidChar;
						Toast.makeText(v.getContext(), invalidCharText, Toast.LENGTH_LONG).show();
						hasError = true;
					}
				}
				// This test is only acted on when hasError is false, which means the length check
				// passed and controlloCaratteri has just refreshed charClasses for this password.
				boolean hasAllRequiredClasses = charClasses[0] == 'N'
					&& charClasses[1] == 'M'
					&& charClasses[2] == 'm';
				if (!hasError && !hasAllRequiredClasses) {
					String errorText = getString(R.string.cri_cripto_pswerr2);
					Toast.makeText(v.getContext(), errorText, Toast.LENGTH_LONG).show();
					hasError = true;
				}
				if (!hasError) {
					// Reset before any worker starts, so the counts begin at zero for this run.
					totalFiles = 0;
					completedFiles = 0;
					finishedFiles = 0;

					// A duration above 4 gets a horizontal bar with max equal to duration. A
					// duration of 4 or less, including the default 1, gets an indeterminate
					// spinner with a custom drawable, and determinateProgress records which style
					// was chosen.
					boolean useDeterminate = duration > 4;
					if (useDeterminate) {
						determinateProgress = true;
						progressDialog = new ProgressDialog(CriptoActivity.this);
						progressDialog.setTitle(getString(R.string.fpa_attesa));
						progressDialog.setMessage(getString(R.string.fpa_incorso));
						progressDialog.setMax(duration);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.show();
						progressDialog.setCancelable(false);
					} else {
						determinateProgress = false;
						progressDialog = new ProgressDialog(CriptoActivity.this);
						progressDialog.setTitle(getString(R.string.fpa_attesa));
						progressDialog.setMessage(getString(R.string.fpa_incorso));
						progressDialog.setIndeterminateDrawable(getResources()
							.getDrawable(R.drawable.my_progress_bar));
						progressDialog.show();
						progressDialog.setCancelable(false);
					}
					switch(scope) {
						case "CRIPTO":
							preparaCripto(enteredPassword);
							break;
						case "DECODE":
							preparaDecode(enteredPassword);
							break;
					}
					// The timer starts only after every worker thread has been launched and
					// totalFiles has been set by the preparation method.
					new CriptoProgressTimer(CriptoActivity.this).start();
				}
			}
		});
    	cancelButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			setResult(206, requestIntent);
    			finish();
    		}
    	});
	}
    @Override
    public final void onBackPressed() {
	    AppState.addLog("MMM_CriptoActivity onBackPressed");
		setResult(206, requestIntent);
	    super.onBackPressed();
    }
    @Override
    public final void onPause() {
	    super.onPause();
		AppState.flushLogs(this, 504);
    }
	// Records which character classes occur in the password and returns
	// the first character that is not allowed, or a space if there is none.
	private char controlloCaratteri(String password) {
		AppState.addLog("MMM_CriptoActivity controlloCaratteri");
		// All three slots are cleared first, so classes found in an earlier password do not carry
		// into this check.
		charClasses[0] = ' ';
		charClasses[1] = ' ';
		charClasses[2] = ' ';
		boolean hasError = false;
		char[] allowedSpecialChars = {
			' ', '(', ')', '.', '_', ',', ';', ':',
			'[', ']', '{', '}', '+', '*', '-'
		};
		int index = 0;
		char offendingChar = ' ';
		while(index < password.length()) {
			char currentChar = password.charAt(index);
			// A digit, an uppercase or a lowercase ASCII letter marks its class and clears
			// hasError. Any other character is an error unless it matches one of the 15 allowed
			// symbols; in "Ab1é" the accented letter lies outside a–z, matches no symbol and is
			// returned.
			if (currentChar < '0' || currentChar > '9') {
				if (currentChar < 'A' || currentChar > 'Z') {
					if (currentChar < 'a' || currentChar > 'z') {
						hasError = true;
						int specialIndex = 0;
						while(specialIndex < 15) {
							if (currentChar == allowedSpecialChars[specialIndex++]) {
								hasError = false;
								break;
							}
						}
					} else {
						charClasses[2] = 'm';
						hasError = false;
					}
				} else {
					charClasses[1] = 'M';
					hasError = false;
				}
			} else {
				charClasses[0] = 'N';
				hasError = false;
			}
			if (hasError) {
				offendingChar = currentChar;
				break;
			}
			index++;
		}    
		// After a clean pass a space is returned to signal no invalid character, which is why the
		// caller compares the result against ' '.
		if (!hasError) {
			offendingChar = ' ';
		}
		return offendingChar;
	}
	private void preparaDecode(final String password) {
		AppState.addLog("MMM_CriptoActivity preparaDecode");

		// totalFiles takes the number of selected entries before any thread starts.
		totalFiles = AppState.selectedEntries.size();
		String cryptoExtension = ".cripto";
		Iterator<FileEntry> fileIterator = AppState.selectedEntries.iterator();
		int fileNumber = 0;

		while (fileIterator.hasNext()) {
			FileEntry entry = fileIterator.next();
			File inputFile = entry.file;
			// String.replace removes every occurrence of ".cripto" in the path, so
			// "/memo/a.txt.cripto" becomes "/memo/a.txt".
			String decodedPath = inputFile.getPath().replace(cryptoExtension, "");
			File outputFile = new File(decodedPath);
			// fileNumber counts from 1, and each worker gets its own number and its own start
			// time.
			fileNumber++;
			AppState.addLog("MMM_CriptoActivity decodeForeGround n. " + fileNumber);
			long startTimestamp = System.currentTimeMillis();

			DecodeTask decoder = new DecodeTask(CriptoActivity.this, inputFile, password, outputFile, fileNumber, startTimestamp);
			// The threads are started but not joined, so the files are processed concurrently and
			// this method returns at once.
			Thread decodeThread = new Thread(decoder);
			decodeThread.start();

		}
	}
	private void preparaCripto(final String password) {
		AppState.addLog("MMM_CriptoActivity preparaCripto");

		totalFiles = AppState.selectedEntries.size();
		String cryptoExtension = ".cripto";
		Iterator<FileEntry> fileIterator = AppState.selectedEntries.iterator();
		int fileNumber = 0;

		while (fileIterator.hasNext()) {
			FileEntry entry = fileIterator.next();
			File inputFile = entry.file;
			// The encrypted output sits next to the source with ".cripto" appended, so
			// "/memo/a.txt" gives "/memo/a.txt.cripto", the suffix preparaDecode strips again.
			String encryptedPath = inputFile.getPath() + cryptoExtension;
			File outputFile = new File(encryptedPath);
			fileNumber++;

			AppState.addLog("MMM_CriptoActivity criptoForeGround n. " + fileNumber);
			long startTimestamp = System.currentTimeMillis();

			EncryptRunnable encryptTask = new EncryptRunnable(CriptoActivity.this, inputFile, password, outputFile, fileNumber, startTimestamp);
			Thread encryptThread = new Thread(encryptTask);
			encryptThread.start();
		}
    }
}
