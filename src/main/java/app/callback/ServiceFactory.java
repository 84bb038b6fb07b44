/*
 * Builds the service wrappers the tasks use, each around the Retrofit client of the given
 * ApiSession. Every method creates a fresh instance on each call, so no service object is reused
 * between tasks.
 */
package app.callback;

import app.api.ApiSession;
import app.api.ResourceClient;

public class ServiceFactory {

    private final ApiSession api;

    public ServiceFactory(ApiSession api) {
        this.api = api;
    }

    public ApartmentDocumentService apartmentDocumentService() {
        return new ApartmentDocumentService(api.getRetrofitClient());
    }

    ResourceClient baseService() {
        return new ResourceClient(api.getRetrofitClient());
    }

    IdentityVerificationService identityService() {
        return new IdentityVerificationService(api.getRetrofitClient());
    }

    public SocietyService societyService() {
        return new SocietyService(api.getRetrofitClient());
    }

    public FileService fileService() {
        return new FileService(api.getRetrofitClient());
    }

    UserFileService userService() {
        return new UserFileService(api.getRetrofitClient());
    }
}
