/*
 * Asks the server to buy one store item for the logged-in driver, parses the reply and shows the
 * first returned object's message as a toast before handing the parsed response back. The URL is
 * rebuilt from preferences on every getUrl call, and a null body yields null with no toast.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItemBuy;
import com.cynorio.json.adapter.DateTypeAdapter;
import com.cynorio.utils.Utils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class StoreItemBuyRequest extends HttpRequest<Response<StoreItemBuy>> {
    private static final int CACHE_TIME = 2 * 1000;
    private int itemId;

    public StoreItemBuyRequest(App app) {
        // Without an item id the request uses 0.
        this(app, 0);
    }

    public StoreItemBuyRequest(App app, int itemId) {
        super(app);
        this.itemId = itemId;
    }

    @Override
    public String getUrl() {
        String callSign = app.getPreferences().getLogin();
        // itemId goes through %s, which for an int writes its decimal string, e.g. 42 becomes
        // "42".
        return String.format(Locale.ENGLISH, "https://%s/api/v1/drivers/%s/store/item/buy/?format=json&item_id=%s", app.getPreferences().getWebServer(), callSign, itemId);
    }

    @Override
    public Response<StoreItemBuy> request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Type typeToken = new TypeToken<Response<StoreItemBuy>>() {}.getType();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();

        Response<StoreItemBuy> responseStore = gson.fromJson(response, typeToken);
        // The reply must hold at least one object; an empty objects list throws
        // IndexOutOfBoundsException out of request. The toast appears before the return, so it
        // shows even if the caller ignores the result.
        String message = responseStore.objects.get(0).message;
        Utils.makeToast(app.getBaseContext(), message);
        return responseStore;
    }


    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
