/*
 * Login screen that collects a numeric login and a password, stores both in preferences and then
 * starts MainService. Before starting, outside dev mode, it fetches the app config and offers an
 * update dialog if a newer version exists; a failed fetch starts the service anyway. The service's
 * authentication event, received over the event bus, moves on to MainActivity. The fields, company
 * and city are refilled from preferences on every start, so changes made in settings or company
 * selection appear on return.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.AppConfigRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.AppConfig;
import com.cynorio.json.City;
import com.cynorio.json.Company;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.fragment.dialog.ConfirmExitDialogFragment;
import com.cynorio.ui.fragment.dialog.UpdateDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public class AuthActivity extends BaseActivity implements HttpRequest.OnResponseListener<AppConfig> {

    private static final String TAG = AuthActivity.class.getSimpleName();

    private EditText mLoginEditText;
    private EditText mPasswordEditText;

    private Button mLoginButton;

    private AppConfigRequest appConfigRequest;

    public static void start(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        // CLEAR_TOP brings back an existing login screen instead of stacking a new one, and
        // NEW_TASK allows the call from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.base_menu_item_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), RESULT_PREFERENCES);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.getPreferences().setDefaults();
        // On a launcher start without "save password", the stored password is wiped before the UI
        // reads preferences in onStart.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && !app.getPreferences().isSavePassword()) {
            app.getPreferences().setPassword("");
        }

        setContentView(R.layout.activity_auth);

        initLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (appConfigRequest != null) {
            appConfigRequest.setOnResponseListener(null);
        }
    }

    @Override
    public void showConnecting(boolean show) {
        showProgressLayout(show, R.string.connecting);
    }

    /**
     * Unchecking also erases the stored password, so it cannot be prefilled later.
     */
    private CompoundButton.OnCheckedChangeListener mSavePasswordClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            app.getPreferences().setSavePassword(b);
            if (!b) {
                app.getPreferences().setPassword("");
            }
        }
    };

    private View.OnClickListener mLoginButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            // Credentials are saved before the service starts, since the service is given no other
            // input here. Dev mode skips the version check.
            if (valid()) {
                String login = mLoginEditText.getText().toString();
                String password = mPasswordEditText.getText().toString();

                app.getPreferences().setLogin(login);
                app.getPreferences().setPassword(password);

                if (app.getPreferences().isDevMode()) {
                    startService(new Intent(AuthActivity.this, MainService.class));
                } else {
                    requestAppConfig();
                }
            }
        }
    };

    private void initLayout() {
        CheckBox savePasswordCheckBox = (CheckBox) findViewById(R.id.auth_checkBox_save_password);
        savePasswordCheckBox.setChecked(app.getPreferences().isSavePassword());
        savePasswordCheckBox.setOnCheckedChangeListener(mSavePasswordClickListener);

        mLoginEditText = (EditText) findViewById(R.id.auth_editText_login);
        mPasswordEditText = (EditText) findViewById(R.id.auth_editText_password);

        mLoginButton = (Button) findViewById(R.id.auth_button_login);

        mLoginButton.setOnClickListener(mLoginButtonClickListener);
    }

    private void updateUi() {
        mLoginEditText.setText(app.getPreferences().getLogin());
        mPasswordEditText.setText(app.getPreferences().getPassword());

        Company company = app.getPreferences().getCompany();

        if (company != null) {
            TextView companyTextView = (TextView) findViewById(R.id.auth_textView_company);
            companyTextView.setText(company.name);

            //Для брендированного приложения возвращаться к выбору компании и города запрещаем
            if (app.getResources().getInteger(R.integer.company_id) == 0) {
                companyTextView.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        LaunchActivity.start(AuthActivity.this);
                    }
                });
            }
        }

        City city = app.getPreferences().getCity();

        if (city != null) {
            TextView textView = (TextView) findViewById(R.id.auth_textView_city);
            textView.setText(city.name);
        }
    }

    /**
     * Runs every check, so both fields can show errors together. A login such as "ab12" fails the
     * digits-only check.
     */
    private boolean valid() {
        boolean result = true;

        if (TextUtils.isEmpty(mLoginEditText.getText())) {
            result = false;
            mLoginEditText.setError(getString(R.string.error_empty_field));
        }

        if (TextUtils.isEmpty(mPasswordEditText.getText())) {
            result = false;
            mPasswordEditText.setError(getString(R.string.error_empty_field));
        }

        if (!TextUtils.isDigitsOnly(mLoginEditText.getText())) {
            result = false;
            mLoginEditText.setError(getString(R.string.error_only_numbers));
        }

        return result;
    }

    // Event Bus
    public void onEventMainThread(SocketEvents.AuthEvent event) {
        MainActivity.start(this);
    }

    /**
     * Detaches the listener of any earlier request, so only the latest config request can start
     * the service or show the dialog.
     */
    private void requestAppConfig() {
        if (appConfigRequest != null) {
            appConfigRequest.setOnResponseListener(null);
        }

        appConfigRequest = new AppConfigRequest(app);
        appConfigRequest.setOnResponseListener(this);

        app.getRequestManager().execute(appConfigRequest);
    }

    @Override
    public void onResponse(AppConfig response) {
        // A null response is treated as "no update" and the login goes ahead.
        if (response != null && Utils.isUpdateAvailable(app, response.appVersion)) {
            UpdateDialogFragment.show(this, response);
        } else {
            startService(new Intent(this, MainService.class));
        }
    }

    @Override
    public void onException(Exception e) {
        startService(new Intent(this, MainService.class));
    }

    /**
     * Back asks for confirmation to exit instead of closing the screen directly.
     */
    @Override
    public void onBackPressed() {
        ConfirmExitDialogFragment.show(this);
    }

}
