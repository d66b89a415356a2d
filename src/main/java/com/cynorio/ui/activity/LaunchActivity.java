/*
 * Lets the user choose a city and a company before authentication, forwards straight to
 * AuthActivity when a company is already saved, or just finishes when started with the exit
 * action. Each start fetches the city list; once it arrives, a last known GPS or network fix, or
 * else the next location update, is used to request nearby companies, and that response also
 * selects the matching city. Picking a city by hand stops location tracking and requests that
 * city's companies instead. Each new request detaches the previous request's listener so only the
 * latest response reaches the views, and onStop detaches both listeners and the location listener.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.cynorio.R;
import com.cynorio.http.request.CitiesRequest;
import com.cynorio.http.request.CompaniesRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.City;
import com.cynorio.json.CompaniesBatch;
import com.cynorio.json.Company;
import com.cynorio.location.LocationManager;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.adapter.CityAdapter;
import com.cynorio.ui.adapter.CompanyAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public class LaunchActivity extends BaseActivity implements LocationManager.LocationChangeListener {

    private Spinner citySpinner;
    private CityAdapter cityAdapter;
    private Spinner companySpinner;
    private CompanyAdapter companyAdapter;
    private Button saveButton;
    private View contentLayout;
    private View cityLayout;
    private View companyLayout;
    private View errorLayout;
    private Button retryButton;
    private CompaniesRequest companiesRequest;
    private CitiesRequest citiesRequest;
    private static final String ACTION_CHANGE_COMPANY = "action_change_company";
    public static final String ACTION_EXIT = "action_exit";

    /**
     * Opens the picker even when a company is saved, because onCreate skips forwarding for this
     * action; CLEAR_TOP removes any activities above an existing instance in the task.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(ACTION_CHANGE_COMPANY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * onCreate finishes at once for this action, so together with CLEAR_TOP this closes the
     * activities above and this one as well.
     */
    public static void exit(Context context){
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(ACTION_EXIT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // citySpinner is only set when onCreate built the picker layout, so forwarding or exiting
        // instances send no request; every later start fetches the cities again.
        if(citySpinner != null){
            requestCities();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The exit action is checked first, so it wins even when a company is saved.
        if(ACTION_EXIT.equals(getIntent().getAction())){
            finish();
        } else if(app.getPreferences().getCompany() != null && !ACTION_CHANGE_COMPANY.equals(getIntent().getAction())) {
            // the launcher's action tells AuthActivity that the app starts
            startActivity(new Intent(this, AuthActivity.class).setAction(getIntent().getAction())
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            setContentView(R.layout.activity_launch);
            initLayout();
            // Content stays hidden until the city request started in onStart succeeds.
            showContent(false);
        }
    }

    private void initLayout(){
        contentLayout = findViewById(R.id.launch_layout_content);

        cityLayout = findViewById(R.id.launch_layout_city);
        citySpinner = (Spinner)findViewById(R.id.launch_spinner_city);
        cityAdapter = new CityAdapter(this);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a positive item id requests companies; the location listener is dropped
                // first so a later fix cannot replace the user's choice.
                if(id > 0){
                    app.getLocationManager().removeLocationChangeListener(LaunchActivity.this);
                    requestCompanies(id);
                } else {
                    companyLayout.setVisibility(View.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        companyLayout = findViewById(R.id.launch_layout_company);
        companySpinner = (Spinner)findViewById(R.id.launch_spinner_company);
        companyAdapter = new CompanyAdapter(this);
        companySpinner.setAdapter(companyAdapter);
        companyLayout.setVisibility(View.GONE);

        saveButton =(Button)findViewById(R.id.launch_button_save);
        saveButton.setOnClickListener(new ViewOnClickListener() {
            public void onViewClick(View v) {
                City city = (City) citySpinner.getSelectedItem();
                // A city and a company with nonzero ids must both be chosen, and the city is
                // checked first; nothing is saved until both pass.
                if(city == null || city.id == 0){
                    Utils.makeToast(app, getString(R.string.select_city));
                    return;
                }
                Company company = (Company) companySpinner.getSelectedItem();
                if(company == null || company.id == 0){
                    Utils.makeToast(app, getString(R.string.select_company));
                } else {
                    app.getPreferences().setCompany(company);
                    app.getPreferences().setCity(city);
                    // Saving a new company and city always resets the stored version to 0 before
                    // authentication starts.
                    app.getPreferences().setVersion(0);
                    AuthActivity.start(LaunchActivity.this);
                }
            }
        });

        errorLayout = findViewById(R.id.launch_layout_error);
        errorLayout.setVisibility(View.GONE);

        retryButton = (Button)findViewById(R.id.launch_button_retry);
        retryButton.setOnClickListener(new ViewOnClickListener() {
            public void onViewClick(View v) {
                requestCities();
            }
        });

        // Ten taps on the city area toggle developer mode
        cityLayout.setOnClickListener(new View.OnClickListener() {
            // The count belongs to this listener instance, so taps need not be quick in succession
            // and the counter restarts after each toggle.
            int clickCount;
            public void onClick(View v) {
                clickCount++;
                if(clickCount == 10){
                    clickCount = 0;
                    boolean devMode = !app.getPreferences().isDevMode();
                    app.getPreferences().setDevMode(devMode);
                    Utils.makeToast(app, String.format("Dev mode: %b", devMode));
                }
            }
        });

    }

    private void requestCompanies(long cityId){
        showContent(false);
        // Detaching the old listener means a slower, superseded response can no longer overwrite
        // the lists.
        if(companiesRequest != null){
            companiesRequest.setOnResponseListener(null);
        }
        companiesRequest = new CompaniesRequest(app, cityId);
        companiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CompaniesBatch>() {
            public void onResponse(CompaniesBatch response) {
                // A null batch is handled like a failed request.
                if(response == null){
                    showError();
                } else {
                    showContent(true);
                    companyAdapter.setData(response.companies);
                    companyLayout.setVisibility(View.VISIBLE);
                    // A batch of exactly one company is preselected at position 1, the same
                    // position used for a single city.
                    if(response.companies.length == 1){
                        companySpinner.setSelection(1);
                    }
                }
            }
            public void onException(Exception e) {
                showError();
            }
        });
        app.getRequestManager().execute(companiesRequest);
    }

    protected void onStop(){
        super.onStop();
        // Listeners are detached so responses arriving after stop leave the views alone; onStart
        // requests the cities again.
        if(companiesRequest != null){
            companiesRequest.setOnResponseListener(null);
        }
        if(citiesRequest != null){
            citiesRequest.setOnResponseListener(null);
        }
        app.getLocationManager().removeLocationChangeListener(this);
    }

    @Override
    public void showConnecting(boolean show) {
        showProgressLayout(show, R.string.connecting);
    }

    private void requestCities(){
        showContent(false);
        if(citiesRequest != null){
            citiesRequest.setOnResponseListener(null);
        }
        citiesRequest = new CitiesRequest(app);
        citiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<City[]>() {
            public void onResponse(City[] response) {
                if(response == null){
                    showError();
                } else {
                    cityAdapter.setData(response);
                    if(response.length == 1){
                        citySpinner.setSelection(1);
                    }
                    // When a fix is already known, the location-based company request shows the
                    // content when it responds; otherwise content is shown now while a location
                    // update is awaited.
                    if(!requestLocation()){
                        showContent(true);
                    }
                }
            }
            public void onException(Exception e) {
                showError();
            }
        });
        app.getRequestManager().execute(citiesRequest);
    }

    private void showContent(boolean show){
        // The error layout is hidden in both cases, so a retry or a new request clears a previous
        // error.
        contentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError(){
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when a cached fix, GPS before network, was passed on; otherwise registers
     * for updates and returns false.
     */
    private boolean requestLocation(){
        Location location = app.getLocationManager().getLastGpsLocation();
        if(location != null){
            onLocationChanged(location);
            return true;
        }

        location = app.getLocationManager().getLastNetworkLocation();
        if(location != null){
            onLocationChanged(location);
            return true;
        }

        app.getLocationManager().addLocationChangeListener(this);
        return false;
    }

    public void onLocationChanged(Location location) {
        // Unregisters after the first fix, so at most one location-based company request comes
        // from a single subscription.
        requestCompanies(location);
        app.getLocationManager().removeLocationChangeListener(this);
    }

    /**
     * Unlike the city-id variant, content is not hidden first and failures or empty batches only
     * show the content, leaving manual city choice open.
     */
    private void requestCompanies(Location location){
        if(companiesRequest != null){
            companiesRequest.setOnResponseListener(null);
        }
        companiesRequest = new CompaniesRequest(app, location);
        companiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CompaniesBatch>() {
            public void onResponse(CompaniesBatch response) {
                showContent(true);
                // An empty company list is ignored, so the pickers stay as they were.
                if(response != null && response.companies.length != 0){
                    companyAdapter.setData(response.companies);
                    if(response.companies.length == 1){
                        companySpinner.setSelection(1);
                    }
                    // If the response city is not in the list, the list is replaced by that single
                    // city at position 1. Changing the spinner selection also fires its item
                    // listener, which requests companies for a positive city id.
                    int cityNum = cityAdapter.getPosition(response.city);
                    if(cityNum == -1){
                        cityAdapter.setData(new City[]{response.city});
                        citySpinner.setSelection(1);
                    } else {
                        citySpinner.setSelection(cityNum);
                    }
                    companyLayout.setVisibility(View.VISIBLE);
                }
            }
            public void onException(Exception e) {
                showContent(true);
            }
        });
        app.getRequestManager().execute(companiesRequest);
    }

    /**
     * Receiving an AuthEvent moves on to MainActivity.
     */
    public void onEventMainThread(SocketEvents.AuthEvent event){
        MainActivity.start(this);
    }
}
