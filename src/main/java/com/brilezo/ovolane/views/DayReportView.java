/*
 * Shows one day's report in a dialog of tiles: date, fertility stork, base temperature,
 * menstruation, intercourse, cervical mucus and notes. The user can change the ones the cached
 * permissions allow. The constructor binds the views and wires the listeners once. showDayReport
 * then fills every tile for a given DayReport, places the window and shows the dialog, optionally
 * opening the notes editor, night graph or producer info. The selected report, one reusable
 * broadcast intent and the menstruation button's tag are state shared by the handlers. Panel
 * changes are mirrored into the application state, and the intent is broadcast when notes are
 * confirmed or the dialog is cancelled.
 */
package com.brilezo.ovolane.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilezo.ovolane.AppPermissions;
import com.brilezo.ovolane.AppState;
import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.Session;
import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.MenstruationStatus;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Locale;

public class DayReportView extends Dialog {
    /**
     * Base temperature above this value selects the sick stork ahead of any cycle phase. The test
     * is strictly greater, so 37.3 itself does not count as fever.
     */
    public static final float FEVER_THRESHOLD = 37.3f;
    /**
     * Used only for the character counter text and its colour, in showNotesEditor and
     * shouldChangeTextInRange.
     */
    private static final int MAXIMUM_NOTES_LENGTH = 250;

    /**
     * Static, so the first constructed dialog fills it and later instances reuse the same object.
     * The other methods read it without a null check because the constructor has always run before
     * them.
     */
    @Nullable private static AppPermissions sAppPermissions = null; // cached OvolaneApplication.getPermissions(), fetched only once.

    private static final int verboseDebuggingLevel = 0;
    private Context mContext;
    /**
     * Set by showDayReport even when it is passed null. The toggle handlers check it, while the
     * notes OK and cancel buttons, the GMT badge and the long clicks rely on a report having been
     * shown first.
     */
    private DayReport selectedDayReport;

    private ImageButton dayButton;
    private TextView selectedDayLabel;
    private TextView selectedMonthLabel;
    private ImageView fertilityButton;
    private ImageButton temperatureButton;
    private TextView baseTemperatureLabel;
    private TextView baseTemperatureUnitLabel;

    private RadioButton cervicalMucus1;
    private RadioButton cervicalMucus2;
    private RadioButton cervicalMucus3;
    private RadioButton cervicalMucus4;
    private RadioButton cervicalMucus5;
    private SegmentedGroup cervicalMucusSegmentControl;
    private TextView manualTemperature;
    /**
     * Value shown in manualTemperature: 36 until a report with a session is shown, then the
     * report's base temperature or the picker value from updateManualTemperature.
     */
    private float manualTemperatureValue;
    /**
     * Status read from the report when it is shown. toggleMenstruation compares it with PREDICTED;
     * later toggles change the button's tag, not this field.
     */
    private int selectedDayReportMenstruationIndex;

    private SessionGraphView nightGraph;

    private ImageButton intercourseButton;
    private ImageButton menstruationButton;
    private RelativeLayout gmtBadge;
    private TextView gmtBadgeLabel;
    private ImageButton viewNotesButton;
    private EditText notesEditor;
    private RelativeLayout producerInfo;

    private RelativeLayout notesEditorView;
    private Button editNotesOKButton;
    private Button editNotesCancelButton;
    private TextView consumedCharacters;

    private TextView backgroundText; // for background view, roughly "30 mar"
    /**
     * Radio button ids in segment order, so a 0-based mucus index picks the button, with index 0
     * being the first segment.
     */
    private final int[] mucusButton = {R.id.dayreportview_cervialMucus1,
        R.id.dayreportview_cervialMucus2,
        R.id.dayreportview_cervialMucus3,
        R.id.dayreportview_cervialMucus4,
        R.id.dayreportview_cervialMucus5 };

    /**
     * One Intent reused for every broadcast. Extras put by showDayReport and toggleMenstruation
     * stay on it until they are overwritten or removed, so each broadcast carries the latest
     * values.
     */
    private Intent intent;

