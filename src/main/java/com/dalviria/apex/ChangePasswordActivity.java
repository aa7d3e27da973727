/*
 * Lets the signed-in user change their password by entering the old password and the new one
 * twice. changepassword validates the three fields locally, then starts UserLoginTask, which calls
 * Network.change_pass off the main thread for the lower-cased current user. A result code of 2
 * shows a success dialog whose OK button sets RESULT_OK and finishes the activity. Any other code
 * maps to a toast, or, for 0, to an invalid-password dialog that keeps the form open. mAuthTask is
 * non-null only while a request is running, which blocks a second submission, and showProgress
 * cross-fades between the form and the status view.
 */
package com.dalviria.apex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviria.util.Network;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText mOldpassView;
    private EditText mNewpassView;
    private EditText mNew1passView;
    private View mLoginFormView;
    private TextView mLoginStatusMessageView;
    private View mLoginStatusView;
    /**
     * Non-null only from execute until onPostExecute or onCancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Captured on the main thread and read by doInBackground, so they hold the text as it was when
     * the user submitted.
     */
    private String m_soldPassword;
    private String m_snewPassword;
    private String m_snew1Password;

    public void changepassword() {

        // A tap while a request is running is ignored.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mOldpassView.setError(null);
        mNewpassView.setError(null);
        mNew1passView.setError(null);

        // Store values at the time of the change attempt.
        m_soldPassword = mOldpassView.getText().toString();
        m_snewPassword = mNewpassView.getText().toString();
        m_snew1Password = mNew1passView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(m_soldPassword)) {
            mOldpassView.setError(getString(R.string.error_field_required));
            focusView = mOldpassView;
            cancel = true;
        } else if (TextUtils.isEmpty(m_snewPassword)) {
            mNewpassView.setError(getString(R.string.error_field_required));
            focusView = mNewpassView;
            cancel = true;
        } else if (TextUtils.isEmpty(m_snew1Password)) {
            mNew1passView.setError(getString(R.string.error_field_required));
            focusView = mNew1passView;
            cancel = true;
        } else if (!m_snewPassword.equals(m_snew1Password)) {
            mNew1passView.setError("New passwords not same");
            focusView = mNew1passView;
            cancel = true;
        }

        // focusView is always set whenever cancel is true, because each failing branch assigns
        // both.
        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
        }else {
            // Show a progress spinner, and kick off a background task to
            // perform the password change.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Carries the numeric reply in errorcode so onPostExecute can choose which message to show.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        int errorcode;

        @Override
        protected Boolean doInBackground(Void... params) {

            // get_user lower-cases the stored user name before sending it.
            errorcode = Network.change_pass(m_soldPassword, m_snewPassword,ApexTrackingApplication.get_user());
            // Only code 2 counts as success; every other value, including network failures, goes
            // to the error switch.
            return errorcode == 2 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before any message is shown, so the user can submit again after any failure.
            mAuthTask = null;
            showProgress(false);

            if (success) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                builder.setMessage(getString(R.string.str_password_changed));
                builder.setTitle(getString(R.string.str_change_success));

                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Reports success to the calling activity with no data Intent.
                                setResult(RESULT_OK, null);
                                finish();

                            }
                        });
                builder.create().show();

            } else {
                // Codes -5, -4 and -3 each show their own toast, and 0 means the old password was
                // rejected; any other code is appended to the result-error text, so 7 shows
                // "<msg_net_resulterror>:7".
                switch (errorcode) {
                    case  -5:
                        Toast toast5 = Toast.makeText(getApplicationContext(),getText(R.string.msg_net_resulterror), Toast.LENGTH_LONG);
                        toast5.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast5.show();
                        break;
                    case  -4: {
                        Toast toast4 = Toast.makeText(getApplicationContext(), getText(R.string.msg_connection_none), Toast.LENGTH_LONG);
                        toast4.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast4.show();
                        break;
                    }
                    case  -3:{
                        Toast toast3 = Toast.makeText(getApplicationContext(),getText(R.string.msg_net_error), Toast.LENGTH_LONG);
                        toast3.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast3.show();
                        break;
                        }
                    // A dialog rather than a toast, and the activity stays open so the user can
                    // retype.
                    case  0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                        builder.setMessage(getString(R.string.str_invalid_password));
                        builder.setTitle(getString(R.string.str_failed_to_changepassword));
                        builder.setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                        builder.create().show();
                        break;
                    default: {
                        Toast toast6 = Toast.makeText(getApplicationContext(), getText(R.string.msg_net_resulterror)+":"+errorcode, Toast.LENGTH_LONG);
                        toast6.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast6.show();
                        break;
                    }
                }
            }

        }

        /**
         * Restores the form the same way a finished request does, but shows no message.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Both views are made visible before animating so the fade can be seen; at the end of the
     * animation the hidden one is set to GONE, so it no longer takes layout space.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Fade in the progress spinner and fade out the form (or the reverse).
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        final ActionBar actionBar = getSupportActionBar();

        // Replaces the action bar title with a centred custom view that shows the activity title.
        final ActionBar.LayoutParams customTitleParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View customTitle = inflater.inflate(R.layout.actionbar_customtitle, null);
        ((TextView) customTitle.findViewById(R.id.title)).setText(getTitle());
        actionBar.setCustomView(customTitle, customTitleParams);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        mOldpassView = (EditText) findViewById(R.id.old_password);
        mNewpassView = (EditText) findViewById(R.id.new_password);
        mNew1passView = (EditText) findViewById(R.id.new_password_confirm);
        mNew1passView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Done action hides the keyboard and submits, just like the OK
                // button.
                if (id == R.id.btn_ok || id == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNew1passView.getWindowToken(), 0);
                    changepassword();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.btn_ok).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNew1passView.getWindowToken(), 0);
                    changepassword();
                }
        });

        // Closing finishes without setting a result.
        findViewById(R.id.btn_close).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
    }

    /**
     * The up arrow finishes the activity; the event is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
