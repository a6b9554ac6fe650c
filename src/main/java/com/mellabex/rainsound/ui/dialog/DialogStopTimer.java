/*
 * Dialog for choosing how long playback runs before the application's shared countdown timer stops
 * it. The duration is held in minutes. It is edited either with a seek bar over fixed steps
 * (advanced mode) or with a 24-hour time picker read as hours and minutes (simple mode). Listeners
 * keep minutes and the summary text in step with the active control. OK reads that control, stops
 * any running countdown, and restarts it only when minutes is positive and the home screen is
 * playing; it then stores the choice under the "timer" key.
 */
package com.mellabex.rainsound.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mellabex.rainsound.MyApplication;
import com.mellabex.rainsound.R;
import com.mellabex.rainsound.timer.HomeCountDownTimer;
import com.mellabex.rainsound.ui.activity.HomeActivity;
import com.mellabex.rainsound.utils.AdManager;
import com.mellabex.rainsound.utils.Utils;

import java.lang.reflect.Field;

public final class DialogStopTimer extends DialogFragment {

    private Button okButton;
    private Button cancelButton;
    private Button modeButton;
    private TimePicker timePicker;
    private SeekBar seekBar;
    private TextView stopAfterText;
    private CheckBox autoStopCheckBox;
    /**
     * True means the seek bar is shown and the mode button reads "Advanced". False shows the time
     * picker instead.
     */
    private boolean advancedMode = true;
    private boolean autoStop = false;
    private final HomeCountDownTimer timer;
    /**
     * Duration used when nothing is stored; it equals step index 14 of stepValues.
     */
    int minutes = 165;

    public static DialogStopTimer newInstance() {
        return new DialogStopTimer();
    }

    /**
     * %2d pads single-digit numbers to a width of two, and %s takes "hour" or "hours".
     */
    String formatHoursMinutes = "Stop after: %2d %s %2d mins";
    String disabledText = "Stop after: timer is disabled";
    String formatHours = "Stop after: %2d %s";
    String formatMinutes = "Stop after: %2d mins";

    /**
     * Minute value for each seek bar position. The bar's max is set to the last index, so progress
     * always indexes this array.
     */
    int[] stepValues = {0, 5, 10, 15, 20, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 210, 225, 240 };


    public DialogStopTimer() {

        // Takes the timer held by the application object when the fragment is constructed, so this
        // dialog starts and stops that same instance.
        this.timer =  MyApplication.getInstance().ticker;

    }


    private void startTimer() {
        // Multiplying by 1000L makes the product a long, and the countdown ticks once a second.
        // For example, 165 minutes becomes 9,900,000 ms. reset stops any running countdown before
        // starting the new one.
        timer.reset(minutes * 60 * 1000L, 1000L);
    }

    private void cancelTimer() {
        timer.stop();
    }

    private void saveSettings() {
        // Stored layout is a leading 1, then minutes, the mode flag and the autoStop flag.
        // loadSettings reads indices 1 to 3 and ignores index 0.
        int[] settings = new int[] { 1,
                minutes,
                advancedMode ? 1 : 0,
                autoStop ? 1 : 0 };
        Utils.saveIntArray(settings, "timer");
    }


    /**
     * Wraps at 24 hours because the picker shows the hours of a day. For example, 1500 minutes
     * gives 25 % 24 = 1.
     */
    private int getHours(int minutes)
    {   int h = (minutes / 60)%24;
    return h;
    }

    private int getMinutes(int minutes)
    {   return minutes%60;

    }

    /**
     * Pushes minutes into whichever control is visible. In advanced mode the bar snaps to the
     * nearest step; for example, 100 minutes moves it to 105, which is index 10.
     */
    private void syncControls() {
        if (advancedMode) {
            seekBar.setProgress(findClosestStepIndex());
        } else {
            int mins = minutes;
            timePicker.setCurrentHour(getHours(mins));
            timePicker.setCurrentMinute(getMinutes(mins));
        }
    }

    private void readControls() {
        if (advancedMode) {
            minutes = stepValues[seekBar.getProgress()];
        } else {
            // Clearing focus first commits a value still being typed into a spinner before it is
            // read.
            timePicker.clearFocus();
            minutes = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
        }
    }

    private void refreshUi() {
        syncControls();
        updateStopAfterText();
        updateModeUi();
    }

    private void loadSettings() {
        int[] settings = Utils.loadIntArray("timer");

        // When nothing is stored, the defaults stay. A shorter array throws at its first missing
        // index, so the fields read before that point keep their loaded values.
        if (settings != null) {
            try {
                minutes = settings[1];
                advancedMode = settings[2] == 1;
                autoStop = settings[3] == 1;

            } catch (Exception ex) {
                Log.wtf("DATA_LOAD", "Data load failed, default values are used.");
            }
        }
    }

    private int findClosestStepIndex() {
        // The best distance starts at minutes itself, which is the distance to step 0, and only
        // strictly closer steps replace it. For example, 100 minutes moves through 90 at a
        // distance of 10 and then 105 at a distance of 5, returning index 10. On a tie the lower
        // step wins, so 25 gives 20. Zero or negative minutes return index 0.
        int closestStep = minutes;
        int closestIndex = 0;

        for (int i = 0; i < stepValues.length; i++) {
            int diff = Math.abs(minutes - stepValues[i]);
            if (diff < closestStep) {
                closestStep = diff;
                closestIndex = i;
            }
        }

        return closestIndex;
    }