    /**
     * Builds the dialog once: binds views, hides the notes panel, applies landscape read-only mode
     * and registers every listener. Nothing is visible until showDayReport or showProducerInfo
     * calls show().
     */
    public DayReportView(Context context) {
        super(context);

        if (sAppPermissions == null) {
            sAppPermissions = OvolaneApplication.getInstance().getPermissions();
            sAppPermissions.print();
        }

        // The window feature must be requested before setContentView, or the platform throws. The
        // transparent background lets the layout's own shapes form the visible dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_dayreportview);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mContext = context;
        // Receivers registered with LocalBroadcastManager must use this action string to get the
        // updates.
        intent = new Intent("EVENT_DAYREPORT_UPDATED");

        backgroundText = findViewById(R.id.dayview_background_date);
        dayButton = findViewById(R.id.dayreportview_today_tile);
        selectedDayLabel = findViewById(R.id.dayreportview_today_day);
        selectedMonthLabel = findViewById(R.id.dayreportview_today_month);
        fertilityButton = findViewById(R.id.dayreportview_stork);
        temperatureButton = findViewById(R.id.dayreportview_temperature_background);
        baseTemperatureLabel = findViewById(R.id.dayreportview_temperature);
        baseTemperatureUnitLabel = findViewById(R.id.dayreportview_temperature_unit);
        intercourseButton = findViewById(R.id.dayreportview_hearts);
        menstruationButton = findViewById(R.id.dayreportview_blood);
        nightGraph = findViewById(R.id.dayreportview_nightgraph);
        gmtBadge = findViewById(R.id.gmt_badge);
        gmtBadgeLabel = findViewById(R.id.gmt_badge_label);
        viewNotesButton = findViewById(R.id.dayreportview_notes);
        notesEditor = findViewById(R.id.dayreportview_notes_edittext);

        notesEditorView = findViewById(R.id.dayreportview_notes_layout);
        // Starts hidden; showNotesEditor makes it visible and the back key, cancel, OK and Done
        // hide it again.
        notesEditorView.setVisibility(View.GONE);

        editNotesOKButton = findViewById(R.id.dayreportview_notes_ok);
        editNotesCancelButton = findViewById(R.id.dayreportview_notes_cancel);
        editNotesOKButton.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.darkRed,null));

        editNotesCancelButton.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.darkRed,null));

        consumedCharacters = findViewById(R.id.dayreportview_notes_count);

        // In landscape the notes are read-only
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With the diary icon and only a relabelled cancel button, the panel acts as a viewer;
            // that button restores the text and closes the panel.
            viewNotesButton.setImageResource(R.drawable.tile_diary);
            notesEditor.setFocusable(false);
            editNotesCancelButton.setText("Ok");
            editNotesOKButton.setVisibility(View.GONE);
            consumedCharacters.setVisibility(View.GONE);
        }

        producerInfo = findViewById(R.id.dayreportview_info_layout);
        SharedPreferences spref  = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        // The empty default leaves the label as "Version " when no version has been stored.
        String appVersion = spref.getString("OVOLANE_APP_VERSION", "");
        TextView versionInfo = findViewById(R.id.dayreportview_info_version);
        versionInfo.setText(String.format("Version %s", appVersion));

        manualTemperature = findViewById(R.id.dayview_manualTemperature);
        cervicalMucusSegmentControl = findViewById(R.id.dayreportview_cervialMucusSegmentedControl);
        cervicalMucus1 = findViewById(R.id.dayreportview_cervialMucus1);
        cervicalMucus2 = findViewById(R.id.dayreportview_cervialMucus2);
        cervicalMucus3 = findViewById(R.id.dayreportview_cervialMucus3);
        cervicalMucus4 = findViewById(R.id.dayreportview_cervialMucus4);
        cervicalMucus5 = findViewById(R.id.dayreportview_cervialMucus5);

        // A short click stores the checked segment through changeCervicalMucus. The long click
        // that clears it is installed separately in checkCervicalMucusSegmentControlState.
        View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) { changeCervicalMucus(); }
        };
        cervicalMucus1.setOnClickListener(radioClickListener);
        cervicalMucus2.setOnClickListener(radioClickListener);
        cervicalMucus3.setOnClickListener(radioClickListener);
        cervicalMucus4.setOnClickListener(radioClickListener);
        cervicalMucus5.setOnClickListener(radioClickListener);

        // Cancelling runs the cancel listener below, which also broadcasts the update.
        dayButton.setOnClickListener(v -> DayReportView.this.cancel());
        menstruationButton.setOnClickListener(v -> toggleMenstruation());
        intercourseButton.setOnClickListener(v -> toggleIntercourse());
        // Reshows the same report with the session panel requested. The tile is disabled when
        // there is no session or no viewSessions permission.
        temperatureButton.setOnClickListener(v -> showDayReport(selectedDayReport, AppState.DAYREPORTVIEW_SESSION));

        // hideNightGraph uses INVISIBLE and keeps the layout space, whereas the back key and
        // cancel use GONE.
        nightGraph.setOnClickListener(this::hideNightGraph);
        // Flips the graph between session time and local time. showSession then re-renders the
        // graph, reruns showDayReport for the session's day and relabels the badge.
        gmtBadge.setOnClickListener(v -> {
            nightGraph.setUseSessionTime(!nightGraph.getUseSessionTime());
            showSession(selectedDayReport.firstSession());
        });

        viewNotesButton.setOnClickListener(v -> showNotesEditor());
        // Notes reach the report only through this button and are broadcast at once. The intent
        // still carries whatever menstruation extra the toggles have set.
        editNotesOKButton.setOnClickListener(v -> {
            hideNotesEditor();
            selectedDayReport.setNotes(notesEditor.getText().toString());
            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
        });

        // just restore technical content, state is dealt with in hideNotesEditor
        editNotesCancelButton.setOnClickListener(v -> {
            hideNotesEditor();
            // Null notes become empty text, so the editor never receives null.
            notesEditor.setText((selectedDayReport.notes() != null) ? selectedDayReport.notes() : "");
        });

        // Clears the editor and hides the overlay panels, so the next showDayReport starts from
        // the plain tiles. It then broadcasts the intent, including any pending menstruation
        // extra.
        this.setOnCancelListener(dialog -> {
            notesEditor.setText("");
            notesEditorView.setVisibility(View.GONE);
            nightGraph.setVisibility(View.GONE);
            backgroundText.setVisibility(View.GONE);
            gmtBadge.setVisibility(View.GONE);
            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
        });


        this.setOnKeyListener(new OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key closes one layer at a time on its release: the notes, then the
                // night graph, then the dialog. Its release is consumed, so the default back
                // handling does not cancel the dialog as well.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (notesEditorView.getVisibility() == View.VISIBLE) {
                        notesEditorView.setVisibility(View.GONE);
                    } else if (nightGraph.getVisibility() == View.VISIBLE) {
                        nightGraph.setVisibility(View.GONE);
                        backgroundText.setVisibility(View.GONE);
                        gmtBadge.setVisibility(View.GONE);
                    } else {
                        DayReportView.this.cancel();
                    }
                    return true;
                }
                // Key-down events and other keys return false, so the default handling still sees
                // them.
                return false;
            }
        });

        // Each change of the notes text updates the counter. The setText calls in showNotesEditor
        // and the cancel handler trigger it too.
        this.notesEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shouldChangeTextInRange(s, start, before, count);
            }

            @Override public void afterTextChanged(Editable s) { }
        });

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The destroyed flag lets an outside teardown keep the state it set instead of
                // having it overwritten with CLOSED. The flag is reset afterwards, so the next
                // plain dismissal records CLOSED again.
                if (!OvolaneApplication.getState().isDayReportViewDestroyed()) {
                    OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_CLOSED);
                }
                OvolaneApplication.getState().setDayReportViewDestroyed(false);
            }
        });

        manualTemperatureValue = 36;
    }


    /**
     * Shows the given day report; thingToShow selects an extra panel to open
     * (3 = notes, 4 = night graph, 5 = producer info).
     */
    public void showDayReport(@Nullable DayReport dayReport, int thingToShow) {
        // Stored before the null check, so a null report also replaces the previous one for the
        // handlers.
        selectedDayReport = dayReport;

        if (dayReport != null) {
            Window dialogWindow = DayReportView.this.getWindow();
            WindowManager mgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (dialogWindow != null && mgr != null) {
                Display display = mgr.getDefaultDisplay();
                WindowManager.LayoutParams params = dialogWindow.getAttributes();

                dialogWindow.setGravity(Gravity.TOP);
                Point dsize = new Point();
                display.getSize(dsize);
                // Moves the dialog top down by an eighth of the screen height. On a display 1920
                // pixels high, params.y becomes 240.
                params.y = dsize.y / 8;

                dialogWindow.setAttributes(params);
            }

            // The timestamp and the server flag tell receivers which day the next broadcast
            // concerns.
            intent.putExtra("EXTRA_TIMESTAMP", dayReport.utcTimestamp());
            intent.putExtra("EXTRA_SEND_TO_SERVER", true);
            // The menstruation button is reset to the day's status below, so an earlier toggle
            // is no longer sent.
            intent.removeExtra("EXTRA_MENSTRUATING");

            // The notes button works with editNotes, or with viewNotes when notes exist. For
            // example, viewNotes alone with empty notes disables it at half opacity. The text
            // field is enabled and the button activated only in the editable case.
            viewNotesButton.setEnabled( (sAppPermissions.viewNotes() && selectedDayReport.notes().length() > 0) || sAppPermissions.editNotes());
            notesEditor.setEnabled( viewNotesButton.isEnabled() && sAppPermissions.editNotes());
            viewNotesButton.setActivated( viewNotesButton.isEnabled() && sAppPermissions.editNotes());
            viewNotesButton.setAlpha(viewNotesButton.isEnabled() ? 1.f : 0.5f);

            // Shown activated only when mating is both recorded and viewable.
            intercourseButton.setEnabled( sAppPermissions.viewMating());
            intercourseButton.setActivated( dayReport.mated() && sAppPermissions.viewMating() );

            boolean haveTemperature = (sAppPermissions.viewSessions() && dayReport.numberOfSessions() > 0);
            temperatureButton.setEnabled( haveTemperature );
            temperatureButton.setActivated( haveTemperature );
            temperatureButton.setAlpha(haveTemperature ? 1.0f : 0.5f);

            Session session = dayReport.firstSession();
            // bT stays 0 without a session, which keeps it below the fever threshold.
            float bT = 0.0f;
            if (session != null) {
                bT = session.baseTemperature(0.0f);
            }

            // The manual temperature field is refreshed only in this branch. It shows 36.5 when
            // the report has no positive base temperature.
            if (sAppPermissions.viewBaseTemperature() && session != null) {
                baseTemperatureLabel.setText(String.format(Locale.getDefault(), "%.2f", bT));

                manualTemperatureValue = dayReport.baseTemperature(0.5f);
                manualTemperature.setText(String.format(Locale.getDefault(), "%.2f",
                        (manualTemperatureValue > 0) ? manualTemperatureValue : 36.5f));
            } else {
                baseTemperatureLabel.setText("--.--");
            }
            baseTemperatureUnitLabel.setText("\u00B0C");

            // Fever wins first, then a predicted phase, then fertility. A predicted phase never
            // shows the plain stork, even when it is fertile.
            if (bT > FEVER_THRESHOLD) {
                fertilityButton.setImageResource(R.mipmap.sick_stork);
            } else if (dayReport.cyclePhase().predicted) {
                fertilityButton.setImageResource(R.mipmap.predicted_stork);
            } else if (dayReport.cyclePhase().isFertile()) {
                fertilityButton.setImageResource(R.mipmap.stork);
            } else {
                fertilityButton.setImageResource(R.mipmap.no_stork);
            }

            // Mucus controls follow the stored status and are disabled on ACTIVE days.
            checkCervicalMucusSegmentControlState(dayReport.menstruationStatus());

            int thisDayTimestamp = dayReport.utcTimestamp();
            // Day and month use UTC formatting of the UTC timestamp, while the background date
            // formats the report's local timestamp.
            selectedDayLabel.setText(MyGregorianCalendar.getInstance().formattedUTCTimeStringWithUTCTimestamp(thisDayTimestamp, "dd"));
            // The month is cut to at most three characters so longer locale abbreviations fit the
            // tile.
            String month = MyGregorianCalendar.getInstance().formattedUTCTimeStringWithUTCTimestamp(thisDayTimestamp, "MMM");
            selectedMonthLabel.setText(month.substring(0, Math.min(3, month.length())));

            // The background date is cut to at most six characters, for example "30 mar".
            String date = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(dayReport.localTimestamp(), "dd MMM");
            backgroundText.setText(date.substring(0, Math.min(6, date.length())));

            final Calendar calendar = Calendar.getInstance();
            final MyGregorianCalendar gregorianCalendar = MyGregorianCalendar.getInstance();
            int thisDayIndex = gregorianCalendar.dayIndexOfTimestamp(thisDayTimestamp, MyGregorianCalendar.UNIVERSAL_TIME);
            // A negative index means no menstruation day follows the selected day, which chooses
            // the first branch below.
            int dayIndexForFirstCurrentMenstruationDay = calendar.getDayIndexOfNextMenstrationDayWithIndex(thisDayIndex);

            boolean isMenstruationAllowed = false;
            if (dayIndexForFirstCurrentMenstruationDay < 0) {
                // No menstruation follows the selected day.
                int dayIndexForFirstCurrentMenstruationDayOLD = calendar.getFirstDayIndexOfPeriodPreceedingDayIndex(thisDayIndex);
                if (dayIndexForFirstCurrentMenstruationDayOLD >= 0) {
                    if (dayReport.isMenstruating()) {
                        // The day is flagged as menstruation: only its first or last day may be changed
                        isMenstruationAllowed = calendar.getDayIndexIsFirstOrLastMenstruationDay(thisDayIndex);
                    } else {
                        // Allowed shortly after the preceding period start, or once enough days have passed after a long enough period
                        boolean isMaxDaysAfterLatestMenstruation = (thisDayIndex - dayIndexForFirstCurrentMenstruationDayOLD) < 10;
                        boolean isTooEarlyForNextPeriod = (thisDayIndex - dayIndexForFirstCurrentMenstruationDayOLD) < 18;

                        // With the preceding period starting at index 100: day 105 gives 5, under
                        // 10, so it is allowed. Day 112 gives 12, which is neither under 10 nor 18
                        // or more, so it is refused. Day 120 gives 20 and is allowed only if that
                        // period lasted at least 3 days.
                        isMenstruationAllowed = isMaxDaysAfterLatestMenstruation
                                || !isTooEarlyForNextPeriod && calendar.getPeriodLengthForDayIndex(dayIndexForFirstCurrentMenstruationDayOLD) >= 3;
                    }
                } else {
                    // There is no earlier period either.
                    isMenstruationAllowed = true;
                }
            } else {
                // Menstruation lies ahead: only days shortly before the latest menstruation are allowed.
                int dayIndexForFirstCurrentMenstruationDayOfSomePeriod = calendar.getFirstDayIndexOfPeriodContainingDayIndex(dayIndexForFirstCurrentMenstruationDay, true);
                // Only the most recent period can be extended backwards. Example: it starts at
                // index 200 and lasts 5 days. Day 196 gives 200-196+5 = 9 ≤ 10 and passes; day 194
                // gives 11 and is refused. A passing day also needs no earlier period, or one
                // starting at least 18 days before it.
                if (dayIndexForFirstCurrentMenstruationDayOfSomePeriod == calendar.getFirstDayIndexOfLatestMenstration()) {
                    boolean isLowEnoughThresholdToDeclareMenstruation = thisDayIndex <= dayIndexForFirstCurrentMenstruationDayOfSomePeriod;
                    if (isLowEnoughThresholdToDeclareMenstruation
                            && (dayIndexForFirstCurrentMenstruationDayOfSomePeriod - thisDayIndex + calendar.getPeriodLengthForDayIndex(dayIndexForFirstCurrentMenstruationDayOfSomePeriod)) <= 10) {
                        // -> And only if the preceding period started long enough ago
                        int dayIndexForFirstCurrentMenstruationDayOfPreviousPeriod = calendar.getFirstDayIndexOfPeriodPreceedingDayIndex(thisDayIndex);
                        isMenstruationAllowed = (dayIndexForFirstCurrentMenstruationDayOfPreviousPeriod < 0) ||
                                ((thisDayIndex - dayIndexForFirstCurrentMenstruationDayOfPreviousPeriod) >= 18);
                    }
                }
            }
            selectedDayReportMenstruationIndex = dayReport.menstruationStatus();
            // The tag holds the current status that toggleMenstruation reads and replaces. UNKNOWN
            // and INACTIVE share the empty drops image.
            menstruationButton.setTag(selectedDayReportMenstruationIndex);
            switch (selectedDayReportMenstruationIndex) {
                case MenstruationStatus.INACTIVE:
                    menstruationButton.setImageResource(R.mipmap.tile_no_drops);
                    break;
                case MenstruationStatus.ACTIVE:
                    menstruationButton.setImageResource(R.mipmap.tile_drops);
                    break;
                case MenstruationStatus.PREDICTED:
                    menstruationButton.setImageResource(R.mipmap.tile_predicted_drops);
                    break;
                case MenstruationStatus.UNKNOWN:
                    menstruationButton.setImageResource(R.mipmap.tile_no_drops);
                    break;
                default :
                    break;
            }

            // A refused day keeps its image but is disabled and dimmed to half opacity.
            menstruationButton.setEnabled( isMenstruationAllowed );
            menstruationButton.setAlpha(isMenstruationAllowed ? 1.f : 0.5f );
            // The dialog is shown before any panel is opened, so the panels open inside a visible
            // window.
            this.show();

            // Other values, such as the DAYREPORTVIEW_OPEN passed by showSession, open no extra
            // panel. That is what stops showSession from looping back through showNightGraph.
            if (thingToShow == AppState.DAYREPORTVIEW_EDITOR) {
                showNotesEditor();
            } else if (thingToShow == AppState.DAYREPORTVIEW_SESSION) {
                showNightGraph();
            } else if (thingToShow == AppState.DAYREPORTVIEW_PRODUCER) {
                showProducerInfo();
            }
        } else {
            // A null report is only logged and the dialog is not shown.
            Logger.e("showDayReport", "DAYREPORT IST NULL");
        }
    }

    /**
     * Enables the five segments only when the day is not ACTIVE and the user may view cervical
     * mucus. It then checks the segment for the stored index or clears them all. Long-click
     * listeners are set only when enabled; each captures the menstruation value passed in and
     * reruns this method with it after clearing the report's index.
     */
    private void checkCervicalMucusSegmentControlState(int menstruation) {
        boolean enabled = (menstruation != MenstruationStatus.ACTIVE) && (sAppPermissions.viewCervicalMucus());
        cervicalMucus1.setEnabled(enabled);
        cervicalMucus2.setEnabled(enabled);
        cervicalMucus3.setEnabled(enabled);
        cervicalMucus4.setEnabled(enabled);
        cervicalMucus5.setEnabled(enabled);
        cervicalMucusSegmentControl.setAlpha(enabled ? 1.f : 0.2f);

        RadioButton selectedButton = null;
        if (enabled) {
            cervicalMucus1.setLongClickable(true);
            cervicalMucus2.setLongClickable(true);
            cervicalMucus3.setLongClickable(true);
            cervicalMucus4.setLongClickable(true);
            cervicalMucus5.setLongClickable(true);

            // A long click clears the cervical mucus selection
            cervicalMucus1.setOnLongClickListener(view -> {
                unsetCervicalMucusControl();
                selectedDayReport.setCervicalMucusIndex(-1, false);
                checkCervicalMucusSegmentControlState(menstruation);
                return true;
            });

            cervicalMucus2.setOnLongClickListener(view -> {
                unsetCervicalMucusControl();
                selectedDayReport.setCervicalMucusIndex(-1, false);
                checkCervicalMucusSegmentControlState(menstruation);
                return true;
            });

            cervicalMucus3.setOnLongClickListener(view -> {
                unsetCervicalMucusControl();
                selectedDayReport.setCervicalMucusIndex(-1, false);
                checkCervicalMucusSegmentControlState(menstruation);
                return true;
            });

            cervicalMucus4.setOnLongClickListener(view -> {
                unsetCervicalMucusControl();
                selectedDayReport.setCervicalMucusIndex(-1, false);
                checkCervicalMucusSegmentControlState(menstruation);
                return true;
            });

            cervicalMucus5.setOnLongClickListener(view -> {
                unsetCervicalMucusControl();
                selectedDayReport.setCervicalMucusIndex(-1, false);
                checkCervicalMucusSegmentControlState(menstruation);
                return true;
            });

            cervicalMucus1.setChecked(true);
            cervicalMucus2.setChecked(true);
            cervicalMucus3.setChecked(true);
            cervicalMucus4.setChecked(true);
            cervicalMucus5.setChecked(true);
            // Stored 3 gives state 2 and checks the third segment. Stored 0 or less ends at -1 and
            // clears all. Stored 9 is clamped to 4 and checks the fifth.
            int cervicalMucusState = selectedDayReport.cervicalMucusIndex() - 1; // stored index is 1-based

            if (cervicalMucusState < -1) { cervicalMucusState = -1; }
            if (cervicalMucusState > 4) { cervicalMucusState = 4; }
            if (cervicalMucusState >= 0) {
                selectedButton = cervicalMucusSegmentControl.findViewById(mucusButton[cervicalMucusState]);
                selectedButton.setChecked(true);
            } else {
                unsetCervicalMucusControl();
            }
        } else {
            unsetCervicalMucusControl();
        }
        // Per-button alpha depends only on the permission. It combines with the group alpha set
        // above, so without permission the buttons draw at 0.2 × 0.3.
        float alpha = sAppPermissions.viewCervicalMucus() ? 1.0f : 0.3f;
        cervicalMucus1.setAlpha(alpha);
        cervicalMucus2.setAlpha(alpha);
        cervicalMucus3.setAlpha(alpha);
        cervicalMucus4.setAlpha(alpha);
        cervicalMucus5.setAlpha(alpha);
    }


    /**
     * Only unchecks the five buttons; the report is left unchanged.
     */
    private void unsetCervicalMucusControl() {
        cervicalMucus1.setChecked(false);
        cervicalMucus2.setChecked(false);
        cervicalMucus3.setChecked(false);
        cervicalMucus4.setChecked(false);
        cervicalMucus5.setChecked(false);
    }


    /**
     * Reshows the report of the day on which the session's longest sequence starts. It then
     * compares device and session UTC offsets with DST removed and shows the GMT badge only when
     * they differ. A null session does nothing.
     */
    public void showSession(Session session) {
        if (session != null) {
            int startTimestamp = session.firstTimestampOfLongestSequence(MyGregorianCalendar.UNIVERSAL_TIME);
            // Passing OPEN resets the tiles to that day without having showDayReport call back
            // into showNightGraph.
            this.showDayReport(Calendar.getInstance().getDayReportForUTCTimestamp(startTimestamp), AppState.DAYREPORTVIEW_OPEN);

            // Compare the current UTC offset with the session's, both without DST.
            MyGregorianCalendar cal = MyGregorianCalendar.getInstance();
            int currentTimestamp = cal.currentTimeStamp(MyGregorianCalendar.LOCAL_TIME);
            int utcOffset = cal.localUTCOffsetForTimeStamp(currentTimestamp);
            // Removing the DST hour compares standard offsets. A device at GMT+1 in winter and a
            // session recorded at GMT+2 during DST both reduce to GMT+1, so no badge is shown.
            if (MyGregorianCalendar.isDSTTimeStamp(currentTimestamp)) {
                utcOffset -= MyGregorianCalendar.ONE_HOUR;
            }
            int deviceUtcOffset = utcOffset;
            int sessionStart = session.firstTimestampOfLongestSequence(MyGregorianCalendar.UNIVERSAL_TIME);
            utcOffset = session.gmtOffset();
            if (MyGregorianCalendar.isDSTTimeStamp(sessionStart)) {
                utcOffset -= MyGregorianCalendar.ONE_HOUR;
            }
            int sessionUtcOffset = utcOffset;

            // With equal offsets the badge is not made visible here and keeps its earlier
            // visibility.
            if (deviceUtcOffset != sessionUtcOffset) {
                gmtBadge.setAlpha(0.9f);
                gmtBadgeLabel.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.white, null));

                if (nightGraph.getUseSessionTime()) {
                    // Shows the session's raw offset in whole hours, including any DST hour, for
                    // example "GMT+2". Otherwise it shows "local".
                    gmtBadgeLabel.setText(String.format("GMT%+d", (session.gmtOffset() / MyGregorianCalendar.ONE_HOUR)));
                } else {
                    gmtBadgeLabel.setText("local");
                }
                gmtBadge.setVisibility(View.VISIBLE);
            }

            nightGraph.setSession(session);
            nightGraph.setVisibility(View.VISIBLE);
            backgroundText.setVisibility(View.VISIBLE);

            // The state is recorded after the panel is visible.
            OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_SESSION);
        }
    }

    //region SessionEditingCode
    void updateManualTemperature(NumberPicker spinner) {
        // The picker's integer is stored as a float, so 37 is shown as "37.00".
        manualTemperatureValue = spinner.getValue();
        manualTemperature.setText(String.format(Locale.getDefault(), "%.2f", manualTemperatureValue));
    }
    //endregion


    //region ChangeProducerInfoState
    public void showProducerInfo() {
        producerInfo.setVisibility(View.VISIBLE);
        Window dialogWindow = DayReportView.this.getWindow();
        WindowManager mgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (dialogWindow != null && mgr != null) {
            Display display = mgr.getDefaultDisplay();
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.TOP);
            Point dsize = new Point();
            display.getSize(dsize);
            params.y = dsize.y / 8;
            dialogWindow.setAttributes(params);
        }
        OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_PRODUCER);
        DayReportView.this.show();
    }

    private void hideProducerInfo() {
        // Only hides the panel and returns the recorded state to OPEN.
        producerInfo.setVisibility(View.GONE);
        OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_OPEN);
    }
    //endregion


    //region ChangeNoteState
    private void showNotesEditor() {
        notesEditorView.setVisibility(View.VISIBLE);
        OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_EDITOR);
        String n = null;
        if (selectedDayReport != null) {
            n = selectedDayReport.notes();
        }
        // Text is loaded when the user may edit or there is something to read; otherwise the
        // editor is emptied and the counter left unchanged. Either setText also runs the
        // TextWatcher.
        if (sAppPermissions.editNotes() || (n != null && n.length() > 0)) {
            notesEditor.setText(n);
            consumedCharacters.setText(String.format(Locale.getDefault(),"%d/%d", (n != null) ? n.length() : 0, DayReportView.MAXIMUM_NOTES_LENGTH));
        } else {
            notesEditor.setText("");
        }
        // Puts the cursor at the end, so typing appends to existing notes.
        notesEditor.setSelection(notesEditor.getText().length());
        notesEditor.setImeActionLabel("OK", EditorInfo.IME_ACTION_DONE);

        // The keyboard's Done action closes the keyboard and the panel without storing the notes;
        // only the OK button writes them to the report.
        notesEditor.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                hideNotesEditor();
                return true;
            }
            return false;
        });

        // Focus and keyboard are requested only when the notes may be edited.
        if (sAppPermissions.editNotes()) {
            notesEditor.requestFocus();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(notesEditor, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideNotesEditor() {
        // Hides the keyboard from whichever view has focus, then the panel. Handling of the text
        // is left to the OK, cancel and Done callers.
        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
        notesEditorView.setVisibility(View.GONE);
        OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_OPEN);
    }
    //endregion


    //region ChangeSessionGraphState
    private void showNightGraph() {
        // Does nothing without a report, and showSession ignores a null session.
        if (selectedDayReport != null) {
            showSession(selectedDayReport.firstSession());
        }
    }

    private void hideNightGraph(View view) {
        // Matches View.OnClickListener, so the view argument is not used.
        nightGraph.setVisibility(View.INVISIBLE);
        backgroundText.setVisibility(View.INVISIBLE);
        gmtBadge.setVisibility(View.INVISIBLE);
        OvolaneApplication.getState().setDayReportViewState(AppState.DAYREPORTVIEW_OPEN);
    }
    //endregion


    //region TOGGLE_DATA
    private void toggleMenstruation() {
        // Cycles the status held in the button's tag and puts it on the intent. It is sent later
        // by notes OK or cancel, and showDayReport removes it. The report itself is not changed
        // here.
        if (sAppPermissions.editMenstruation() && (selectedDayReport != null)) {
            DayReport previousDayReport = selectedDayReport.neighbor(-1);

            // A switch-on counts as a first day only with a previous day that is menstruating, or
            // a shown status of PREDICTED, and with the current phase menstruating or predicted.
            boolean isFirstMenstruationDay = (previousDayReport != null) && (previousDayReport.bioFlags().isMenstruating(true) || selectedDayReportMenstruationIndex == MenstruationStatus.PREDICTED);
            isFirstMenstruationDay = isFirstMenstruationDay && (selectedDayReport.cyclePhase().isMenstruating() || selectedDayReport.cyclePhase().predicted);
            int dropImage = R.mipmap.tile_drops;
            int menstruationStatus = (int) menstruationButton.getTag();
            switch (menstruationStatus) {
                case MenstruationStatus.INACTIVE:
                    // INACTIVE and UNKNOWN go to PREDICTED when that test holds, else to ACTIVE.
                    // ACTIVE goes to INACTIVE and PREDICTED to ACTIVE. So two taps on an ACTIVE
                    // day give INACTIVE, then ACTIVE or PREDICTED.
                    menstruationStatus = isFirstMenstruationDay ? MenstruationStatus.PREDICTED : MenstruationStatus.ACTIVE;
                    dropImage = isFirstMenstruationDay ? R.mipmap.tile_predicted_drops : dropImage;
                    menstruationButton.setImageResource(dropImage);
                    break;
                case MenstruationStatus.ACTIVE:
                    menstruationStatus = MenstruationStatus.INACTIVE;
                    dropImage = R.mipmap.tile_no_drops;
                    menstruationButton.setImageResource(dropImage);
                    break;
                case MenstruationStatus.UNKNOWN:
                    menstruationStatus = isFirstMenstruationDay ? MenstruationStatus.PREDICTED : MenstruationStatus.ACTIVE;
                    dropImage = isFirstMenstruationDay ? R.mipmap.tile_predicted_drops : dropImage;
                    menstruationButton.setImageResource(dropImage);
                    break;
                case MenstruationStatus.PREDICTED:
                    menstruationStatus = MenstruationStatus.ACTIVE;
                    dropImage = R.mipmap.tile_drops;
                    menstruationButton.setImageResource(dropImage);
                    break;
                default :
                    // unknown states keep their value and image
                    break;
            }
            menstruationButton.setTag(menstruationStatus);
            intent.putExtra("EXTRA_MENSTRUATING", (int) menstruationButton.getTag());

            // Refreshes the mucus controls for the new status, so switching to ACTIVE disables and
            // clears them.
            checkCervicalMucusSegmentControlState((int) menstruationButton.getTag());
        }
    }

    private void toggleIntercourse() {
        if (sAppPermissions.editMating() && selectedDayReport != null) {
            // The report takes the new value at once, but no broadcast is sent for it.
            intercourseButton.setActivated(!intercourseButton.isActivated()); // changes activation status immediately!
            selectedDayReport.setHadIntercourse(intercourseButton.isActivated());
        }
    }

    private void changeCervicalMucus() {
        SegmentedGroup segmentedControl = findViewById(R.id.dayreportview_cervialMucusSegmentedControl);
        // The checked button's child position becomes the 1-based index, so the third segment
        // stores 3. This matches the 1-based read in checkCervicalMucusSegmentControlState.
        int selectedSegmentIndex = segmentedControl.indexOfChild(segmentedControl.findViewById(segmentedControl.getCheckedRadioButtonId()));

        if (selectedDayReport != null) {
            selectedDayReport.setCervicalMucusIndex(selectedSegmentIndex + 1, false);
        }
    }
    //endregion

    private boolean shouldChangeTextInRange(CharSequence text, int location, int len, int locationLen) {
        // Text over 250 characters, or any text without edit permission, turns the counter red and
        // leaves the last valid count; the result is ignored, the layout's maxLength holds the text.
        boolean lenOK = (text.length() <= DayReportView.MAXIMUM_NOTES_LENGTH) && sAppPermissions.editNotes();
        // With permission, 120 characters show "120/250" in light gray. 251 characters keep the
        // previous count and turn the counter red.
        if (lenOK) {
            consumedCharacters.setText(String.format(Locale.getDefault(),"%d/%d", text.length(), DayReportView.MAXIMUM_NOTES_LENGTH));
        }
        consumedCharacters.setTextColor(ResourcesCompat.getColor(mContext.getResources(), lenOK ? R.color.lightGray : R.color.red  ,null));
        return lenOK;
    }
}
