/*
 * Lets the user set a new unlock pattern in two rounds: draw it and tap continue, then redraw it
 * and tap confirm. The two button listeners read patternStep and buttonMode, and resetPattern and
 * beginConfirmStep switch these between the draw round (CONTINUE/CANCEL) and the confirm round
 * (CONFIRM/BACK). The first drawing is kept in savedPattern and compared as a string with the
 * redrawn one in verifyAndSavePattern. A match is stored through PatternStorage and marks the lock
 * type enabled in the preferences, and a mismatch starts over. updateLayoutForOrientation divides
 * the screen between the top and bottom containers on create and on each configuration change.
 */
package kk.applocker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.messagelocker.R;

import kk.new_ui.BaseLockActivity;
import app.priletia.PatternView;
import app.utils.DisplayUtils;
import app.utils.PatternStorage;

public class PatternChangesActivity extends BaseLockActivity

{

	private RelativeLayout parentLayout;
	private ImageView logoView;
	private LinearLayout topContainer;
	private LinearLayout bottomContainer;
	private LinearLayout fullContainer;
	private TextView infoText;
	private Button cancelButton;
	private Button confirmButton;
	private PatternView patternView;
	/**
	 * Which round the confirm button is in; it is null until resetPattern runs in onCreate.
	 */
	private PatternStep patternStep;
	/**
	 * Chooses whether the cancel button steps back to the first round or closes the screen.
	 */
	private ButtonMode buttonMode;
	/**
	 * Pattern string captured from the first drawing; it is null after resetPattern and empty if
	 * continue was tapped with nothing drawn.
	 */
	private String savedPattern;

	private PatternView.PatternListener patternListener;

	private enum PatternStep
	{
		CONFIRM, // step2 : when first CONTINUE is clicked and user redraws
					// pattern
		CONTINUE // step1 : user has not yet confirmed the pattern by clicking
					// CONTINUE
	}

	private enum ButtonMode
	{
		BACK, // back option
		CANCEL // cancel option
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_pattern_activity);

		parentLayout = (RelativeLayout) findViewById(R.id.parent_relative);
		logoView = (ImageView) findViewById(R.id.imgLogo);
		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		infoText = (TextView) findViewById(R.id.textview_info);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		confirmButton = (Button) findViewById(R.id.button_confirm);

		patternListener = new PatternChangeListener();
		patternView = (PatternView) findViewById(R.id.patternView);
		patternView.setOnPatternListener(patternListener);
		patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
		patternView.setSize(3);
		patternView.setTactileFeedbackEnabled(false);
		patternView.setInStealthMode(false);
		patternView.setInErrorStealthMode(false);

