/*
 * Runs one song-guessing level. It loads the current Level's pictures into the screen, feeds key
 * presses into the SolutionView, and checks a filled answer against the level name with its
 * whitespace removed. A correct answer pays coins, saves progress and opens SongCompleteActivity.
 * That screen's result, and any hint picked in HintActivity, comes back through onActivityResult
 * and is handed to ResultHandler, which calls finishLevel or applyHint on the attached activity.
 * finishLevel saves the level and then loads the next song or finishes, either at once or after a
 * full-screen ad closes. Progress, wallet, sale and ad state come from the application object, and
 * a 10-second timer flashes the hint button while the player is idle.
 */
package com.sytetor.whatsthelyric;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetor.advertising.AdManager;
import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.Category;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.model.HintType;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.model.ProgressListener;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.model.Sale;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.startup.SoundManager;
import com.sytetor.whatsthelyric.ui.KeyboardView;
import com.sytetor.whatsthelyric.ui.ProgressDialog;
import com.sytetor.whatsthelyric.ui.ResultListener;
import com.sytetor.whatsthelyric.ui.SaleFragment;
import com.sytetor.whatsthelyric.ui.SaleListener;
import com.sytetor.whatsthelyric.ui.SolutionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Gameplay activity.
 */
@SuppressWarnings("ucd")
public class GameActivity extends BillingActivity implements SaleListener
{
	/**
	 * Both constants serve as request codes for startActivityForResult and as Message.what values
	 * for ResultHandler, so the two must stay different.
	 */
	private static final int HINT_RESULT = 257;
	private static final int SUCCESS_RESULT = 256;

	private ProgressManager progress;
	private CoinWallet wallet;
	private SaleManager saleManager;
	/**
	 * When not null, it is given an action in onResume that reorders the keyboard letters, and
	 * that action is cleared again in onPause.
	 */
	private BillingHelper shakeDetector;
	private Animation flashAnimation;

	private TextView coinsText;
	private ImageView pictureView;
	private ImageButton hintButton;
	private SolutionView solutionView;
	private KeyboardView keyboardView;

	/**
	 * Created with the activity, so posts run on its thread; it only carries animationTask, whose
	 * pending posts are removed in restartHintTimer and onDestroy.
	 */
	private Handler handler = new Handler();
	private ResultHandler resultHandler = new ResultHandler();
	/**
	 * Zero until loadLevel first sets it; finishLevel sends a timing event only when it is
	 * positive.
	 */
	private long startTime = 0;

	/**
	 * animateHint reposts this same task, so the flash repeats every 10 seconds until a key press
	 * restarts the timer.
	 */
	private Runnable animationTask = () -> animateHint();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		// The same instances are read by HintActivity, so coin and hint changes made there show up
		// here.
		progress = ((WhatsTheLyricApplication) getApplicationContext()).getProgress();
		wallet = ((WhatsTheLyricApplication) getApplicationContext()).getWallet();
		saleManager = ((WhatsTheLyricApplication) getApplicationContext()).getSaleManager();

		AdManager adManager = ((WhatsTheLyricApplication) getApplicationContext()).getAdManager();
		// The ad manager is created once and kept on the application for reuse, because
		// finishLevel calls it without a null check.
		if (adManager == null)
		{
			adManager = new AdManager(this, isTablet());
			((WhatsTheLyricApplication) getApplicationContext()).setAdManager(adManager);
		}

		flashAnimation = AnimationUtils.loadAnimation(this, R.anim.hint_flash);
		// First idle flash of the hint button comes 10,000 ms after creation.
		handler.postDelayed(animationTask, 10000);

		// BillingHelper can throw UnsupportedOperationException. shakeDetector is then left null,
		// and every later use checks for null.
		try
		{
			shakeDetector = new BillingHelper(getApplicationContext());
		}
		catch (UnsupportedOperationException e)
		{
			shakeDetector = null;
		}

