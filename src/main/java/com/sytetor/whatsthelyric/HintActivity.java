/*
 * Lists the hints with their costs and a live coin balance. A tap compares the hint's cost with
 * the wallet and opens AddCoinsActivity when coins are short. The roadie hint is charged and shown
 * here; any other hint is returned to GameActivity as a "hint" extra with the type name and is
 * charged and applied there. Sharing writes the song picture over a white background to the files
 * directory and sends it, with a masked answer and the keyboard letters, through a chooser.
 */
package com.sytetor.whatsthelyric;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.model.HintType;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.model.ProgressListener;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.ui.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** In-game hints. */
@SuppressWarnings("ucd")
public class HintActivity extends OrientationLockActivity
{
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	private ProgressManager progress;
	private CoinWallet wallet;
	private SaleManager saleManager;

	private TextView coinsText;
	/**
	 * Letters sent by GameActivity's keyboard; stays null without extras, and shareSong then adds
	 * no letters.
	 */
	private String[] possibleLetters;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);

		// In landscape the window takes the full width but only the height of its content.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		progress = ((WhatsTheLyricApplication) getApplicationContext()).getProgress();
		wallet = ((WhatsTheLyricApplication) getApplicationContext()).getWallet();
		saleManager = ((WhatsTheLyricApplication) getApplicationContext()).getSaleManager();

		Level level = progress.getCurrentCategory().getCurrentSong();
		coinsText = findViewById(R.id.number_of_coins);
		coinsText.setOnClickListener(v -> startActivity(new Intent(this, AddCoinsActivity.class)));
		coinsText.setText(String.valueOf(wallet.getCoins()));
		if (saleManager.isCoinSale()) coinsText.setBackgroundResource(R.drawable.button_sale);

		ConstraintLayout skipHintLayout = findViewById(R.id.button_skip_hint);
		skipHintLayout.setOnClickListener(new HintClickListener(HintType.SKIP_HINT));
		ConstraintLayout revealHintLayout = findViewById(R.id.button_reveal_hint);
		revealHintLayout.setOnClickListener(new HintClickListener(HintType.REVEAL_HINT));
		ConstraintLayout removeHintLayout = findViewById(R.id.button_remove_hint);
		// The regex keeps letters and '|', so "Hey Jude" counts 7; remove is disabled once used or
		// when that count reaches Level.LETTER_COUNT.
		if (level.isRemoveHint() || level.getName().replaceAll("[^a-z|A-Z]", "").length() >= Level.LETTER_COUNT)
		{
			removeHintLayout.setEnabled(false);
			removeHintLayout.setFocusable(false);
		}
		removeHintLayout.setOnClickListener(new HintClickListener(HintType.REMOVE_HINT));
		ConstraintLayout roadieHintLayout = findViewById(R.id.button_roadie_hint);
		roadieHintLayout.setOnClickListener(new HintClickListener(HintType.ROADIE_HINT));
		TextView roadieCostText = findViewById(R.id.text_roadie_hint_coins);
		int cost = getResources().getInteger(R.integer.number_of_coins_for_roadie_hint);
		// Shows 0 once the roadie hint has been bought for this level.
		roadieCostText.setText(String.valueOf(level.isRoadieHint() ? 0 : cost));
		ConstraintLayout shareLayout = findViewById(R.id.button_share_hint);
		shareLayout.setOnClickListener(v -> shareSong());
		wallet.addListener(coinsListener);

		Button closeButton = findViewById(R.id.button_cancel);
		closeButton.setOnClickListener(v -> onBackPressed());

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			possibleLetters = extras.getStringArray("possible_letters");
		}

		skipHintLayout.requestFocus();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the addListener call in onCreate.
		wallet.removeListener(coinsListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu opens the coin store here instead of the default action.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			startActivity(new Intent(this, AddCoinsActivity.class));
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Analytics.sendScreenView(this, "HintActivity");
	}

	private final ProgressListener coinsListener = new ProgressListener()
	{
		@Override
		public void onProgressChanged(int coins)
		{
			coinsText.setText(String.valueOf(coins));
		}
	};

	/**
	 * Charges only the first time for the current level, sets the shown cost to 0, and shows the
	 * hint text in a dialog.
	 */
	public void showRoadieHint()
	{
		Level level = progress.getCurrentCategory().getCurrentSong();
		if (!level.isRoadieHint())
		{
			wallet.spendCoins(getResources().getInteger(R.integer.number_of_coins_for_roadie_hint));
			level.useRoadieHint();
			progress.saveProgress();
		}
		TextView coinsCount = findViewById(R.id.text_roadie_hint_coins);
		coinsCount.setText(String.valueOf(0));
		ProgressDialog dialog = new ProgressDialog();
		dialog.setTitle(getString(R.string.roadie_hint));
		dialog.setIcon(R.drawable.ic_tech_crew);
		dialog.setMessage(level.getHint());
		dialog.setNeutralButton(getString(R.string.button_ok), (dialogInterface, i) -> dialogInterface.dismiss());
		dialog.show(getSupportFragmentManager(), "Critic_Opinion_Dialog");
	}

	public void shareSong()
	{
		Analytics.sendEvent(this, "app_flow", "ask_for_help", "");

		Album album = progress.getCurrentArea();
		Level level = progress.getCurrentCategory().getCurrentSong();
		// Each ASCII letter becomes a U+25A1 square and other characters stay, so "ABC" becomes
		// three squares.
		String filledInSolution = level.getName().replaceAll(" ", " ").replaceAll("[a-z|A-Z]", "\u25A1");

		StringBuilder possibleLetterString = new StringBuilder();
		if (possibleLetters != null) for (String letter : possibleLetters) possibleLetterString.append(letter);
		String letters = possibleLetterString.toString();

		// The template is filled in order with the category name, the masked solution and the
		// keyboard letters.
		String message = String.format(getString(R.string.ask_for_help_template), progress.getCurrentCategory().getName(), filledInSolution, letters);

		//copy the song image onto a white background in the files dir
		try
		{
			InputStream is;
			if (album.isDlc())
			{
				String dlcRoot = getFilesDir() + File.separator + getString(R.string.dlc_folder);
				String dlcFolder = dlcRoot + String.format("dlc%02d", album.getNumber()) + File.separator;
				is = new FileInputStream(dlcFolder + level.getSongPath());
			}
			else
			{
				is = getApplicationContext().getAssets().open(level.getSongPath());
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// The picture is drawn onto a same-sized white canvas so transparent areas turn white
			// before JPEG compression at quality 100.
			Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Canvas c = new Canvas(b);
			c.drawColor(Color.WHITE);
			c.drawBitmap(bitmap, 0, 0, null);
			File cachePath = new File(getFilesDir(), "Song_Image.png");
			FileOutputStream fileOutputStream = new FileOutputStream(cachePath);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.close();
			b.recycle();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The content URI names the written file, and FLAG_GRANT_READ_URI_PERMISSION lets the
		// chosen app read it.
		Uri fileUri = Uri.parse("content://com.sytetor.whatsthelyric.fileprovider/shared/" + "Song_Image.png");

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("image/*");
		startActivity(Intent.createChooser(intent, "Select app to share"));
	}

	/**
	 * One instance per hint button, each fixed to a single hint type.
	 */
	private class HintClickListener implements View.OnClickListener
	{
		private HintType hintType;

		public HintClickListener(HintType hintType)
		{
			this.hintType = hintType;
		}

		@Override
		public void onClick(View view)
		{
			Level level = progress.getCurrentCategory().getCurrentSong();
			// Skip is checked here and charged in GameActivity.
			int cost = 0;
			switch (hintType)
			{
				case SKIP_HINT:
					cost = getResources().getInteger(R.integer.number_of_coins_for_skip_hint);
					break;
				case REMOVE_HINT:
					cost = getResources().getInteger(R.integer.number_of_coins_for_remove_hint);
					break;
				case REVEAL_HINT:
					cost = getResources().getInteger(R.integer.number_of_coins_for_reveal_hint);
					break;
				case ROADIE_HINT:
					cost = getResources().getInteger(R.integer.number_of_coins_for_roadie_hint);
					// After purchase the roadie hint costs 0, so the check below always passes.
					if (level.isRoadieHint()) cost = 0;
			}

			// Equal balance is enough: 10 coins buys a hint costing 10.
			if (wallet.getCoins() >= cost)
			{
				Analytics.sendEvent(getApplicationContext(), "app_flow", hintType.toString(), "");

				if (hintType == HintType.ROADIE_HINT)
				{
					showRoadieHint();
				}
				else
				{
					// GameActivity reads this in onActivityResult under its hint request code and
					// then spends the coins.
					Intent intent = new Intent();
					intent.putExtra("hint", hintType.toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			else
			{
				startActivity(new Intent(HintActivity.this, AddCoinsActivity.class));
			}
		}
	}
}
