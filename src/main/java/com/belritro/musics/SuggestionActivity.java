/*
 * Shows a form for suggesting a song and posts it to the server. The submit click checks the title
 * and description fields in that order, then submitSuggestion checks connectivity and runs
 * SuggestionFetchTask with a body built from all four fields. The task reports back through a
 * StringCallback: onStart shows the shared progress dialog and onResult hides it, clearing the
 * form and confirming only when the server answers "1".
 */
package com.belritro.musics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.StringCallback;
import app.task.SuggestionFetchTask;

import com.belritro.utils.ItemClickHelper;

public class SuggestionActivity extends AppCompatActivity {
    private EditText nameInput;
    private EditText titleInput;
    private EditText artistInput;
    private EditText descriptionInput;
    private ItemClickHelper uiHelper;
    private ProgressDialog progressDialog;

    /**
     * Confirmation shown after a successful upload; the OK button's listener is empty, so pressing
     * it just closes the dialog.
     */
    private void showSuccessDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.upload_success));
        dialog.setMessage(message).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface d, int n) {}});
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        uiHelper = new ItemClickHelper(this); // Initialize Item-Click Helper Class
        uiHelper.applyStatusBar(getWindow()); // Style the status bar
        uiHelper.applyNavBar(getWindow()); // Style the navigation bar

        // Initialize Progress Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_sugg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button submitButton = findViewById(R.id.button_sugg_submit);
        descriptionInput = findViewById(R.id.et_description);
        titleInput = findViewById(R.id.et_title);
        nameInput = findViewById(R.id.et_name);
        artistInput = findViewById(R.id.et_artist);

        // Set Click Effect
        submitButton.setBackground(uiHelper.createButtonBackground(getResources().getColor(R.color.colorPrimary)));
        // Only title and description are required; name and artist may be empty. If both required
        // fields are empty, only the title message is shown, because the first failing check sets
        // messageRes and the toast after the if-chain reports it. A valid form returns early, so
        // no toast appears.
        submitButton.setOnClickListener(view -> {
            int messageRes;
            // Enter Song Title
            if (titleInput.getText().toString().equals("")) {
                messageRes = R.string.enter_song_title;
            } else if (descriptionInput.getText().toString().equals("")) {
                // Enter Song Description
                messageRes = R.string.enter_song_desc;
            } else {
                // Execute Suggestion Task
                submitSuggestion();
                return;
            }
            Toast.makeText(this, getString(messageRes), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back; the call still falls through to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void submitSuggestion() {
        // With no connection the task is never created and only the toast below is shown.
        if (uiHelper.isConnected()) {
            // Internet Connected
            new SuggestionFetchTask(new StringCallback() {
                @Override
                public void onStart() {
                    progressDialog.show(); // Show Progress Dialog
                }

                @Override
                public void onResult(String str) {
                    progressDialog.dismiss(); // Hide Progress Dialog

                    // Result -> 1
                    if (str.equals("1")) {
                        // Clear Edit Texts
                        nameInput.setText("");
                        titleInput.setText("");
                        artistInput.setText("");
                        descriptionInput.setText("");

                        // Success Message
                        showSuccessDialog(getResources().getString(R.string.suggestion_completed));
                    }
                }
            }, uiHelper.buildBody(nameInput.getText().toString(), titleInput.getText().toString(), artistInput.getText().toString(), descriptionInput.getText().toString())).execute();
            return;
        }
        // No Internet Connection
        Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
    }
}
