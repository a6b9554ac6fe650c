package com.mellabex.rainsound.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.mellabex.rainsound.MyApplication;
import com.mellabex.rainsound.R;
import com.mellabex.rainsound.ui.activity.HomeActivity;
import com.mellabex.rainsound.utils.AdManager;
import com.mellabex.rainsound.utils.Utils;

public final class DialogSettings extends DialogFragment {

	// UI references

	private Button okButton;

	private CheckBox audioCheckBox; // enable/disable player
	
	private CheckBox backCheckBox; // enable/disable controls background
	
	private CheckBox timerCheckBox; // enable/disable timer display

	/**
	 * Creates a new instance of this dialog.
	 * 
	 * @return DialogSettings
	 */
	public static DialogSettings newInstance() {
		DialogSettings dialog = new DialogSettings();
		return dialog;
	}
	
	/**
	 * The stored order is audio, background, timer, and 1 means checked. With nothing stored, the
	 * layout's check states stay.
	 */
	private void loadSettings() {
		int[] settings = Utils.loadIntArray("settings");
		
		if (settings != null) {
			try {
				audioCheckBox.setChecked(settings[0] == 1);
				backCheckBox.setChecked(settings[1] == 1);
				timerCheckBox.setChecked(settings[2] == 1);

			} catch (Exception ex) {
				// incomplete stored data: keep the current check states
			}
		}
	}

	/**
	 * The index order must match loadSettings.
	 */
	private void saveSettings() {
		int[] settings = 
						new int[] { 
						audioCheckBox.isChecked() ? 1 : 0, 
						backCheckBox.isChecked() ? 1 : 0,  
						timerCheckBox.isChecked() ? 1 : 0,  // create and initialize settings array
		};
		
		Utils.saveIntArray(settings, "settings");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // setStyle has to run here, before the dialog is created.
		 setStyle(DialogFragment.STYLE_NO_FRAME,R.style.MyDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_settings, container);
		
		// requestFeature must come before the dialog's content view, which DialogFragment sets
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getDialog().setCanceledOnTouchOutside( true );
		
		// setup view references
		
		okButton = (Button) root.findViewById(R.id.ds_okBtn);

		audioCheckBox = (CheckBox) root.findViewById(R.id.ds_checkAudioPlayer);

		backCheckBox = (CheckBox) root.findViewById(R.id.ds_checkDisplayBack);

		timerCheckBox = (CheckBox) root.findViewById(R.id.ds_checkDisplayTimer);

		// load stored settings & configure view
		
		loadSettings();

		// add event handlers
		
		okButton.setOnClickListener(new SaveClickListener());
		
		return root;
	}
	
	/**
	 * Handler for the "save changes" click event. The settings are saved,
	 * applied to the home screen and the dialog is dismissed.
	 */
	class SaveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The ad callback is empty, so saving goes ahead without waiting for the ad.
			AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
				@Override
				public void onComplete() {

				}
			});
			// Saved first, so the activity's loadSettings runs after the new values are stored.
			saveSettings();

			// Null once the dialog is detached; in that case only saving and dismissal happen.
			HomeActivity activity = (HomeActivity) getActivity();
			if (activity != null) {
				activity.loadSettings();
				// Playback restarts only if the audio-player flag changed while playing, so the new
				// setting takes effect.
				if (MyApplication.getInstance().useAudioPlayer != audioCheckBox.isChecked()){
						MyApplication.getInstance().useAudioPlayer = audioCheckBox.isChecked();
					if (activity.isPlaying()){
						activity.stopPlayback();
						activity.resumePlayback();
					}
				}
				activity.updateVideoPlaceholder();
				activity.refreshTimerVisibility();
			}
			dismiss();
		}
	}
}
