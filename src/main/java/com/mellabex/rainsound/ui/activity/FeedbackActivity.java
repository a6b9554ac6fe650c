/*
 * Screen that collects feedback text, a name and an email, requires all three to be non-blank, and
 * submits them through FeedbackService. The submit button calls validateForm, which either marks
 * the fields with errors or calls submitFeedback. submitFeedback builds a Retrofit client and
 * sends the form asynchronously. Both success and failure close the activity and show a toast.
 */
package com.mellabex.rainsound.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mellabex.rainsound.R;
import com.mellabex.rainsound.feedback.FeedbackService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FeedbackActivity extends AppCompatActivity {

    private EditText feedbackInput;
    private EditText nameInput;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        ((CollapsingToolbarLayout) findViewById(R.id.collapsing)).setTitle(getString(R.string.your_feedback));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Initialize UI components
        feedbackInput = findViewById(R.id.feedback_input);
        nameInput = findViewById(R.id.name_input);
        emailInput = findViewById(R.id.email_input);

        View submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });
    }

    private void validateForm() {
        // Whitespace-only input counts as empty, but the values sent later are not trimmed. If any
        // one field is blank, all three fields get an error marker, not only the blank ones.
        if (feedbackInput.getText().toString().trim().length() == 0
                || nameInput.getText().toString().trim().length() == 0
                || emailInput.getText().toString().trim().length() == 0) {

            // Show validation errors
            feedbackInput.setError(getString(R.string.feedback_input_hint));
            nameInput.setError(getString(R.string.valid_name));
            emailInput.setError(getString(R.string.valid_email));

            Toast.makeText(this, getString(R.string.fill_field), Toast.LENGTH_LONG).show();
        } else {
            submitFeedback();
        }
    }

    /**
     * Builds a new Retrofit client on every submission. The base URL is the feedback.url system
     * property when it is set and the default otherwise; Retrofit requires it to end with a slash
     * so the relative path in FeedbackService resolves beneath it. The call is enqueued, so the
     * result arrives later through the callback.
     */
    private void submitFeedback() {
        // Retrofit setup for Google Form submission
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("feedback.url", "https://docs.google.com/forms/d/e/")) // Base URL for Google Forms
                .build();

        FeedbackService service = retrofit.create(FeedbackService.class);

        // Get input values
        String feedback = feedbackInput.getText().toString();
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();

        // Call Google Form submission API
        Call<Void> call = service.submitForm(feedback, name, email);

        // Execute the call asynchronously
        call.enqueue(new Callback<Void>() {
            // Runs on the main thread for any HTTP status; an error status is a failure.
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // Retrofit calls onResponse for any HTTP reply, so a non-2xx status is rerouted to
                // onFailure with an IOException naming the code, for example HTTP 404.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // finish only schedules teardown, so the toast and the field clearing after it
                // still run; the toast uses the activity as its context.
                finish();
                Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_submitted), Toast.LENGTH_LONG).show();
                feedbackInput.setText("");
                nameInput.setText("");
                emailInput.setText("");
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                // Network errors and rerouted error statuses both end here, and closing the form
                // discards whatever was typed.
                finish(); // Close the activity
                Toast.makeText(FeedbackActivity.this, "There was an error!", Toast.LENGTH_LONG).show();
            }
        });
    }
}
