/*
 * Writes every stored feed to an OPML file on external storage and then offers the file to other
 * apps. exportOpml checks that storage is mounted and starts ExportTask on the thread pool.
 * onPreExecute shows a cancelable progress dialog, doInBackground reads the feeds table and writes
 * the file, and onPostExecute hands the result to showResult, which dismisses the dialog and
 * reports success or failure. The task and dialog are kept in fields so the cancel listener and
 * result handler can reach them.
 */
package app.opml.ui;

import app.db.FeedTable;
import app.opml.OpmlWriter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class OpmlExportController {
	private Context context;
	private ExportTask exportTask;
	private File outputFile;
	private ProgressDialog progressDialog;

	public OpmlExportController(Context context) {
		this.context = context;
	}

	/**
	 * Writing needs the MEDIA_MOUNTED state; read-only or removed media fail this check and the
	 * user sees a toast instead.
	 */
	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public void exportOpml() {
		if (isExternalStorageMounted()) {
			exportTask = new ExportTask();
			exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Toast.makeText(context, context.getString(R.string.insert_sd_card), Toast.LENGTH_SHORT).show();
		}
	}

	private class ExportTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			List feeds = new ArrayList<>();
			// Feeds are read sorted by name and converted with FeedTable.fromCursor. The cursor is
			// closed before the file is written.
			Cursor cursor = context.getContentResolver().query(MyContentProvider.feedsUri, null, null, null, "name");

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				feeds.add(FeedTable.fromCursor(cursor));
			}
			cursor.close();

			OpmlWriter opmlWriter = new OpmlWriter();
			File root = Environment.getExternalStorageDirectory();
			// The file sits at the storage root, named with the app name plus "Feeds.opml", and is
			// overwritten on every export.
			outputFile = new File(root, context.getString(R.string.app_name) + "Feeds.opml");
			try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
				// OpmlWriter fills an in-memory string first, and only then are its bytes written.
				// An I/O failure returns "ERROR", which showResult turns into an error toast.
				StringWriter writer = new StringWriter();
				opmlWriter.write(feeds, writer);
				fileOutputStream.write(writer.toString().getBytes());
			} catch (IOException e) {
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
			// On "OK" the file path is shown and a share chooser opens. FileProvider wraps the
			// file in a content URI rather than exposing a file path.
			if (result.equals("OK")) {
				Toast.makeText(context, context.getString(R.string.export_to) + " " + outputFile.getAbsoluteFile(), Toast.LENGTH_LONG).show();

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/xml");
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.obvovia.rss.reader.fileprovider", outputFile));
				// The receiving app gets read access to the content URI for the shared stream.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_opml)));
			} else {
				Toast.makeText(context, R.string.error_happened, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel interrupts the background work; AsyncTask then calls onCancelled
					// instead of onPostExecute, so showResult does not run.
					exportTask.cancel(true);
				}
			});
			progressDialog.setMessage(context.getString(R.string.exporting_opml_feeds));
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
