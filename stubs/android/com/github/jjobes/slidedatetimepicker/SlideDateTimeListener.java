// Stand-in for the SlideDateTimePicker library (com.github.jjobes.slidedatetimepicker): it is
// not served by any registry, so this small replacement is written from the app's own callers.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Receives the outcome of a SlideDateTimePicker: either the picked date and time, or a cancel.
 */
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
