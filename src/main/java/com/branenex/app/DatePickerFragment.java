/*
 * Shows a picker dialog for a full date, a month, a quarter, a single year or a year range, and
 * reports the chosen value as a Date through a Callback. Mode 1 uses the platform DatePickerDialog
 * with this fragment as its date-set listener. Other modes inflate a layout with month and year
 * NumberPickers and build the Date when OK is pressed. One Calendar holds the starting value and
 * is changed in place to produce the result, so setDate has to be called before the dialog is
 * created. The min and max bounds only act on the mode 1 dialog.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.api.Callback;
import app.api.DateUtils2;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
  private DatePickerDialog dialog;
  /**
   * Lower bound in epoch milliseconds; 0 means no bound, because the setter skips 0.
   */
  private long minDate;
  private long maxDate;
  /**
   * Starts at the current time, can be replaced by setDate, and is read again in every mode to
   * build the result, so fields not picked, such as the time of day, carry over.
   */
  private Calendar calendar = Calendar.getInstance();
  private int mode = 1; //1 date, 2 month, 4 quarter, 5 year range, others year
  private Callback<Date> dateListener;
  private String title;
  private NumberPicker monthPicker;
  private NumberPicker yearPicker;

  /**
   * Only the mode is stored, so title is null and the dialog has no title of its own.
   */
  public static DatePickerFragment newInstanceWithMode(int mode) {
    DatePickerFragment fragment = new DatePickerFragment();
    Bundle args = new Bundle();
    args.putInt("mode", mode);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * No mode key is stored, so onCreateDialog falls back to mode 1, the full date picker.
   */
  public static DatePickerFragment newInstanceWithTitle(String title) {
    DatePickerFragment fragment = new DatePickerFragment();
    Bundle args = new Bundle();
    args.putString("title", title);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle arguments = getArguments();
    if (arguments != null) {
      // Arguments overwrite both fields on every call, so a title-only instance resets title to
      // null, and a mode-only instance does the same.
      mode = arguments.getInt("mode", 1);
      title = arguments.getString("title");
    }
    if (mode == 1) {
      // Create a new instance of DatePickerDialog and return it
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // Any title the platform dialog sets on itself is replaced by the fragment's title, even
      // when that title is null.
      dialog = new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month, day) {
        @Override
        public void setTitle(CharSequence title) {
          super.setTitle(DatePickerFragment.this.title);
        }
      };
      // Bounds set before the dialog existed were only stored; they take effect here, and a value
      // of 0 is skipped.
      setMinDate2(minDate);
      setMaxDate2(maxDate);
      if (title != null) {
        dialog.setTitle(title);
      }
      return dialog;
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
      @SuppressLint("InflateParams")
      View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_date_picker, null, false);
      onViewCreated(content, null);
      builder.setView(content);
      Dialog dialog = builder.create();
      if (title != null) {
        dialog.setTitle(title);
      }

      monthPicker = content.findViewById(R.id.monthPicker);
      if (mode == 2) {
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec"});
        // Values 0 to 11 are written straight into Calendar.MONTH on OK, so January is 0.
        monthPicker.setValue(DateUtils2.monthOfYear(calendar.getTime()));
      } else if (mode == 4) {
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(3);
        monthPicker.setDisplayedValues(DateUtils2.QUARTER_NAMES);
        // Quarter index 0 to 3; on OK it is multiplied by 3 to get the quarter's first month, so 2
        // becomes month 6, which is July.
        monthPicker.setValue(DateUtils2.quarterOfYear(calendar.getTime()));
      } else {
        monthPicker.setVisibility(View.GONE);
      }

      yearPicker = content.findViewById(R.id.yearPicker);

      int currentYear = DateUtils2.yearOf(calendar.getTime());
      // The default range runs from 20 years before to 10 years after the year in calendar; the
      // year, minYear and maxYear arguments override it when present.
      int minYear = currentYear - 20;
      int maxYear = currentYear + 10;
      if (arguments != null) {
        currentYear = arguments.getInt("year", currentYear);
        minYear = arguments.getInt("minYear", minYear);
        maxYear = arguments.getInt("maxYear", maxYear);
      }
      yearPicker.setMinValue(minYear);
      yearPicker.setMaxValue(maxYear);
      yearPicker.setValue(currentYear);
      if (mode == 5) {
        // Each picker value y is labelled "y - y+1", and index i holds value minYear + i, so the
        // array covers the whole range. The loop uses up minYear, which is not read afterwards.
        String[] values = new String[maxYear - minYear + 1];
        for (int i = 0; minYear <= maxYear; minYear++, i++) {
          values[i] = minYear + " - " + (minYear + 1);
        }
        yearPicker.setDisplayedValues(values);
      }


      Button okButton = content.findViewById(R.id.okButton);
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (dateListener != null) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // The day is set to 1 before the month and year change so the lenient Calendar cannot
            // roll over: day 31 with February chosen would otherwise become a day in March, and
            // getActualMaximum would then measure March.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (mode == 2) {
              calendar.set(Calendar.MONTH, monthPicker.getValue());
            } else if (mode == 4) {
              calendar.set(Calendar.MONTH, monthPicker.getValue() * 3);
            }
            // Only the fields above change; the day and time carried over from calendar stay in
            // the result, with the day limited to the length of the chosen month.
            calendar.set(Calendar.YEAR, yearPicker.getValue());
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            dateListener.onResult(calendar.getTime());
          }
          // The dialog closes whether or not a listener is set.
          dismiss();
        }
      });
      return dialog;
    }
  }

  /**
   * A null date is ignored, so calendar keeps its previous value.
   */
  public void setDate(Date date) {
    if (date == null) {
      return;
    }
    calendar.setTime(date);
  }

  /**
   * The value is kept so onCreateDialog can apply it later; 0 means no limit, and it only reaches
   * the mode 1 date picker.
   */
  public void setMaxDate2(long maxDate) {
    this.maxDate = maxDate;
    if (dialog != null && maxDate != 0) {
      dialog.getDatePicker().setMaxDate(maxDate);
    }
  }

  public void setMinDate2(long minDate) {
    this.minDate = minDate;
    if (dialog != null && minDate != 0) {
      dialog.getDatePicker().setMinDate(minDate);
    }
  }

  public void setDateListener(Callback<Date> dateListener) {
    this.dateListener = dateListener;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    if (dateListener != null) {
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, monthOfYear);
      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      Date date = calendar.getTime();
      dateListener.onResult(date);
    }
  }


}
