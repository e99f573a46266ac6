/*
 * Shows one downloadable content pack and buys it through the billing service when it is neither
 * free nor already bought. It then downloads the pack's checksum file and zip archive in the
 * background, checks the archive's MD5 against the first line of the checksum file, unpacks it
 * under the app's private files directory and returns the pack number to the caller. A successful
 * purchase posts message 10 to a queuing handler, which starts the download once the activity is
 * attached and resumed. DownloadTask reports back through whichever activity is attached to it;
 * across a configuration change it is detached, retained and re-attached in onCreate, so its
 * progress survives.
 */
package com.sytetor.whatsthelyric;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.sytetor.whatsthelyric.billing.BillingFactory;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchaseListener;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.billing.PurchaseResult;
import com.sytetor.whatsthelyric.device.FileUtils;
import com.sytetor.whatsthelyric.model.DlcCatalog;
import com.sytetor.whatsthelyric.model.DlcPack;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.ui.ProgressDialog;
import com.sytetor.whatsthelyric.ui.QueuingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DlcActivity extends OrientationLockActivity
{
	/**
	 * Null until a download starts; after a configuration change it is restored from the retained
	 * instance, so the cancel button and the retain logic reach the running task.
	 */
	private DownloadTask downloadTask = null;
	private DlcCatalog catalog;
	/**
	 * The pack shown here, chosen in onCreate from the "dlc_id" extra, or the catalog's first pack
	 * when there are no extras.
	 */
	private DlcPack dlc;
	
	private BillingService billing;
	private ProgressManager dlcManager;

	private ProgressDialog progressDialog;
	/**
	 * Carries the start-download request from the purchase callback; it has an activity to call
	 * only between onResume and onDestroy.
	 */
	private ActivityHandler handler = new ActivityHandler ();

	/**
	 * Registered just before billing.purchase and cleared once an area result is handled, so each
	 * press of the button acts on one purchase result.
	 */
	private PurchaseListener purchaseListener = new PurchaseListener ()
	{
		@Override
		public void onPurchaseComplete (Product product, PurchaseResult result)
		{
			Message msg = new Message ();

			// Results for any other product are ignored and leave this listener registered.
			if (product == Product.DLC_AREA_10 || product == Product.DLC_AREA_50)
			{
				// The purchased flag is stored against the product derived from the pack's own
				// number, not against the area product that the result arrived for.
				Product dlcProduct = Product.fromLegacyId (dlc.getNumber ());

				switch (result)
				{
					case SUCCESS:
					{
						Analytics.sendEvent (getApplicationContext (), "app_flow", "purchase_unlock", dlcManager.getCurrentArea ().getAnalyticsName ());

						PurchasePreferences.setPurchased (dlcProduct, true);

						// Message 10 is the only code ActivityHandler reacts to, and it calls
						// startDownload; sending it rather than calling directly lets the handler
						// hold it while the activity is paused.
						msg.what = 10;
						handler.sendMessage (msg);

						break;
					}
					// An already owned product is treated like a success: the flag is stored and
					// the download starts, with a notice shown on stores other than Amazon.
					case ALREADY_OWNED:
						if (StoreConfig.CURRENT_STORE != StoreConfig.Store.AMAZON)
						{
							ProgressDialog dialog = new ProgressDialog ();
							dialog.setIcon (R.drawable.icon);
							dialog.setTitle (getString (R.string.share_unlock_title));
							dialog.setIcon (R.drawable.fc);
							dialog.setMessage (getString (R.string.share_unlocked));
							dialog.setNeutralButton (getString (R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss ());
							dialog.show (getSupportFragmentManager (), "already_owned_dialog");
						}

						PurchasePreferences.setPurchased (dlcProduct, true);
						msg.what = 10;
						handler.sendMessage (msg);

						break;
					// A user cancellation changes nothing and shows nothing.
					case USER_CANCELLED:
						break;
					// Any other result leaves the product unpurchased and, outside Amazon, asks
					// the user to retry.
					default:
						if (StoreConfig.CURRENT_STORE != StoreConfig.Store.AMAZON)
						{
							ProgressDialog dialog = new ProgressDialog ();
							dialog.setIcon (R.drawable.icon);
							dialog.setTitle (getString (R.string.share_retry_title));
							dialog.setIcon (R.drawable.fc);
							dialog.setMessage (getString (R.string.share_retry));
							dialog.setNeutralButton (getString (R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss ());
							dialog.show (getSupportFragmentManager (), "unlock_purchase_failure_dialog");
						}
						break;
				}

				billing.setPurchaseListener (null);
			}
		}
	};

	// ------------------------------------------------------------------

	private static class ActivityHandler extends QueuingHandler
	{
		/**
		 * Null after onDestroy; onResume sets it again before resume releases any queued messages.
		 */
		protected DlcActivity activity;

		@Override
		protected void handleMessageNow (Message msg)
		{
			if (msg.what == 10)
			{
				activity.startDownload ();
			}
		}

		@Override
		protected boolean shouldQueue (Message msg)
		{
			// Always true, so no message type is exempt from queuing.
			return true;
		}

		final void attachActivity (DlcActivity newActivity)
		{
			activity = newActivity;
		}
	}

	/**
	 * Downloads the checksum file and then the zip into the app's private storage on a worker
	 * thread; results go to the attached activity and are dropped while none is attached.
	 */
	static class DownloadTask extends AsyncTask<Void, Integer, Void>
	{
		String zipUrl;
		String zipPath;
		String checksumUrl;
		String checksumPath;
		String errorMessage;
		DlcActivity activity;
		/**
		 * Last published percentage, kept on the task so a re-created activity can restore its
		 * dialog.
		 */
		int progress = 0;

		DownloadTask (DlcActivity activity, String zipUrl, String zipPath, String checksumUrl, String checksumPath)
		{
			attach (activity);
			this.zipUrl = zipUrl;
			this.zipPath = zipPath;
			this.checksumUrl = checksumUrl;
			this.checksumPath = checksumPath;
			errorMessage = null;
		}

		void attach (DlcActivity act)
		{
			activity = act;
		}

		void detach ()
		{
			activity = null;
		}

		@Override
		protected Void doInBackground (Void... params)
		{
			try
			{
				// The checksum file comes first and reports no progress, so the bar tracks only
				// the zip; if either download throws, fail cancels the task and onCancelled
				// reports the stored message instead of onPostExecute running.
				download (checksumUrl, checksumPath, false);
				download (zipUrl, zipPath, true);
			}
			catch (Exception ex)
			{
				fail ("Error occurred during download.  Check your internet connection and try again.");
			}
			return null;
		}

		void download (String url, String path, boolean reportProgress) throws Exception
		{
			URL theUrl = new URL (url);
			URLConnection ucon = theUrl.openConnection ();
			ucon.connect ();
			// -1 when the server sends no length.
			int fileLength = ucon.getContentLength ();

			InputStream input = new BufferedInputStream (theUrl.openStream ());
			// MODE_PRIVATE replaces any existing file of the same name.
			OutputStream output = activity.openFileOutput (path, MODE_PRIVATE);

			long total = 0;

			byte data[] = new byte[1024];
			int count;
			while ((count = input.read (data)) != -1)
			{
				total += count;

				// Without a known length (-1 or 0) no progress is reported.
				if (reportProgress && fileLength > 0)
				{
					// Example: 512000 of 1024000 bytes gives 50; multiplying as a long before
					// dividing keeps large files from overflowing int.
					publishProgress ((int) (total * 100 / fileLength));
				}

				output.write (data, 0, count);

				// Cancellation is checked after each 1 KB chunk; the partial file is still flushed
				// and closed before onCancelled runs.
				if (isCancelled ())
				{
					break;
				}
			}

			output.flush ();
			output.close ();

			input.close ();
		}

		int getProgress ()
		{
			return progress;
		}

		/**
		 * The message is stored before cancelling so onCancelled can tell a failure from a user
		 * cancel.
		 */
		protected void fail (String message)
		{
			errorMessage = message;
			cancel (true);
		}

		@Override
		protected void onPostExecute (Void result)
		{
			// With no activity attached, completion is not handled here; onCreate handles it on
			// re-attach when the stored progress is 100 or more.
			if (activity != null)
			{
				activity.onDownloadComplete ();
			}
		}

		@Override
		protected void onProgressUpdate (Integer... values)
		{
			// remembered so a re-attached activity can restore the progress
			progress = values[0];

			if (activity != null)
			{
				activity.updateProgress (values[0]);
			}
		}

		@Override
		protected void onCancelled ()
		{
			if (activity != null)
			{
				// A null message means the user pressed cancel, which deletes the partial zip;
				// otherwise the failure dialog is shown.
				if (errorMessage == null)
				{
					activity.onDownloadCancelled ();
				}
				else
				{
					activity.onDownloadFailed (errorMessage);
				}
			}
		}
	}

	/**
	 * Hashes the stream to its end in 1 KB chunks and returns 32 lowercase hex digits; a byte of
	 * -1 (0xFF) becomes "ff" because each nibble is masked after the shift, dropping sign
	 * extension.
	 */
	private String computeMd5 (InputStream input) throws IOException, NoSuchAlgorithmException
	{
		char[] hexDigits = "0123456789abcdef".toCharArray ();

		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance ("MD5");

		int bytesRead;
		do
		{
			bytesRead = input.read (buffer);
			if (bytesRead == -1)
			{
				break;
			}
			digest.update (buffer, 0, bytesRead);
		}
		while (true);

		byte[] hash = digest.digest ();

		StringBuilder builder = new StringBuilder (32);
		for (byte b : hash)
		{
			builder.append (hexDigits[(b >> 4) & 0xF]);
			builder.append (hexDigits[b & 0xF]);
		}

		return builder.toString ();
	}

	/**
	 * Only the first line is used; an empty file gives null, which then fails the checksum
	 * comparison.
	 */
	private String readChecksum (String filename) throws IOException
	{
		InputStream input = openFileInput (filename);

		BufferedReader r = new BufferedReader (new InputStreamReader (input, "UTF-8"));
		String checksum = r.readLine ();
		r.close ();
		input.close ();

		return checksum;
	}

	/**
	 * The remote URLs are the configured base plus each file name, and the same names are used
	 * locally; the dialog is shown after the task has started.
	 */
	private void startDownload ()
	{
		String dlcUrl = getString (R.string.DLC_URL) + dlc.getZipFileName ();
		String dlcFile = dlc.getZipFileName ();

		String checksumUrl = getString (R.string.DLC_URL) + dlc.getChecksumFileName ();
		String checksumFile = dlc.getChecksumFileName ();

		downloadTask = new DownloadTask (this, dlcUrl, dlcFile, checksumUrl, checksumFile);
		downloadTask.execute ();
		progressDialog.show (getSupportFragmentManager (), "progress_dialog");
	}

	/**
	 * Directory entries are created with mkdirs, but file entries are written without creating
	 * parents, so their directory must already exist or come from an earlier entry.
	 */
	private void unzipPackage (String zipFilename) throws IOException
	{
		final int BUFFER = 1024;

		String targetDir = getString (R.string.pack_save_dir);
		String basePath = new File (getFilesDir () + File.separator + targetDir).getCanonicalPath ();

		FileInputStream inputStream = openFileInput (zipFilename);

		try (ZipInputStream zis = new ZipInputStream (new BufferedInputStream (inputStream)))
		{
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[BUFFER];

			while ((ze = zis.getNextEntry ()) != null)
			{
				String filename = ze.getName ();
				// resolveEntry throws before anything is written for an entry outside basePath,
				// which aborts the whole unpack and reaches onDownloadComplete's cleanup.
				File entryFile = resolveEntry (basePath, getFilesDir () + File.separator + targetDir + filename);

				if (ze.isDirectory ())
				{
					// create directories
					entryFile.mkdirs ();
				}
				else
				{
					try (FileOutputStream fos = new FileOutputStream (entryFile))
					{
						while ((count = zis.read (buffer)) != -1)
						{
							fos.write (buffer, 0, count);
						}
					}
				}
			}
		}
	}

	private File resolveEntry (String basePath, String entryPath) throws IOException
	{
		File entryFile = new File (entryPath);
		String canonical = entryFile.getCanonicalPath ();
		// Accepts the base itself or a path under base plus separator; the separator check stops
		// base "/x/packs" from accepting "/x/packs2/a".
		if (!canonical.equals (basePath) && !canonical.startsWith (basePath + File.separator))
		{
			throw new IOException ("Zip entry outside of target directory: " + entryPath);
		}
		return entryFile;
	}

	/**
	 * A mismatch throws a plain Exception, so onDownloadComplete treats it like an unpack failure;
	 * the comparison is case-sensitive, so the checksum line must be lowercase hex.
	 */
	private void verifyChecksum (String zipFile, String checksum) throws Exception
	{
		InputStream in = openFileInput (zipFile);
		String calculated = computeMd5 (in);
		in.close ();

		if (!calculated.equals (checksum))
		{
			throw new Exception ("MD5 Checksums don't match!");
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult (requestCode, resultCode, intent);
		// Forwarded so the billing service can finish purchase flows that return through an
		// activity result.
		billing.onActivityResult (requestCode, resultCode, intent);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.dlc);

		catalog = ((WhatsTheLyricApplication) getApplicationContext ()).getProductCatalog ();

		// get manager
		dlcManager = ((WhatsTheLyricApplication) getApplicationContext ()).getProgress ();

		billing = BillingFactory.create ();
		billing.start (this);

		// load dlc data
		Bundle bundle = getIntent ().getExtras ();
		// Default pack when started without extras, so the catalog must hold at least one pack;
		// extras without "dlc_id" yield 0.
		int dlcId = catalog.getPacks ().get (0).getNumber ();
		if (bundle != null)
		{
			dlcId = bundle.getInt ("dlc_id");
		}
		dlc = catalog.getPack (dlcId);

		// progress dialog shown while downloading
		progressDialog = new ProgressDialog ();
		progressDialog.setTitle (getString (R.string.downloading_pack, dlc.getName ()));
		progressDialog.setMessage (String.format (getString (R.string.download_progress), 0));
		progressDialog.setProgressOptions (true, false);
		// Back and outside taps do not close it; the neutral button cancels the task, and
		// onCancelled then deletes the partial zip.
		progressDialog.setCancelableOption (false);
		progressDialog.setNeutralButton (getString (R.string.cancel), (dialogInterface, i) ->
		{
			if (downloadTask != null)
			{
				downloadTask.cancel (true);
			}
			dialogInterface.dismiss ();
		});

		// Populate data
		TextView dlcTitle = findViewById (R.id.pack_title);
		dlcTitle.setText (dlc.getName ());
		TextView dlcText = findViewById (R.id.contents);
		dlcText.setText (dlc.getDescription ());

		// attach the cancel button
		Button cancel = findViewById (R.id.cancel_button);
		cancel.setOnClickListener (v -> finish ());

		// attach the download button
		Button download = findViewById (R.id.download_button);
		download.setOnClickListener (v ->
		{
			Product product = Product.fromLegacyId (dlc.getNumber ());

			// Free or already recorded packs download at once; otherwise the purchase flow runs
			// and the download starts later through message 10.
			if (product.isFree () || PurchasePreferences.isPurchased (product))
			{
				// the product is free OR has already been purchased -- just download it
				startDownload ();
			}
			else
			{
				// the product is not free and hasn't yet been purchased -- do so now
				Analytics.sendEvent (DlcActivity.this, "app_flow", "purchase_impression", product.toString ());
				billing.setPurchaseListener (purchaseListener);
				billing.purchase (product);
			}
		});

		// restore save, if applicable
		downloadTask = (DownloadTask) getLastCustomNonConfigurationInstance ();

		if (downloadTask != null)
		{
			downloadTask.attach (this);

			updateProgress (downloadTask.getProgress ());
			// A task that reached 100% may have finished while detached, when onPostExecute
			// skipped completion, so verification and unpacking run here.
			if (downloadTask.getProgress () >= 100)
			{
				onDownloadComplete ();
			}
			progressDialog.show (getSupportFragmentManager (), "progress_dialog");
		}

		download.requestFocus ();
	}

	@Override
	protected void onDestroy ()
	{
		if (billing != null)
		{
			billing.onDestroy ();
		}

		progressDialog.dismiss ();
		progressDialog = null;

		// Detached so that a queued message 10 is not delivered to a destroyed activity.
		handler.attachActivity (null);

		super.onDestroy ();
	}

	@Override
	public void onPause ()
	{
		super.onPause ();

		if (billing != null)
		{
			billing.onPause ();
		}

		handler.pause ();
	}

	@Override
	public void onResume ()
	{
		super.onResume ();

		if (billing != null)
		{
			billing.onResume ();
		}

		// Attached before resume so that a queued message 10 finds this activity.
		handler.attachActivity (this);
		handler.resume ();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Detached so the outgoing activity receives no callbacks; the new instance attaches
		// itself in onCreate.
		if (downloadTask != null)
		{
			downloadTask.detach ();
		}
		return downloadTask;
	}

	@Override
	public void onStart ()
	{
		super.onStart ();
		Analytics.sendScreenView (this, "DlcActivity");
	}

	// ------------------------------------------------------------------

	public void onDownloadCancelled ()
	{
		deleteFile (dlc.getZipFileName ());
		progressDialog.dismiss ();
	}

	/**
	 * Steps run in order: verify, unpack, delete the zip only after success, mark installed, load
	 * the pack, make it the current area and return its number with RESULT_OK. Any failure removes
	 * the pack's directory but leaves the zip and checksum files in place.
	 */
	public void onDownloadComplete ()
	{
		try
		{
			// verify checksum
			String checksum = readChecksum (dlc.getChecksumFileName ());
			verifyChecksum (dlc.getZipFileName (), checksum);

			// unzip
			unzipPackage (dlc.getZipFileName ());

			// cleanup
			deleteFile (dlc.getZipFileName ());

			// finish
			dlc.setInstalled (true);
			dlcManager.loadDlc (dlc);
			dlcManager.setCurrentArea (dlc.getNumber ());

			progressDialog.dismiss ();

			Intent resultIntent = new Intent ();
			resultIntent.putExtra ("dlc_id", dlc.getNumber ());
			setResult (RESULT_OK, resultIntent);
			finish ();
		}
		catch (Exception ex)
		{
			progressDialog.dismiss ();

			ProgressDialog dialog = ProgressDialog.create (this, getString (R.string.download_unpack_failed));
			dialog.show (getSupportFragmentManager (), "dialog");

			// in case we managed to write the contents of the DLC before failing, clean up after ourselves:
			String filepath = getFilesDir () + File.separator + getString (R.string.pack_save_dir) + dlc.getDirectoryName ();

			File f = new File (filepath);

			if (f.exists ())
			{
				FileUtils.deleteRecursively (f);
			}
		}
	}

	public void onDownloadFailed (String error)
	{
		progressDialog.dismiss ();

		ProgressDialog.create (this, getString (R.string.download_failed))
				.show (getSupportFragmentManager (), "dialog");
	}

	// ------------------------------------------------------------------

	public void updateProgress (int percent)
	{
		// The same percentage is also formatted into the dialog message.
		progressDialog.setProgress (percent);
		progressDialog.setMessage (String.format (getString (R.string.download_progress), percent));
	}
}
