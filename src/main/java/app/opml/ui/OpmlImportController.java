/*
 * Imports feed subscriptions from an OPML document chosen by URI into the feeds table. startImport
 * does nothing for a null URI. Otherwise ImportTask shows a cancelable progress dialog, opens the
 * URI in the background, parses it with OpmlParser and inserts each subscription whose URL is not
 * already stored. It then reports success or failure with a toast.
 */
package app.opml.ui;

import app.opml.OpmlParser;
import app.opml.Subscription;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class OpmlImportController {
	private Context context;
	private Uri uri;
	private ImportTask importTask;
	private ProgressDialog progressDialog;

	public OpmlImportController(Context context, Uri data) {
		this.context = context;
		this.uri = data;
	}

	public void startImport() {
		if (uri != null) {
			importTask = new ImportTask();
			importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class ImportTask extends AsyncTask<String, Integer, String> {
		private void importStream(InputStream inputStream) throws IOException, XmlPullParserException {
			List<String> urls = new ArrayList<String>();
			Cursor cursor = context.getContentResolver().query(MyContentProvider.feedsUri, null,
					null, null, "name");

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
				urls.add(url);
			}
			cursor.close();

			// With no charset given, InputStreamReader decodes using the platform default.
			InputStreamReader reader = new InputStreamReader(inputStream);
			OpmlParser opmlParser = new OpmlParser();
			List<Subscription> subscriptions = opmlParser.parse(reader);
			for (Subscription s : subscriptions) {
				ContentValues feedContentValues = new ContentValues();
				// Only name and url are written; the category and site URL from the OPML are
				// dropped.
				if (!urls.contains(s.getUrl())) {
					feedContentValues.put("name", s.getName());
					feedContentValues.put("url", s.getUrl());
					context.getContentResolver().insert(MyContentProvider.feedsUri, feedContentValues);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The stream is closed after the import. Any I/O or XML failure returns "ERROR", which
			// becomes the failure toast, and rows inserted before the failure remain.
			try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
				importStream(inputStream);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				return "ERROR";
			}
			return "OK";
		}

		protected void showResult(String result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result.equals("OK")) {
				Toast.makeText(context, R.string.import_successful, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.import_not_successful, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel interrupts the task; onCancelled then replaces onPostExecute, so no
					// result toast appears.
					importTask.cancel(true);
				}
			});
			progressDialog.setMessage(context.getString(R.string.importing_opml_feeds));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
	}
}
