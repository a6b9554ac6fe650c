/*
 * Retrofit interface that posts feedback, name and email as one URL-encoded form to a
 * form-response path relative to the Retrofit base URL.
 */
package com.mellabex.rainsound.feedback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FeedbackService {
    @FormUrlEncoded
    @POST("FORM_ID/formResponse")
    Call<Void> submitForm(
            @Field("entry.302435211") String feedback,
            @Field("entry.550505199") String name,
            @Field("entry.264646940") String email
    );
}
