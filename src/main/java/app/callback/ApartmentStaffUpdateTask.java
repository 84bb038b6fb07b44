/*
 * Sends a new staff list for one apartment from a background task and hands the server's
 * ResourceState back as the task result.
 */
package app.callback;

import com.branenex.model.ApartmentStaff;
import com.branenex.model.ResourceState;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.util.List;

public class ApartmentStaffUpdateTask extends BaseServiceTask {


    private final List<ApartmentStaff> staffList;
    private final long apartmentId;

    public ApartmentStaffUpdateTask(int requestCode, long apartmentId, List<ApartmentStaff> staffList, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        super(requestCode, listener, progressIndicator);
        this.staffList = staffList;
        this.apartmentId = apartmentId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // The call goes through FileService's staff endpoint. If the body is null and there is no
        // error message, BaseServiceTask turns that into a failure with code 10003.
        result = new ServiceFactory(ApiSession.getInstance()).fileService().updateApartmentStaff(requestCode, apartmentId, staffList);
    }
}
