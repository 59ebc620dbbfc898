/*
 * Shows a date in the context's locale date format and, when clicked outside the layout editor,
 * opens a DatePickerDialog to change it. setDate updates both the date field and the text, and the
 * ISO methods convert to and from yyyy-MM-dd strings.
 */
package net.alromex.android.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.alromex.android.AlroMex;

public class DateDisplayPicker extends AppCompatTextView {

    private Date date = null;
    private DateFormat dateFormat;

    public DateDisplayPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        // The layout editor preview gets no click listener.
        if (!isInEditMode()) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicker(DateDisplayPicker.this);
                }
            });
        }
    }

    private void showDatePicker() {
        // The dialog starts at the held date, or at now when none is set. set() replaces only
        // year, month and day, so the time of day carries over from that start value.
        final Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.set(year, month, day);
                setDate(calendar.getTime());
            }
        },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePicker.show();
    }

    public String getIsoDate() {
        // Returns null when no date is set, otherwise the date formatted with the default time
        // zone.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public void setDate(Date date) {
        this.date = date;
        if (date != null) {
            setText(dateFormat.format(date));
        } else {
            setText("");
        }
    }

    /**
     * A null string clears the date, while a string that fails to parse is reported and leaves the
     * current date unchanged.
     */
    public void setIsoDate(String isoDate) {
        if (isoDate == null) {
            setDate(null);
        } else {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                setDate(df.parse(isoDate));
            } catch (ParseException ex) {
                AlroMex.reportException(ex);
            }
        }
    }

    static void showPicker(DateDisplayPicker object) {
        object.showDatePicker();
    }

    public Date getDate() {
        return date;
    }
}
