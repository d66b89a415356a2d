/*
 * Fetches the company's remote configuration from the API host in the string resources. It copies
 * the socket server, the port and the web server into Preferences; the driver requests build their
 * URLs on that web server.
 */
package com.cynorio.http.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.AppConfig;
import com.cynorio.json.Company;

import java.util.Locale;

public class AppConfigRequest extends HttpRequest<AppConfig> {

    public AppConfigRequest(App app) {
        super(app);
    }

    @Override
    public String getUrl() {
        Company company = app.getPreferences().getCompany();
        // With no company chosen yet, the URL asks for company 0.
        int companyId = company != null ? company.id : 0;
        return String.format(Locale.ENGLISH, "https://%s/api/v1/companies/%d/config/?format=json",
                app.getString(R.string.api_host), companyId);
    }

    @Override
    public AppConfig request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        AppConfig appConfig = gson.fromJson(response, AppConfig.class);
        // Each value is stored only when present (non-empty text, or a port above 0), so a partial
        // config keeps the values stored earlier. The parsed config is returned either way.
        if (appConfig != null) {
            if (!TextUtils.isEmpty(appConfig.server)) {
                app.getPreferences().setServerAddress(appConfig.server);
            }
            if (appConfig.port > 0) {
                app.getPreferences().setServerPort(appConfig.port);
            }
            if (!TextUtils.isEmpty(appConfig.webServer)) {
                app.getPreferences().setWebServer(appConfig.webServer);
            }
        }
        return appConfig;
    }
}