		ImageButton backButton = findViewById(R.id.button_back);
		backButton.setOnClickListener(v -> onBackPressed());

		coinsText = findViewById(R.id.number_of_coins);
		coinsText.setText(String.valueOf(wallet.getCoins()));
		coinsText.setOnClickListener(v -> startActivity(new Intent(this, AddCoinsActivity.class)));
		if (saleManager.isCoinSale()) coinsText.setBackgroundResource(R.drawable.button_sale);
		// Registered here and removed in onDestroy; without the removal the wallet would keep
		// calling into a destroyed activity's TextView.
		wallet.addListener(coinsListener);

		pictureView = findViewById(R.id.song_picture);
		hintButton = findViewById(R.id.button_help);
		hintButton.setOnClickListener(v -> openHints());

		solutionView = findViewById(R.id.your_answer);
		// Overwriting a letter counts as activity, so it restarts the idle timer before the
		// replaced letter is handed back to the keyboard.
		solutionView.setOnOverwriteSolutionLetterListener(letter ->
		{
			restartHintTimer();
			keyboardView.setReplacedLetter(letter);
		});
		// The revealed position is stored on the level and saved at once, so loadLevel can reveal
		// it again when the level is reloaded.
		solutionView.setOnRevealLetterListener((letter, position) ->
		{
			Level level = progress.getCurrentCategory().getCurrentSong();
			keyboardView.markLetterUsed(letter);
			level.addRevealedLetter(position);
			progress.saveProgress();
		});
		solutionView.setOnSolutionFilledListener(() ->
		{
			Level level = progress.getCurrentCategory().getCurrentSong();

			// Whitespace is stripped on both sides of the check: a name "Hey Jude" must match the
			// letters "HeyJude", and equals is case-sensitive.
			String answer = level.getName().replaceAll("\\s", "");
			String userAnswer = solutionView.getLetters();
			if (userAnswer.equals(answer))
			{
				Analytics.sendEvent(GameActivity.this, "correct_answer", level.getCode(), userAnswer);
				SoundManager.play(getApplicationContext(), R.raw.correct);

				// Coins are paid only on the first pass; replaying a passed level pays 0, and that
				// 0 is what SongCompleteActivity receives.
				int coins = level.isPassed() ? 0 : getResources().getInteger(R.integer.number_of_coins_for_solving);
				wallet.addCoins(coins);
				level.markPassed();
				progress.saveProgress();

				// True if any reveal, remove or roadie hint was used on this level.
				boolean userHint = (level.getRevealedLetters().size() > 0 || level.isRemoveHint() || level.isRoadieHint());

				Intent intent = new Intent(GameActivity.this, SongCompleteActivity.class);
				intent.putExtra("number_of_coins", coins);
				intent.putExtra("user_hint", userHint);
				// The level is not finished here; finishLevel(true) runs only when
				// SongCompleteActivity returns, via onActivityResult and ResultHandler.
				startActivityForResult(intent, SUCCESS_RESULT);
			}
			else
			{
				Analytics.sendEvent(GameActivity.this, "incorrect_answer", level.getCode(), userAnswer);
				SoundManager.play(getApplicationContext(), R.raw.incorrect);
				solutionView.playAnimation();
			}
		});

		keyboardView = findViewById(R.id.keyboard);
		keyboardView.setOnKeyboardKeyEventListener(new ResultListener()
		{
			@Override
			public void onResult(String letter)
			{
				restartHintTimer();
				solutionView.setLetter(letter);
			}

			@Override
			public void onAccept()
			{
				restartHintTimer();
				solutionView.deleteLetter();
			}
		});

