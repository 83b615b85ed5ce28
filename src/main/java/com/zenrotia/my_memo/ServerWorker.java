/*
 * Runs as a WorkManager job that reports one app open or close to a remote endpoint and keeps the
 * visitor number the server sends back. doWork reads the action and device details from the input
 * Data, calls sendOpenRequest or sendCloseRequest, and parses the reply. Both senders form-encode
 * their fields through formValue, post them over HttpURLConnection and read at most 500 characters
 * through readStream. The cookie read from SharedPreferences in the constructor goes out with
 * every request. It is compared with the returned number, which is written back only when the two
 * differ.
 */
package com.zenrotia.my_memo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;


/**
 * One-shot WorkManager worker: posts an "open" or "close" visit record, chosen by the input Data
 * "AZIONE", and stores the visitor number the server sends back under "key_cookie".
 */
public class ServerWorker extends Worker
	{
/**
 * Visitor number loaded once at construction, 0 if it was never stored. It is sent as the cookie
 * form field and decides whether the reply must be persisted.
 */
public final int cookie;
/**
 * Editor taken once in the constructor from the same preferences file the cookie is read from, so
 * a number written here is what the next worker instance reads.
 */
public final SharedPreferences.Editor prefsEditor;

@NonNull
@Override
public Result doWork()			// funzione di sistema
	{
// per la chiamata HttpPOST servono alcune informazioni
	String currentAction = getInputData().getString("AZIONE");
	String currentTime = getInputData().getString("TIME_MSG");
	String currentActor = getInputData().getString("ATTORE");
	String currentVersion = getInputData().getString("VERSIONE");
	Object nAvvio = getInputData().getKeyValueMap().get("N_AVVIO_APP");
	// Only an Integer value is used; a missing key or a value of any other type sends navvioapp=0.
	int nAvvioApp = ((nAvvio instanceof Integer)?((int)nAvvio):0);

	// Stays false unless a reply with a parsable visitor number arrives, and it alone decides
	// between success and failure.
	boolean inviato = false;		// variabile di comodo

	if ( currentAction.compareTo("OPEN")==0 )
		{
// chiamataHttpPOST, ci sono altre info per la richiesta apri
		String currentManufacturer = getInputData().getString("MANUFACTURER");
		String currentModel = getInputData().getString("MODEL");
		String currentAndroid = getInputData().getString("ANDROID");
		String currentOperator = getInputData().getString("OPERATORE");
		String currentSim = getInputData().getString("SIM");
		String currentNazione = getInputData().getString("NAZIONE");
		String currentLingua = getInputData().getString("LINGUA");
// chiamata alla funzione http
		try
			{
			String response = sendOpenRequest(currentActor, currentTime, currentVersion, nAvvioApp, currentManufacturer, currentModel, currentAndroid, currentOperator, currentSim, currentNazione, currentLingua);
			if (response!=null)
				{
				if (response.contains("<azione>") && response.contains("visitor"))
					{   // aggiorna key_cookie se e' necessario
					// The offset 9 is the length of the opening visitor tag. For a reply such as
					// <azione>ok</azione><visitor>42</visitor> the substring is 42. A non-numeric
					// value throws, which the catch below turns into failure.
					int cookieRicevuto = Integer.parseInt(response.substring(response.indexOf("<visitor>") + 9, response.indexOf("</visitor>")));
					if (cookie!=cookieRicevuto)
						{
						prefsEditor.putInt("key_cookie", cookieRicevuto);
						// apply writes asynchronously, which is enough here because this worker
						// never reads the value back.
						prefsEditor.apply();
						}
					inviato = true;
					}
				else
					{
					Log.e("MMM_ServerWorker", "invioOpenAlServer, Risposta Server con ERRORE di contenuto Request : " + response);
					}
				}
			else
				{
				Log.e("MMM_ServerWorker", "invioOpenAlServer, Risposta Server : NULL");
				// Thrown only to reach the catch block below, which logs it a second time; the
				// outcome is still failure.
				throw new IOException("No response received.");
				}

			} catch (Exception exc)
			{
			// Any exception ends here and leaves inviato false: a non-200 status, a timeout or a
			// parse error.
			Log.e("MMM_ServerWorker", "invioOpenAlServer, Exception : " + exc);
			}
		if (inviato)
			{
			return Result.success();
			}
		else
			{
			// Returns failure rather than retry, so WorkManager does not run this request again.
			return Result.failure();
			}
		}

	else if ( currentAction.compareTo("CLOSE")==0 )
		{
		try
			{
			String response = sendCloseRequest(currentActor, currentTime, currentVersion, nAvvioApp);
			if (response!=null)
				{
				if (response.contains("<azione>") && response.contains("visitor"))
					{   // aggiorna key_cookie se e' necessario
					// Same tag parsing as the open branch. If the closing tag lies beyond the 500
					// characters kept by readStream, indexOf returns -1 and substring throws, so
					// the job fails.
					int cookieRicevuto = Integer.parseInt(response.substring(response.indexOf("<visitor>") + 9, response.indexOf("</visitor>")));
					if (cookie!=cookieRicevuto)
						{
						prefsEditor.putInt("key_cookie", cookieRicevuto);
						prefsEditor.apply();
						}
					inviato = true;
					}
				else
					{
					Log.e("MMM_ServerWorker", "invioMessaggioAlServer, Risposta Server con ERRORE di contenuto Request : " + response);
					}
				}
			else
				{
				Log.e("MMM_ServerWorker", "invioMessaggioAlServer, Risposta Server : NULL");
				throw new IOException("No response received.");
				}

			} catch (Exception exc)
			{
			Log.e("MMM_ServerWorker", "invioMessaggioAlServer, Exception : " + exc);
			}

		if (inviato)
			{
			return Result.success();
			}
		else
			{
			return Result.failure();
			}
		}

	else
		{
		Log.e("MMM_ServerWorker", "doWork, ERRORE currentAction : ne OPEN ne CLOSE");
		// An unrecognised action fails without any network call.
		return Result.failure();
		}
	}


public ServerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
	super(context, workerParams);

// riprende key_cookie dalle SharedPreferences
	SharedPreferences sharedPref = context.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
	prefsEditor = sharedPref.edit();
	cookie = sharedPref.getInt("key_cookie", 0);
	}

