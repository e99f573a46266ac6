/*
 * Downloads a sale description in the background when constructed, from an endpoint chosen by
 * store, and parses the text on the main thread into a Sale held in memory. Until the fetch
 * finishes, or if it fails, sale is null and every sale check returns false. A sale counts as
 * active while the current time is at or before its end time. The id of the last sale shown is
 * kept in default SharedPreferences, while dismissal lasts only for the life of this object.
 */
package com.sytetor.whatsthelyric.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.StoreConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleManager {
	/**
	 * Static, so it holds no hidden reference to an outer instance, only the manager passed in.
	 */
	static class SaleFetchTask extends AsyncTask<Void, Void, String> {
		private SaleManager manager;
		private String url;

		public SaleFetchTask(SaleManager manager, String url) {
			this.manager = manager;
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... params) {
			StringBuilder buffer = new StringBuilder();
			InputStream inputStream = null;
			try {
				URL site = new URL(url);
				URLConnection connection = site.openConnection();
				connection.connect();
				// Any failure is caught below and logged, and the text read so far is still
				// returned, so an early failure yields an empty string.
				inputStream = new BufferedInputStream(site.openStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String s;
				while ((s = reader.readLine()) != null) {
					// Each line is followed by "\n", which the JSON parser skips as whitespace.
					buffer.append(s).append("\n");
				}
			} catch (Exception e) {
				StoreConfig.logError(e.getMessage());
			} finally {
				try {
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return buffer.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after the download, so sale is replaced there rather than
			// from the background thread.
			manager.parseSale(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	final SharedPreferences prefs;
	private boolean dismissed = false;
	private Sale sale = null;

	public SaleManager(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		fetchSale(context);
	}

	private boolean isActiveOfType(Sale.SaleType type) {
		// The timestamp is in milliseconds, scaled in parseSale, so it compares directly with
		// currentTimeMillis.
		return sale != null && System.currentTimeMillis() <= sale.getTimestamp() && sale.getType() == type;
	}


	public Sale getSale() {
		return sale;
	}

	public boolean isCoinSale() {
		return isActiveOfType(Sale.SaleType.COINS);
	}

	public boolean isDlcSale() {
		return isActiveOfType(Sale.SaleType.DLC);
	}

	public boolean isDismissed() {
		return dismissed;
	}

	public boolean isCounterReached() {
		// Requires a non-null sale; with 4 stored and sale id 5 this is false, and it becomes true
		// once saveCounter stores 5.
		return prefs.getInt("sale_counter", 0) >= sale.getNumber();
	}

	public boolean isSaleForSku(String sku) {
		return sale != null && System.currentTimeMillis() <= sale.getTimestamp() && sale.hasItem(sku);
	}

	public boolean isTourSale() {
		return isActiveOfType(Sale.SaleType.TOUR);
	}

	public void saveCounter() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sale_counter", sale.getNumber());
		editor.apply();
	}

	/**
	 * Empty text clears the sale, and so does invalid JSON or a "type" past the known ones. "type"
	 * is an index into SaleType, so the enum order must match the server's numbering.
	 */
	void parseSale(String json) {
		if (json.equals("")) {
			sale = null;
		} else {
			try {
				JSONObject saleObject = new JSONObject(json);
				int number = saleObject.getInt("id");
				Sale.SaleType type = Sale.SaleType.values()[saleObject.getInt("type")];
				String title = saleObject.getString("title");
				// end_time arrives in seconds and is scaled to milliseconds.
				long timestamp = saleObject.getLong("end_time") * 1000L;
				JSONArray itemArray = saleObject.getJSONArray("items");
				Sale newSale = new Sale(number, type, title, timestamp);
				for (int j = 0; j < itemArray.length(); j++) {
					JSONObject itemObject = itemArray.getJSONObject(j);
					String sku = itemObject.getString("sku");
					String itemTitle = itemObject.getString("title");
					String discount = itemObject.getString("discount");
					JSONObject properties = itemObject.getJSONObject("old_price");

					SaleItem item = new SaleItem(sku, itemTitle, discount);
					// Every key in "old_price" is copied as a string property of the item.
					Iterator<String> it = properties.keys();
					while (it.hasNext()) {
						String key = it.next();
						item.putProperty(key, properties.getString(key));
					}
					newSale.addItem(item);
				}
				// Assigned only after every item parses, so a failure part way through keeps no
				// partial sale, and the catch sets it to null.
				sale = newSale;
			} catch (JSONException | ArrayIndexOutOfBoundsException err) {
				sale = null;
				err.printStackTrace();
			}
		}
	}

	public void fetchSale(Context context) {
		String onlineUrl;
		switch (StoreConfig.CURRENT_STORE) {
			case AMAZON:
				onlineUrl = context.getString(R.string.sale_endpoint_amz);
				break;
			default:
				onlineUrl = context.getString(R.string.sale_endpoint);
				break;
		}
		// An AsyncTask can be executed only once, so each fetch creates a new task.
		new SaleFetchTask(this, onlineUrl).execute();
	}

	public void dismiss() {
		this.dismissed = true;
	}
}
