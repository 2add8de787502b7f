/*
 * Shows a grid of channels for a chosen category or search, loading them from a JSON list in the
 * background and caching each channel's logo as a PNG in the app's files directory. The hosting
 * activity must implement both callback interfaces. A click hands the stored channel object back
 * to it, while a selection or tab change reports focus. checkedCategory sets the category and
 * starts a load. The second tab repeats the same query with a quality suffix. Every load cancels
 * the previous task and clears the shared row list before a new task is created.
 */
package com.calvibex.lolapptv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ChannelsList extends Fragment {

	/**
	 * Keys of each row map. The first two feed the grid item views, and the third carries the
	 * channel object for click handling.
	 */
	private static final String TITLECHANAL = "TitleChanal";
	private static final String IMAGECHANAL = "ImageChanal";
	private static final String CHANAL = "ObjectChanal";	
	public interface ChannelsCallback {
		public void onChannelClick (OnlainChanal nChanal);
	}
	
	public interface ChannelsFocusCallback {
		public void onChannelsFocus ();
	}
	
	ChannelsCallback mListener;
	ChannelsFocusCallback fCallback;
	View fragmentView;
	GridView chanalListView;
	SimpleAdapter chanalListViewAdapter;
	/**
	 * Backing list shared by every adapter built in setChannelItemSize. Rows are added only on the
	 * UI thread in onProgressUpdate and are cleared before each new load.
	 */
	ArrayList<HashMap<String, Object>> channelsArrayList = new ArrayList<HashMap<String,Object>>();
	
	TabHost tabHost;
	/**
	 * Category short URL. It stays empty until checkedCategory runs, which keeps tabChanged from
	 * loading. A value starting with "se" is treated as a search, with the text taken from index 7
	 * on.
	 */
	String uCategory;
	String nCategory;
	
	ParsCategory parsCategory;
	
	Context context;
	
	float density;
 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement both interfaces, or these casts throw ClassCastException.
		mListener = (ChannelsCallback) activity;
		fCallback = (ChannelsFocusCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		fCallback = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.activiti_channels, container, false);		
		initCompanents();
		return fragmentView;
	}

	public void initCompanents() {
		uCategory = "";
		
		// Контекст
		context = getActivity().getApplicationContext();
		
		// Парсер Категорий
		parsCategory = new ParsCategory();
		
		// Список каналов
		chanalListView = (GridView) fragmentView.findViewById(R.id.chanalList);
		// Density converts the dp column widths in setChannelItemSize to pixels, so it must be set
		// before that call.
		density = getResources().getDisplayMetrics().density;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The item_size_1 string is used when no size is saved. Any value matching none of the
		// known sizes also takes the default branch.
		String s = sp.getString("size_item_chanal", getString(R.string.item_size_1));
		setChannelItemSize(s);
				
		chanalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Animation animation = AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.category_click);
				view.startAnimation(animation);				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				// The row map holds the channel under CHANAL, where onProgressUpdate put it.
				OnlainChanal clickOnThisChanal = (OnlainChanal) item.get(CHANAL);
				mListener.onChannelClick(clickOnThisChanal);				
			}
		});
		
		chanalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Animation animation = AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.category_click);
				view.startAnimation(animation);			
				fCallback.onChannelsFocus();
			}
		});
		
		// Табхост
		tabHost = (TabHost) fragmentView.findViewById(R.id.tab_host);
		tabHost.setup();
		// Both tabs show the same content view. Only the tab id changes the query, and tag2 asks
		// for the HD variant.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setContent(R.id.LQ);
		tabSpec.setIndicator("MQ");		
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag2");		
		tabSpec.setContent(R.id.LQ);
		tabSpec.setIndicator("HQ");		
		tabHost.addTab(tabSpec);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				tabChanged(tabId);				
			}
		});
		// Switching to tab 1 fires tabChanged while uCategory is still "". That only clears the
		// list and starts no download.
		tabHost.setCurrentTab(1);
	}
		
	/**
	 * Picks the column width and item layout from the saved size. For example, at density 2.0 the
	 * item_size_2 choice gives 280 × 2 = 560 px columns. Each new adapter wraps the same list, so
	 * rows already loaded stay visible.
	 */
	public void setChannelItemSize(String size) {
		String [] from = {IMAGECHANAL, TITLECHANAL};
		int [] to = {R.id.imageChannel, R.id.titleChannel};
		if (size.equals(getString(R.string.item_size_2))) {
			chanalListView.setColumnWidth((int) (280 * density));
			chanalListViewAdapter = new SimpleAdapter(context, channelsArrayList, R.layout.channel_item_2, from, to);
		} else if (size.equals(getString(R.string.item_size_3))) {
			chanalListView.setColumnWidth((int) (330 * density));
			chanalListViewAdapter = new SimpleAdapter(context, channelsArrayList, R.layout.channel_item_3, from, to);
		} else if (size.equals(getString(R.string.item_size_0))) {
			chanalListView.setColumnWidth((int) (180 * density));
			chanalListViewAdapter = new SimpleAdapter(context, channelsArrayList, R.layout.channel_item, from, to);
		} else {
			chanalListView.setColumnWidth((int) (230 * density));
			chanalListViewAdapter = new SimpleAdapter(context, channelsArrayList, R.layout.channel_item_1, from, to);
		}
		
		chanalListView.setAdapter(chanalListViewAdapter);
	}
	
	private void tabChanged(String tabId) {
		fCallback.onChannelsFocus();
		Animation animation = AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.category_click);
		tabHost.getCurrentTabView().startAnimation(animation);		
		// An AsyncTask runs only once, so the old task is cancelled and a new one created. After
		// cancel, its rows no longer reach the list (onProgressUpdate drops those already posted),
		// which keeps old rows out of the freshly cleared list.
		parsCategory.cancel(true);
		channelsArrayList.clear();
		chanalListViewAdapter.notifyDataSetChanged();
		parsCategory = new ParsCategory();
		// With tag2, a search gets "&quality=h" and a category gets "-hd". Tag1 uses the plain
		// query. Only spaces in search text are encoded, as %20.
		if (tabId.equals("tag2") && !uCategory.equals("")) {
			if (uCategory.substring(0, 2).equals("se")) {				
				String searchText = uCategory.substring(7, uCategory.length());
				searchText = searchText.replace(" ", "%20");
				parsCategory.execute(new String[] {getString(R.string.category_search) + searchText + "&quality=h"});				
			} else {
				parsCategory.execute(new String[] {getString(R.string.category_query) + uCategory + "-hd"});
			}
		} else if (!uCategory.equals("")) {
			if (uCategory.substring(0, 2).equals("se")) {				
				String searchText = uCategory.substring(7, uCategory.length());
				searchText = searchText.replace(" ", "%20");
				parsCategory.execute(new String[] {getString(R.string.category_search) + searchText});				
			} else {
				parsCategory.execute(new String[] {getString(R.string.category_query) + uCategory});
			}						
		}
	}

	/**
	 * Called when the user picks a category. shortUrlCategory needs at least two characters, and a
	 * search needs at least seven, or substring throws.
	 */
	public void checkedCategory(String shortUrlCategory, String nameCategory) {
		// This runs before uCategory changes. If the tab really switches, tabChanged starts a load
		// for the previous category, and the cancel below stops it.
		tabHost.setCurrentTab(0);		
		uCategory = shortUrlCategory;
		nCategory = nameCategory;
		parsCategory.cancel(true);
		channelsArrayList.clear();
		chanalListViewAdapter.notifyDataSetChanged();
		TextView chanalListTitle = (TextView) fragmentView.findViewById(R.id.channelListTitle);
		chanalListTitle.setText(nCategory);		
		parsCategory = new ParsCategory();		
		// Always loads the plain query, matching tab 0 selected above.
		if (uCategory.substring(0, 2).equals("se")) {				
			String searchText = uCategory.substring(7, uCategory.length());
			searchText = searchText.replace(" ", "%20");
			parsCategory.execute(new String[] {getString(R.string.category_search) + searchText});
		} else {
			parsCategory.execute(new String[] {getString(R.string.category_query) + uCategory});
		}		
	}
	
	/**
	 * Downloads a JSON array of channels from the URL passed as its only parameter and builds one
	 * channel per item. It makes sure each channel's logo exists as a local file, then posts each
	 * channel to the UI thread as soon as it is ready.
	 */
	private class ParsCategory extends AsyncTask<String, OnlainChanal, Void> {
		
		protected Void doInBackground(String ... params) {
			String queryCategory = params[0];
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(queryCategory);
				urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer ();
                // Lines are joined without separators, which the JSON parser accepts.
                BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream, "UTF8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String finalJSON = buffer.toString();
                inputStream.close();
                JSONArray pCategory = new JSONArray(finalJSON);	
                int i = 0;
                // getJSONObject throws once i passes the end of the array. The outer catch below
                // ends the loop that way. Cancellation stops it between items. An item that fails
                // is skipped, and the rest still load.
                while (pCategory.getJSONObject(i) != null && !(isCancelled())) {
                	try {
                	Boolean fromFile;
                	// Only the exact value "1" gives true. A missing key throws, and the item is
                	// skipped.
                	if (pCategory.getJSONObject(i).getString("fromfile").equals("1")) {
                		fromFile = true;                		
                	} else {
                		fromFile = false;
                	}
                	OnlainChanal newChannel = new OnlainChanal (pCategory.getJSONObject(i).getString("name"), pCategory.getJSONObject(i).getString("cid"), pCategory.getJSONObject(i).getString("img"), pCategory.getJSONObject(i).getString("progname"), pCategory.getJSONObject(i).getString("fname"), fromFile);
                	
                	// Logo cache file name: "img" + image id + ".png" in the files directory.
                	File imageFile = new File(context.getFilesDir(), "img" + newChannel.getSrcImage() + ".png");
                	// An image id that resolves outside the files directory, for example one
                	// containing "../", is replaced by the placeholder "NOTLOGO". An IOException
                	// from the check skips the item.
                	if (!isInFilesDir(imageFile)) {
                		newChannel.setSrcImage("NOTLOGO");
                		imageFile = new File(context.getFilesDir(), "img" + newChannel.getSrcImage() + ".png");
                	}
                	if (!imageFile.exists()) {
	                	if (!newChannel.getSrcImage().equals("NOTLOGO")) {
	                		// An id whose logo cannot be opened on the server is swapped for the
	                		// placeholder before downloading, so the channel still gets an image
	                		// file.
	                		if (!validImg(newChannel.getSrcImage())) {
	                			newChannel.setSrcImage("NOTLOGO");
	                			imageFile = new File(context.getFilesDir(), "img" + newChannel.getSrcImage() + ".png");
	                		}
	                	}
	                	Bitmap imageChanal;
	                	// A failing download throws to the inner catch, and only this item is
	                	// lost.
	                	try (InputStream ins = new URL(getString(R.string.url_logo_channel) + newChannel.getSrcImage() + ".png").openStream()) {
	                		imageChanal = BitmapFactory.decodeStream(ins);
	                	}
	                	// Data that does not decode is not cached, so the logo is fetched again next time.
	                	if (imageChanal != null) {
	                		try (FileOutputStream fos = new FileOutputStream(imageFile)) {
	    				imageChanal.compress(Bitmap.CompressFormat.PNG, 75, fos);
	    				fos.flush();
	                		}
	                	}
                	}
                	// The image id gains the "img" prefix, matching the cache file name without
                	// extension. The grid shows the file URI set next.
                	newChannel.setSrcImage("img" + newChannel.getSrcImage());
                	newChannel.setUriImage(imageFile.toURI());
                	// Hands the channel to onProgressUpdate on the UI thread.
                	publishProgress(newChannel);
                	} catch (Exception e) {
                		Log.e("Ошибка", String.valueOf(e));
                	}
                	i++;                	
                }
                
				
			} catch (Exception e) {
				// Also reached at the normal end of the array, not just on network or parse
				// errors.
				Log.e("Ошибка", e.getMessage());
	            e.printStackTrace(); 
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return null;
		}		
		 
		
		protected void onProgressUpdate(OnlainChanal... chanal) {
			// A row posted just before cancel() still arrives here afterwards.
			if (isCancelled()) return;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(TITLECHANAL, chanal[0].getTitleChanal());
			map.put(IMAGECHANAL, chanal[0].getUriImage());				
			map.put(CHANAL, chanal[0]);
			channelsArrayList.add(map);
			chanalListViewAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Compares canonical paths, so "." and ".." segments and links are resolved first. Only a
		 * file directly in the files directory passes, not one in a subfolder.
		 */
		private boolean isInFilesDir(File file) throws IOException {
			File base = context.getFilesDir().getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return base.equals(parent);
		}
		
		/**
		 * Probes the logo URL by opening and closing its stream. Any exception gives false.
		 */
		private boolean validImg(String imgName) {
			boolean valid = false;
			try {
				new URL(getString(R.string.url_logo_channel) + imgName + ".png").openStream().close();
				valid = true;
			} catch (Exception e) {
				
			}
			return valid;
		}
	}
}