		// These defaults are read before progress.load(), so on recreation they, not the reloaded
		// values, choose the level; on a fresh start, intent extras replace them.
		int categoryId = progress.getCurrentCategory().getNumber();
		int songId = progress.getCurrentCategory().getCurrentSong().getId();
		if (savedInstanceState != null)
		{
			progress.load();
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// getInt gives 0 for a missing key, so an extras bundle without these keys selects
				// 0 for that value.
				categoryId = extras.getInt("category_id");
				songId = extras.getInt("song_id");
			}
		}
		progress.setLevelNumber(categoryId);
		progress.getCurrentCategory().setCurrentSong(songId);
		loadLevel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A return from SongCompleteActivity finishes the level whatever its result code, while a
		// hint is applied only on RESULT_OK, so backing out of HintActivity does nothing.
		if (requestCode == SUCCESS_RESULT)
		{
			resultHandler.sendEmptyMessage(SUCCESS_RESULT);
		}
		else if (requestCode == HINT_RESULT)
		{
			if (resultCode == RESULT_OK)
			{
				String hint = data.getStringExtra("hint");
				// The hint travels as its enum name in a Bundle; processMessage turns it back with
				// HintType.valueOf.
				Message message = new Message();
				message.what = HINT_RESULT;
				Bundle bundle = new Bundle();
				bundle.putString("hint_message_key", hint);
				message.setData(bundle);
				resultHandler.sendMessage(message);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Undoes everything onCreate and onResume set up: the wallet listener, the drawables, the
		// pending flash and the handler's activity reference.
		wallet.removeListener(coinsListener);
		pictureView.setBackgroundDrawable(null);
		pictureView.setImageDrawable(null);
		handler.removeCallbacks(animationTask);
		resultHandler.attach(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventHandled = false;
		switch (keyCode)
		{
			// Menu opens the hints screen; rewind and gamepad X act as backspace and also count as
			// activity for the idle timer.
			case KeyEvent.KEYCODE_MENU:
				openHints();
				eventHandled = true;
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_BUTTON_X:
				restartHintTimer();
				solutionView.deleteLetter();
				SoundManager.play(this, R.raw.backspace);
				eventHandled = true;
				break;
		}
		// Keys not handled above go to the default handling.
		return eventHandled || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with onResume, where the handler is attached before it resumes so any message it
		// processes then has an activity to call.
		resultHandler.pause();
		if (shakeDetector != null)
		{
			shakeDetector.setShakeAction(null);
			shakeDetector.pause();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Rebuilds the level views before super restores saved view state over them.
		loadLevel();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resultHandler.attach(this);
		resultHandler.resume();
		if (shakeDetector != null)
		{
			shakeDetector.setShakeAction(() -> keyboardView.reorderLetters());
			shakeDetector.resume();
		}
	}

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		// Shows the sale dialog only during a coin sale that has been dismissed and whose counter
		// is not yet reached, then saves the counter after each showing.
		if (saleManager.isCoinSale() && saleManager.isDismissed() && !saleManager.isCounterReached())
		{
			SaleFragment.newInstance(saleManager.getSale()).show(getSupportFragmentManager(), "sale_dialog");
			saleManager.saveCounter();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		progress.saveProgress();
	}

	@Override
	public void onSaleSelected(Sale.SaleType saleType)
	{
		// Only COINS has a case; other sale types do nothing here.
		switch (saleType)
		{
			case COINS:
				startActivity(new Intent(this, AddCoinsActivity.class));
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Analytics.sendScreenView(this, "GameActivity");
	}

	/**
	 * Runs from handler; the animation is posted to the UI thread, then the task reposts itself
	 * for the next 10 seconds.
	 */
	private void animateHint()
	{
		runOnUiThread(() -> hintButton.startAnimation(flashAnimation));
		restartHintTimer();
	}

	/**
	 * Called from ResultHandler once HintActivity has confirmed the player can afford the chosen
	 * hint. Reveal and remove charge only when they can act; otherwise a message is shown and the
	 * hints screen reopens so another hint can be picked.
	 */
	private void applyHint(HintType hint)
	{
		Level level = progress.getCurrentCategory().getCurrentSong();
		switch (hint)
		{
			case REMOVE_HINT:
				if (!keyboardView.isHidingUsed())
				{
					solutionView.clearUserLetters();
					keyboardView.hideUsedLetters();
					wallet.spendCoins(getResources().getInteger(R.integer.number_of_coins_for_remove_hint));
					level.useRemoveHint();
					progress.saveProgress();
				}
				else
				{
					ProgressDialog.create(this, getString(R.string.no_letters_to_remove)).show(getSupportFragmentManager(), "dialog");
					openHints();
				}
				break;
			case REVEAL_HINT:
				if (solutionView.hasUnrevealed())
				{
					solutionView.revealRandomLetter();
					wallet.spendCoins(getResources().getInteger(R.integer.number_of_coins_for_reveal_hint));
				}
				else
				{
					ProgressDialog.create(this, getString(R.string.no_letters_to_reveal)).show(getSupportFragmentManager(), "dialog");
					openHints();
				}
				break;
			// Coins are spent after finishLevel starts the ad or level change. HintActivity checks
			// the skip cost.
			case SKIP_HINT:
				Analytics.sendEvent(this, "skip_level", level.getCode(), "");
				finishLevel(false);
				wallet.spendCoins(getResources().getInteger(R.integer.number_of_coins_for_skip_hint));
				break;
			case ROADIE_HINT:
				// The roadie hint is charged only the first time for a level; after that the
				// dialog shows it again for free.
				if (!level.isRoadieHint())
				{
					wallet.spendCoins(getResources().getInteger(R.integer.number_of_coins_for_roadie_hint));
					level.useRoadieHint();
					progress.saveProgress();
				}
				ProgressDialog dialog = new ProgressDialog();
				dialog.setTitle(getString(R.string.roadie_hint));
				dialog.setIcon(R.drawable.ic_tech_crew);
				dialog.setMessage(level.getHint());
				dialog.setNeutralButton(getString(R.string.button_ok), (dialogInterface, i) -> dialogInterface.dismiss());
				dialog.show(getSupportFragmentManager(), "");
				break;
		}
	}

	private void exitOrNextLevel()
	{
		// Moves to the next song in the same category and reloads the views, or closes the screen
		// when the category has no more songs.
		Category category = ((WhatsTheLyricApplication) getApplicationContext()).getProgress().getCurrentCategory();
		if (category.hasNextSong())
		{
			category.nextSong();
			loadLevel();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Shared by solving (true) and skipping (false). A level that was already passed keeps its
	 * state; any other level is marked skipped before saving.
	 */
	private void finishLevel(boolean manuallySolved)
	{
		ProgressManager progress = ((WhatsTheLyricApplication) getApplicationContext()).getProgress();
		Level level = progress.getCurrentCategory().getCurrentSong();
		if (!level.isPassed()) level.markSkipped();
		progress.saveProgress();

		if (manuallySolved)
		{
			level.markSolved();
			Analytics.sendLevelEnd(this, level.getId(), false);
		}

		// Elapsed milliseconds since loadLevel, cast to int, sent as solve_time or skip_time.
		if (startTime > 0) Analytics.sendTiming(this, "app_flow", manuallySolved ? "solve_time" : "skip_time", level.getCode(), (int) (System.currentTimeMillis() - startTime));

		AdManager adManager = ((WhatsTheLyricApplication) getApplicationContext()).getAdManager();
		// The listener is replaced on each call; only a closed interstitial matters here, and it
		// continues to the next level.
		adManager.setAdManagerListener(new AdManager.AdManagerListener()
		{
			@Override
			public void onInterstitialAdClosed()
			{
				exitOrNextLevel();
			}

			@Override
			public void onRewardAdLoaded()
			{
			}

			@Override
			public void onRewardAdSuccess()
			{
			}

			@Override
			public void onRewardAdFailure()
			{
			}
		});
		// false means no ad was shown, so the game moves on now; otherwise it waits for
		// onInterstitialAdClosed.
		if (!adManager.showFullScreenAd(this))
		{
			exitOrNextLevel();
		}
	}

	private void loadLevel()
	{
		// Loads the background from assets and the song picture from assets or, for DLC albums,
		// from a per-album folder under the files directory. It then sets the solution on both
		// views and applies saved remove and reveal hints. On IOException an error dialog is
		// shown, but the level is still marked seen and saved and the timer starts.
		Album album = progress.getCurrentArea();
		Category category = progress.getCurrentCategory();
		Level level = category.getCurrentSong();

		InputStream is;
		try
		{
			is = getAssets().open(level.getBackgroundPath());
			Drawable d = Drawable.createFromStream(is, null);
			is.close();

			pictureView.setBackgroundDrawable(d);
			if (album.isDlc())
			{
				String dlcRoot = getFilesDir() + File.separator + getString(R.string.dlc_folder);
				// Album number 3 gives folder "dlc03" and 12 gives "dlc12", under the DLC root
				// folder.
				String dlcFolder = dlcRoot + String.format("dlc%02d", album.getNumber()) + File.separator;
				is = new FileInputStream(dlcFolder + level.getSongPath());
			}
			else
			{
				is = getApplicationContext().getAssets().open(level.getSongPath());
			}
			d = Drawable.createFromStream(is, null);
			is.close();
			pictureView.setImageDrawable(d);
			solutionView.setSolution(level.getName());
			keyboardView.setSolution(level.getName());
			// Puts back hints already paid for, so reloading a level does not lose them.
			if (level.isRemoveHint())
			{
				solutionView.clearUserLetters();
				keyboardView.hideUsedLetters();
			}
			List<Integer> revealedLetters = level.getRevealedLetters();
			for (int i : revealedLetters)
				solutionView.revealLetter(i);

			((TextView) findViewById(R.id.song_subheader)).setText(category.getName() + " - " + level.getLevelNumber());
		}
		catch (IOException e)
		{
			ProgressDialog.create(this, getString(R.string.load_level_error_message)).show(getSupportFragmentManager(), "dialog");
		}
		// Runs even after a load error, and restarts the solve/skip timing from now.
		level.markSeen();
		progress.saveProgress();
		startTime = System.currentTimeMillis();
	}

	private void openHints()
	{
		Intent hintActivityIntent = new Intent(this, HintActivity.class);
		// The keyboard's letters are passed so HintActivity can put them in the share message.
		hintActivityIntent.putExtra("possible_letters", keyboardView.getLetters());
		startActivityForResult(hintActivityIntent, HINT_RESULT);
	}

	private void restartHintTimer()
	{
		// Removing before posting keeps at most one pending flash.
		handler.removeCallbacks(animationTask);
		handler.postDelayed(animationTask, 10000);
	}

	/**
	 * Keeps the coin label in step with the wallet while the activity is alive.
	 */
	private final ProgressListener coinsListener = new ProgressListener()
	{
		@Override
		public void onProgressChanged(int coins)
		{
			coinsText.setText(String.valueOf(coins));
		}
	};

	/**
	 * Static, so it holds the activity only through attach, which is set in onResume and cleared
	 * in onDestroy. shouldQueue returns true for every message.
	 */
	private static class ResultHandler extends QueueingHandler
	{
		private GameActivity activity;

		@Override
		protected boolean shouldQueue(Message message)
		{
			return true;
		}

		final void attach(GameActivity activity)
		{
			this.activity = activity;
		}

		@Override
		protected void processMessage(Message msg)
		{
			switch (msg.what)
			{
				case SUCCESS_RESULT:
					activity.finishLevel(true);
					break;
				case HINT_RESULT:
					String hintMessage = msg.getData().getString("hint_message_key");
					// The string is the name HintActivity put in its result; valueOf maps it back
					// to the enum constant.
					HintType hint = HintType.valueOf(hintMessage);
					activity.applyHint(hint);
					break;
			}
		}
	}
}