/**
 * Lettura dell'Inputstream da risposta server (al massimo 500 caratteri) -
 * usata dalle richieste POST
 */
public static String readStream(InputStream in) throws IOException
	{
	InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);

	int letti, totChar = 0;
	int maxChar = 500;
	char[] buffer = new char[maxChar];
	// read may return fewer characters than asked. The loop keeps filling from offset totChar
	// until 500 characters are held or the stream ends, and anything past 500 is left unread.
	while (totChar < maxChar && (letti = reader.read(buffer, totChar, maxChar - totChar)) != -1)
		{
		totChar = totChar + letti;
		}
	String retMsg;
	if (totChar != -1)
		{
		// For example, a 120-character reply leaves totChar at 120, so the string holds exactly
		// those characters; an empty body gives an empty string.
		retMsg = new String(buffer, 0, Math.min(totChar, maxChar));
		} else
		{
		retMsg = null;
		}
	return retMsg;
	}

// codifica un valore per il corpo application/x-www-form-urlencoded
private static String formValue(String value) throws IOException
	{
	// String.valueOf turns a null input into the text null, so a missing Data key is sent as that
	// word instead of throwing.
	return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}


public final String sendOpenRequest(String currentActor, String currentTime, String currentVersion,
				int nAvvioApp, String currentManufacturer, String currentModel, String currentAndroid,
				String currentOperator, String currentSim, String currentNazione, String currentLingua)
				throws IOException{
// The endpoint is read from a system property, with a built-in default when the property is unset.
URL url = new URL(System.getProperty("mymemo.server.url", "https://www.visits.example/AccessiApp/index.php"));
// cookie and nAvvioApp are ints and need no encoding. Each string field goes through formValue, so
// characters such as & or spaces cannot split the body into extra fields.
String postParameters = "azione=open"
			+ "&cookie=" + cookie
			+ "&attore=" + formValue(currentActor)
			+ "&dataphone=" + formValue(currentTime)
			+ "&versioneapp=" + formValue(currentVersion)
			+ "&navvioapp=" + nAvvioApp
			+ "&manufacturer=" + formValue(currentManufacturer)
			+ "&model=" + formValue(currentModel)
			+ "&android=" + formValue(currentAndroid)
			+ "&operatore=" + formValue(currentOperator)
			+ "&sim=" + formValue(currentSim)
			+ "&nazione=" + formValue(currentNazione)
			+ "&lingua=" + formValue(currentLingua);

// Content-Length must count bytes, not characters, so it is taken from the UTF-8 encoded array.
byte[] postData = postParameters.getBytes("UTF-8");
int postDataLength = postData.length;
String contentType = "application/x-www-form-urlencoded";
String response = null; // rispostaServer, ovvero una sequenza di caratteri

HttpURLConnection conn = null;
try {
	conn = (HttpURLConnection) url.openConnection();
	// Both timeouts are in milliseconds, so a slow server makes the call fail after about three
	// seconds at connect or read.
	conn.setReadTimeout(3000);
	conn.setConnectTimeout(3000);
	conn.setDoInput(true);
	conn.setDoOutput(true);
	conn.setRequestMethod("POST");
	conn.setRequestProperty("Content-Type", contentType);
	conn.setRequestProperty("Accept-Charset", "UTF-8");
	conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
	conn.setUseCaches(false);

	OutputStream out = conn.getOutputStream();
	out.write(postData);

	InputStream in = null;
	try {
		int responseCode = conn.getResponseCode();
		// Any status other than 200 becomes an IOException, so doWork treats it the same as a
		// network error.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			Log.e("MMM_ServerWorker", "chiamataHttpPOST, ERRORE responseCode = " + responseCode);
			throw new IOException("HTTP error code: " + responseCode);
		}

		/* Input del server */
		in = conn.getInputStream();
		if (in != null) {
			/* leggi la risposta del server : MAX 500 char */
			response = readStream(in);
		}
	} finally {
		if (in != null) {
			in.close();
		}
	}
} finally {
	// The inner finally closes the response stream and this one disconnects, whether the exchange
	// succeeded or threw.
	if (conn != null) {
		conn.disconnect();
	}
}
// Null only when no input stream was obtained; every other problem leaves as an IOException.
return response;
}


