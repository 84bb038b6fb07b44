/*
 * Exposes an attendance group and a way to ask for its refresh.
 */
package com.branenex.app;

import com.branenex.model.AttendanceGroup;

public interface AttendanceGroupSource {
    AttendanceGroup getAttendanceGroup();

    void refresh();
}
