/*
 * Compresses a bitmap to JPEG in memory and uploads the bytes as a billing image, returning the
 * server's ResourceState.
 */
package app.callback;

import android.graphics.Bitmap;

import com.branenex.model.ResourceState;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BillImageUploadTask extends BaseServiceTask {


    private final Bitmap bitmap;
    private final long billId;

    public BillImageUploadTask(int requestCode, long billId, Bitmap bitmap, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        super(requestCode, listener, progressIndicator);
        this.bitmap = bitmap;
        this.billId = billId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        SocietyService service = new ServiceFactory(ApiSession.getInstance()).societyService();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps full detail, and the whole image is held as a byte array before
        // upload. For example, billId 42 gives the part name bill_42.jpeg, and the billId fills
        // uploadSocietyImage's societyId argument.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();
        result = service.uploadSocietyImage(requestCode, billId, "bill_" + billId + ".jpeg", bytes, "image/jpeg");
    }
}