/**
 * Same exchange as sendOpenRequest, posting azione=close with only the common fields: cookie,
 * actor, time, version and launch count.
 */
public final String sendCloseRequest(String currentActor, String currentTime, String currentVersion, int nAvvioApp)
		throws IOException
	{
	URL url = new URL(System.getProperty("mymemo.server.url", "https://www.visits.example/AccessiApp/index.php"));
	String postParameters = "azione=close"
			+ "&cookie=" + cookie
			+ "&attore=" + formValue(currentActor)
			+ "&dataphone=" + formValue(currentTime)
			+ "&versioneapp=" + formValue(currentVersion)
			+ "&navvioapp=" + nAvvioApp;

	byte[] postData = postParameters.getBytes("UTF-8");
	int postDataLength = postData.length;
	String contentType = "application/x-www-form-urlencoded";
	String response = null; // rispostaServer, una sequenza di caratteri

	HttpURLConnection conn = null;
	try {
		conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(3000);
		conn.setConnectTimeout(3000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
		conn.setUseCaches(false);

		OutputStream out = conn.getOutputStream();
		out.write(postData);

		InputStream in = null;
		try {
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e("MMM_ServerWorker", "chiamataHttpPOST, ERRORE responseCode = " + responseCode);
				throw new IOException("HTTP error code: " + responseCode);
			}

			/* Input del server */
			in = conn.getInputStream();
			if (in != null) {
				/* leggi la risposta del server : MAX 500 char */
				response = readStream(in);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	} finally {
		if (conn != null) {
			conn.disconnect();
		}
	}
	return response;
}
}
