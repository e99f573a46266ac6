/*
 * Steps through the pages of a ViewFlipper with one button that reads OK on the last page and
 * closes the screen when pressed there. The shown page is saved with the instance state and
 * restored on recreation.
 */
package com.sytetor.whatsthelyric;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ViewFlipper;

/** Game help. */
@SuppressWarnings("ucd")
public class HelpActivity extends OrientationLockActivity
{
	private ViewFlipper flipper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		flipper = findViewById(R.id.flipper);
		Button nextButton = findViewById(R.id.button_next);
		nextButton.setOnClickListener(v ->
		{
			int tabCount = flipper.getChildCount();
			int currentTab = flipper.getDisplayedChild();
			// With 4 pages, pressing on index 2 relabels the button to OK before showing index 3;
			// pressing on index 3 finishes.
			if (currentTab == tabCount - 2)
				nextButton.setText(getString(R.string.button_ok));

			if (currentTab == tabCount - 1) finish();
			else flipper.showNext();
		});

		// The page index is restored, and the label reads OK again on the last page.
		if (savedInstanceState != null)
		{
			int tabNumber = savedInstanceState.getInt("TAB_NUMBER");
			flipper.setDisplayedChild(tabNumber);
			if (tabNumber == flipper.getChildCount() - 1)
				nextButton.setText(getString(R.string.button_ok));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("TAB_NUMBER", flipper.getDisplayedChild());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Analytics.sendScreenView(this, "HelpActivity");
	}
}
