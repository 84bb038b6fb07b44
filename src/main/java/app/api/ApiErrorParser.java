/*
 * Turns an unsuccessful Retrofit response into an ApiError without throwing. With no error body it
 * reports a connection failure with the HTTP status. A body declared as JSON is deserialized with
 * the Retrofit instance's own converter, and any other body is quoted as raw text. Every fallback
 * uses service code 10001.
 */
package app.api;

import com.branenex.model.ApiError;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiErrorParser {

    public static ApiError parseError(Response<?> response, Retrofit retrofit) {
        // Using the same Retrofit instance that produced the response means JSON error bodies are
        // read with its configured converter.
        Converter<ResponseBody, ApiError> converter = retrofit.responseBodyConverter(ApiError.class, new Annotation[0]);

        ApiError error;
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            error = new ApiError(10001, "Failed to connect with server. Code: " + response.code());
        }
        else {
            MediaType type = errorBody.contentType();
            // Only a subtype of exactly json takes the converter path; application/problem+json
            // has subtype problem+json and is quoted as text instead.
            if (type != null && type.subtype().equals("json")) {
                try {
                    error = converter.convert(errorBody);
                } catch (IOException e) {
                    // If conversion fails, the body text is appended to the conversion message; if
                    // reading the text also fails, both messages are kept.
                    try {
                        error = new ApiError(10001, e.getMessage() + "\n\nServer Response:\n" + errorBody.string());
                    } catch (IOException ex) {
                        error = new ApiError(10001, e.getMessage() + "\n\nResponse Error: " + ex.getMessage());
                    }
                }
            }
            else {
                try {
                    error = new ApiError(10001, "Failed to connect with server.\nCode: " + response.code() + "\nMessage: " + errorBody.string());
                } catch (IOException ex) {
                    error = new ApiError(10001, ex.getMessage());
                }
            }
        }

        return error;
    }
}
