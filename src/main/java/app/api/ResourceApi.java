/*
 * Sends an OPTIONS request to any given URL, returning a ResourceState.
 */
package app.api;

import com.branenex.model.ResourceState;

import retrofit2.Call;
import retrofit2.http.OPTIONS;
import retrofit2.http.Url;

public interface ResourceApi {
    @OPTIONS
    Call<ResourceState> fetchResource(@Url String url);
}
