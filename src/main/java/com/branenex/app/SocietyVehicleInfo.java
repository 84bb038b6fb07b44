/*
 * Holds a vehicle detail together with a description and a user.
 */
package com.branenex.app;

import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.User;

class SocietyVehicleInfo {
    SocietyVehicleDetail vehicleDetail;
    String description;
    User user;
}
