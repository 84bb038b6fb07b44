/*
 * Holds a parking slot together with a text label for it.
 */
package com.branenex.app;

import com.branenex.model.ParkingSlot;

class ParkingSlotEntry {
    ParkingSlot slot;
    String label;
}