    private void updateStopAfterText() {

        // Zero or less means no timer, and OK then skips starting one.
        if (minutes <= 0) {
            stopAfterText.setText(disabledText);
            return;
        }

        if (minutes < 60) {
            stopAfterText.setText(String.format(formatMinutes, minutes));
        } else {

            long mins = getMinutes(minutes);
            long hours = getHours(minutes);

            // Singular only for exactly one hour. For example, 75 minutes reads "Stop after:  1
            // hour 15 mins", and 120 reads "Stop after:  2 hours".
            String plural = (getHours(minutes) == 1L ) ? "hour" : "hours";

            if (mins == 0)
            {
                stopAfterText.setText(String.format(formatHours, hours, plural));
            } else {
                stopAfterText.setText(String.format(formatHoursMinutes, hours, plural, mins));
            }
        }
    }

    private void updateModeUi() {
        autoStopCheckBox.setChecked(autoStop);
        if (advancedMode) {
            modeButton.setText("Advanced");
            timePicker.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
        } else {
            modeButton.setText("Simple");
            timePicker.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses reflection to find NumberPicker's private mSelectionDivider field and swap its drawable
     * for a platform arrow. If the field is not found, nothing changes. Access failures are only
     * printed.
     */
    private void tweakDivider(NumberPicker np) {


        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(np, getResources().getDrawable(android.R.drawable.arrow_down_float));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    /**
     * Reaches the picker's private hour and minute spinners by reflection and passes each one to
     * tweakDivider. If TimePicker declares no fields with these names, the loop matches nothing
     * and the picker keeps its default look.
     */
    private void tweakTimePicker() {
        Field[] classFields = TimePicker.class.getDeclaredFields();
        for (Field field : classFields) {
            if (field.getName().equals("mHourSpinner")) {
                field.setAccessible(true);
                Object hourSpinnerObj;
                try {
                    hourSpinnerObj = field.get(timePicker);
                    NumberPicker hourSpinner = (NumberPicker) hourSpinnerObj;
                    tweakDivider(hourSpinner);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            if (field.getName().equals("mMinuteSpinner")) {
                field.setAccessible(true);
                Object minuteSpinnerObj = null;
                try {
                    minuteSpinnerObj = field.get(timePicker);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                NumberPicker minuteSpinner = (NumberPicker) minuteSpinnerObj;
                tweakDivider(minuteSpinner);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_stoptimer, container);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside( true );


        stopAfterText = (TextView) root.findViewById(R.id.textStopAfter);

        autoStopCheckBox = (CheckBox) root.findViewById(R.id.checkAutoStop);

        seekBar = (SeekBar) root.findViewById(R.id.timeSeekBar);
        seekBar.setMax(stepValues.length -1);

        timePicker = (TimePicker) root.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        okButton = (Button) root.findViewById(R.id.okBtn);

        cancelButton = (Button) root.findViewById(R.id.cancelBtn);

        modeButton = (Button) root.findViewById(R.id.modeBtn);

        // Must run after timePicker is assigned, because the reflection reads that view.
        tweakTimePicker();

        // Settings load before refreshUi so the controls and text show the stored duration and
        // mode. The listeners are attached only afterwards, so setting the controls here does not
        // feed back through them.
        loadSettings();


        refreshUi();

        // add event handlers
        autoStopCheckBox.setOnCheckedChangeListener(new AutoStopListener());

        seekBar.setOnSeekBarChangeListener(new ProgressListener());
        timePicker.setOnTimeChangedListener(new TimeChangedListener());

        okButton.setOnClickListener(new OkClickListener());

        cancelButton.setOnClickListener(new CancelClickListener());

        modeButton.setOnClickListener(new ModeClickListener());

        return root;
    }

    /**
     * Handler for the "on change mode" click event.
     */
    class ModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Leaving simple mode snaps the picker's duration to the nearest bar step, because the
            // bar can show only step values; for example, 1:40 becomes 105 minutes. The keyboard
            // is hidden because typing into the picker may have opened it.
            if (!advancedMode) {
                // if in std mode - update minutes and hide keyboard
                readControls();
                minutes = stepValues[findClosestStepIndex()];

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(timePicker.getWindowToken(), 0);
            }
            // The mode flips before syncing, so syncControls writes the duration into the control
            // that is about to become visible.
            advancedMode = !advancedMode;
            syncControls();
            updateStopAfterText();
            updateModeUi();
        }
    }

    /**
     * Handler for the "cancel changes" click event.
     */
    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dismisses without saving or touching the timer, so every change made while the
            // dialog was open is dropped.
            dismiss();
        }
    }

    /**
     * Handler for the "save changes" click event. The timer is restarted if
     * needed, the settings are saved and the dialog is dismissed.
     */
    class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
                @Override
                public void onComplete() {

                }
            });
            // Reads the active control again, then stops a running countdown first. This way a
            // shorter or disabled duration replaces the old countdown instead of running beside
            // it.
            readControls();
            if (timer.isRunning){
                cancelTimer();
            }
            if (minutes > 0) {
                // The timer starts only while playback is on; otherwise the duration is only saved
                // for later.
                if ( ((HomeActivity) getActivity()).isPlaying() ){  // start timer only if player is on
                    startTimer();
                }
            }
            // Saved even when no timer starts, so the next time the dialog opens it shows this
            // choice.
            saveSettings();
            dismiss();
        }
    }

    class AutoStopListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           // Kept in memory until OK saves it; cancel discards it together with the other edits.
           autoStop = buttonView.isChecked();
        }
    }

    class ProgressListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for user drags and for setProgress calls alike, so minutes stays equal to a
            // step value whenever the bar moves.
            minutes = stepValues[progress];
            updateStopAfterText();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // nothing
        }
    }

    class TimeChangedListener implements TimePicker.OnTimeChangedListener {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Hour and minute are read as a duration, not a clock time; for example, 2:30 gives
            // 150 minutes.
            minutes = hourOfDay * 60 + minute;
            updateStopAfterText();
        }
    }
}
