/*
 * Connects a LoaderManager to an address list: each loader it creates runs the ActiveAndroid query
 * given at construction, and each finished load replaces the adapter's data and tells the adapter
 * to redraw. The context, adapter and query are fixed at construction and shared by every loader
 * it creates.
 */
package com.cynorio.ui.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.db.Address;

import java.util.List;

public class AddressesLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Address>> {

	private Context mContext;

	private From mFrom;

	private ModelAdapter<Address> mAddressesAdapter;

	public AddressesLoaderCallbacks(Context context,
			ModelAdapter<Address> addressesAdapter, From from) {
		mContext = context;
		mAddressesAdapter = addressesAdapter;
		mFrom = from;
	}

	@Override
	public Loader<List<Address>> onCreateLoader(int id, Bundle bundle) {
		// The id and bundle are ignored, so every loader id runs the same query.
		return new ModelLoader<Address>(mContext, mFrom);
	}

	@Override
	public void onLoadFinished(Loader<List<Address>> listLoader,
			List<Address> addresses) {
		mAddressesAdapter.setData(addresses);
		mAddressesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<Address>> listLoader) {

	}
}
