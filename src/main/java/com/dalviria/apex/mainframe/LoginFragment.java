package com.dalviria.apex.mainframe;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.R;
import com.dalviria.util.Network;

/**
 * The logged-out first page: user name and password, checked by Network.get_Auth. A successful
 * login sends the local "Login" broadcast that switches RootActivity to the logged-in pages. A user
 * who forgot the password asks for it here by user name and e-mail.
 */
public class LoginFragment extends Fragment {

    private EditText mUserView;
    private EditText mPasswordView;
    private ProgressDialog mProgressDialog;
    private UserLoginTask mAuthTask = null;
    private String m_sUser;
    private String m_sPassword;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mUserView = (EditText) view.findViewById(R.id.et_user);
        mPasswordView = (EditText) view.findViewById(R.id.et_password);
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        view.findViewById(R.id.btn_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrievePassword();
            }
        });

        // The application restored the login saved by the last session; it is tried again
        // without asking.
        if (getActivity().getSharedPreferences("Apex", Context.MODE_PRIVATE).getBoolean("autologin", false)
                && !TextUtils.isEmpty(ApexTrackingApplication.get_user())) {
            mUserView.setText(ApexTrackingApplication.get_user());
            mPasswordView.setText(ApexTrackingApplication.get_pass());
            attemptLogin();
        }
        return view;
    }

    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }
        mUserView.setError(null);
        mPasswordView.setError(null);

        // Kept in lower case, as ApexTrackingApplication.get_user() returns it, so that the fields
        // stored for this user at login are found again later.
        m_sUser = mUserView.getText().toString().toLowerCase();
        m_sPassword = mPasswordView.getText().toString();

        EditText focusView = null;
        if (TextUtils.isEmpty(m_sUser)) {
            focusView = mUserView;
        } else if (TextUtils.isEmpty(m_sPassword)) {
            focusView = mPasswordView;
        }
        if (focusView != null) {
            // An empty field is refused before anything is sent.
            focusView.setError(getString(R.string.error_field_required));
            focusView.requestFocus();
            return;
        }
        mProgressDialog = ProgressDialog.show(getActivity(), null,
                getString(R.string.login_progress_signing_in), true, false);
        mAuthTask = new UserLoginTask();
        mAuthTask.execute((Void) null);
    }

    private class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return Network.get_Auth(m_sUser, m_sPassword);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mAuthTask = null;
            mProgressDialog.dismiss();
            if (result == 2) {
                Intent intent = new Intent("Login");
                intent.putExtra("state", true);
                LocalBroadcastManager.getInstance(ApexTrackingApplication.get_instance()).sendBroadcast(intent);
                return;
            }
            int message;
            switch (result) {
                case 0:
                    message = R.string.error_login_refused;
                    break;
                case -4:
                    message = R.string.msg_connection_none;
                    break;
                case -3:
                    message = R.string.msg_net_error;
                    break;
                case -15:
                    message = R.string.error_client_too_old;
                    break;
                default:
                    message = R.string.error_reply_unreadable;
                    break;
            }
            Toast.makeText(ApexTrackingApplication.get_instance(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server to send the password of a user name to its e-mail address.
     */
    private void retrievePassword() {
        View form = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_retrieve_password, null);
        final EditText userView = (EditText) form.findViewById(R.id.et_user);
        final EditText emailView = (EditText) form.findViewById(R.id.et_email);
        userView.setText(mUserView.getText());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_retrieve_password)
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = userView.getText().toString().toLowerCase();
                        String email = emailView.getText().toString();
                        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(email)) {
                            Toast.makeText(ApexTrackingApplication.get_instance(),
                                    R.string.error_field_required, Toast.LENGTH_LONG).show();
                            return;
                        }
                        new RetrievePassTask().execute(user, email);
                    }
                })
                .show();
    }

    private static class RetrievePassTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return Network.retrieve_pass(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            int message;
            switch (result) {
                case 2:
                    message = R.string.msg_password_sent;
                    break;
                case 0:
                    message = R.string.error_retrieve_refused;
                    break;
                case -4:
                    message = R.string.msg_connection_none;
                    break;
                default:
                    message = R.string.msg_net_error;
                    break;
            }
            Toast.makeText(ApexTrackingApplication.get_instance(), message, Toast.LENGTH_LONG).show();
        }
    }
}