		patternView.enableInput();
		patternView.setVisibility(View.VISIBLE);
		logoView.setImageResource(R.drawable.ic_lock_logo);
		// Applies the split for the current orientation before the first layout, as
		// onConfigurationChanged does later.
		updateLayoutForOrientation();
		// Must run before any click: it sets buttonMode and patternStep, and while they are null
		// the cancel button would exit (null is not BACK) and confirm would go straight to
		// verifyAndSavePattern (null is not CONTINUE).
		resetPattern();
		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// BACK is set only in the confirm round, so here it returns to the first drawing;
				// in the first round the button leaves without saving.
				if (buttonMode == ButtonMode.BACK)
				{
					resetPattern();
				} else
				{
					exitActivity();
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// In the first round the drawing is captured; in the second it is checked against
				// that capture.
				if (patternStep == PatternStep.CONTINUE)
				{
					beginConfirmStep();
				} else
				{
					verifyAndSavePattern();
				}
			}
		});

	}

	/**
	 * Weights give the top container 0.4 and the bottom 0.6 of the space along fullContainer's
	 * orientation, with that dimension set to 0 so weight alone decides it; with 1000 px to share,
	 * the panels get 400 and 600 px. Landscape puts them side by side and portrait stacks them.
	 */
	private void updateLayoutForOrientation()
	{
		if (DisplayUtils.isLandscape())
		{
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			topContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			topContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams firstpanelParams = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.MATCH_PARENT);
			firstpanelParams.weight = 0.4f;
			firstpanelParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;

			topContainer.setLayoutParams(firstpanelParams);
			topContainer.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams secondpanelParams = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.MATCH_PARENT);
			secondpanelParams.weight = 0.6f;
			secondpanelParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;

			bottomContainer.setLayoutParams(secondpanelParams);
			bottomContainer.setOrientation(LinearLayout.VERTICAL);

		} else
		{
			fullContainer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams firstpanelParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0);
			firstpanelParams.weight = 0.4f;
			firstpanelParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;

			topContainer.setLayoutParams(firstpanelParams);
			topContainer.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams secondpanelParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0);
			secondpanelParams.weight = 0.6f;
			secondpanelParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;

			bottomContainer.setLayoutParams(secondpanelParams);
			bottomContainer.setOrientation(LinearLayout.VERTICAL);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		// Recomputes the split for the new orientation before the superclass handles the change.
		updateLayoutForOrientation();
		super.onConfigurationChanged(newConfiguration);
	}

	private void resetPattern()
	{
		patternView.setInStealthMode(false);
		// On a mismatch this runs right after setDisplayMode(Wrong); the clear is requested with a
		// 600L delay, while beginConfirmStep uses clearPattern instead.
		patternView.clearPatternDelayed(600L);
		infoText.setText(R.string.draw_an_unlock_pattern);
		savedPattern = null;
		cancelButton.setText(android.R.string.cancel);
		confirmButton.setText(R.string.continue_txt);
		buttonMode = ButtonMode.CANCEL;
		patternStep = PatternStep.CONTINUE;
	}

	private void beginConfirmStep()
	{
		savedPattern = patternView.getPatternString();
		// An empty string means nothing was drawn, so the screen stays in the first round;
		// savedPattern keeps that empty string until the next reset or capture.
		if (savedPattern.length() == 0)
		{
			return;
		}
		infoText.setText(R.string.redraw_pattern_to_confirm);
		// Clears the first drawing so the redraw starts empty; the captured string is already held
		// in savedPattern.
		patternView.clearPattern();
		cancelButton.setText(R.string.back);
		confirmButton.setText(R.string.confirm);
		buttonMode = ButtonMode.BACK;
		patternStep = PatternStep.CONFIRM;
	}

	private void verifyAndSavePattern()
	{
		String patternString = patternView.getPatternString();
		// The strings must match exactly, so the same dots in a different order fail; savedPattern
		// is non-null here because the confirm round is only entered after a capture.
		if (patternString.equals(savedPattern))
		{
			if (!PatternStorage.savePattern(patternString, this))
			{
				// Nothing is enabled, and the screen stays open so confirm can be tapped again.
				Toast.makeText(this, R.string.pattern_not_saved,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, getString(R.string.pattern_saved),
					Toast.LENGTH_SHORT).show();
			// The locktype value is the localized enable string, the same text SplashScreen
			// compares against to choose the pattern lock; commit writes it before exitActivity
			// finishes the screen.
			prefs.edit()
					.putString("locktype", getString(R.string.enable))
					.commit();
			exitActivity();
		} else
		{
			Toast.makeText(this, R.string.pattern_change_not_match,
					Toast.LENGTH_SHORT).show();
			// On a mismatch both drawings are dropped and the user starts again from the first
			// round, not just the redraw.
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			resetPattern();
		}
	}

	private void exitActivity()
	{
		finish();
	}

	private class PatternChangeListener implements PatternView.PatternListener
	{
		@Override
		public void onPatternStart()
		{

		}

		@Override
		public void onPatternCleared()
		{

		}

		@Override
		public void onPatternDetected()
		{
			// a pattern needs at least 4 dots
			if (patternView.getPattern().size() >= 4)
			{
				infoText.setText(R.string.pattern_detected);
			} else
			{
				infoText.setText(R.string.connect_4dots);
				patternView.clearPattern();
			}

		}

		@Override
		public void onPatternComplete()
		{
			// Input is switched off when a drawing ends, so the finished drawing stays fixed until
			// a button is used.
			patternView.disableInput();
			patternView.setDisplayMode(PatternView.DisplayMode.Correct);

			// The text only restates the prompt of the current round.
			if (patternStep == PatternStep.CONTINUE)
			{
				infoText.setText(R.string.draw_an_unlock_pattern);
			} else
			{
				infoText.setText(R.string.redraw_pattern_to_confirm);
			}

		}

	}
}
