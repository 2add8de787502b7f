/*
 * Shows the TV programme list for one channel together with its cached logo. setOnlainChannel
 * decodes the logo from the channel's file URI, clears the list and starts a background task. The
 * task fetches an HTML guide page with Jsoup, collects times and titles by CSS class, and posts
 * one line per programme. The first line carries a "►" marker, which onProgressUpdate moves into
 * its own column. An empty result or any failure gives a single "no programmes" line.
 */
package com.calvibex.lolapptv;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EPGnew extends Fragment {

	/**
	 * Row map keys for the marker column and the text column.
	 */
	private static final String ON_AIR = "OnAir";
	private static final String TITLECHANAL = "TitleChanal";
	
	ArrayList<HashMap<String, Object>> programms = new ArrayList<HashMap<String,Object>>();		// Массив для хранения программы передач канала

	ListView epgList;
	SimpleAdapter programmaTVViewAdapter;
	OnlainChanal onlainChanal;
	ImageView channelLogo;
	// The guide load under way; a newer channel cancels it, so its rows stay out of the list.
	ParsProgrammTV parsProgramms = new ParsProgrammTV();
	
	View fragmentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.activity_epg_new, container, false);
		initCompanents();
		return fragmentView;
	}

	private void initCompanents() {
		epgList = (ListView) fragmentView.findViewById(R.id.epgListView);
		
		String [] fromp = {ON_AIR, TITLECHANAL};
		programmaTVViewAdapter = new SimpleAdapter(fragmentView.getContext(), programms, R.layout.epg_item, fromp, new int [] {R.id.programma_item0, R.id.programma_item});
		
		epgList.setAdapter(programmaTVViewAdapter);
		channelLogo = (ImageView) fragmentView.findViewById(R.id.channel_logo);
	
	}
	
	/**
	 * Must run after onCreateView, since it uses channelLogo and the adapter set up in
	 * initCompanents.
	 */
	public void setOnlainChannel(OnlainChanal onlainChannel) {
		this.onlainChanal = onlainChannel;
		Bitmap imageChanal = BitmapFactory.decodeFile(onlainChannel.getUriImage().getPath());
		channelLogo.setImageBitmap(imageChanal);
		programms.clear();
		programmaTVViewAdapter.notifyDataSetChanged();
		parsProgramms.cancel(true);
		parsProgramms = new ParsProgrammTV();
		// An empty programme name makes the task post only the "no programmes" text.
		parsProgramms.execute(onlainChannel.getProgName());		
	}
	
	private class ParsProgrammTV extends AsyncTask<String, String, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String searchStr = params[0];
			if (searchStr.equals("")) {
				publishProgress(getString(R.string.chanal_no_programs));
			} else {
				parsTVProgrammStrings(searchStr);
			}			
		return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progr) {
			if (isCancelled()) return;
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Only the first entry starts with "►". Its marker moves to ON_AIR and is cut from the
			// text, and other rows get a blank marker.
			if (progr[0].substring(0, 1).equals("►")) {
				map.put(ON_AIR, "►");
				map.put(TITLECHANAL, progr[0].substring(1));
			} else {
				map.put(ON_AIR, " ");
				map.put(TITLECHANAL, progr[0]);
			}
			programms.add(map);
			
			programmaTVViewAdapter.notifyDataSetChanged();
		}
		
		private void parsTVProgrammStrings (String channel) {
		// Before 05:00 the requested date is the previous day. For example, at 03:00 on the 10th,
		// the guide for the 9th is asked for.
		Date d = new Date();                                                                                                                     
		Calendar c = Calendar.getInstance(new Locale("ru", "RU"));
		int h = c.get(Calendar.HOUR_OF_DAY);		
		if (h < 5) {
			long time = d.getTime() - 3600 * 24 * 1000L;
			d = new Date(time);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String date = format.format(d);		
		String meridian = getMeridian();
		String progUri;
		// Names containing "channel" use the dated guide address, and all others use an address
		// without a date.
		if (channel.contains("channel")) {
			progUri = "http://tuchkatv.ru/engine/modules/mod_tv/prog_cache.php?selectdate=" + date + "&chanel=" + channel + "&meridian=" + meridian;
		} else {
			progUri = "http://tvguide.example/prog.php?chanel=" + channel + "&meridian=" + meridian;
		}
		try {
			Document prog = Jsoup.connect(progUri).get();
			ArrayList<String> time = new ArrayList<String>();
			ArrayList<String> prname = new ArrayList<String>();			
			// "onair" elements are added before "time" elements, so the current programme is index
			// 0 and gets the marker. Titles are paired with times by index.
			Elements onair = prog.getElementsByClass("onair");
			for (Element eonair: onair) {
				time.add(eonair.text());
			}
			Elements ontime = prog.getElementsByClass("time");
			for (Element eontime: ontime) {
				time.add(eontime.text());
			}
			Elements prname2 = prog.getElementsByClass("prname2");
			for (Element eprname: prname2) {
				prname.add(eprname.text());
			}
			if (time.size() > 0) {
				for (int i = 0; i < time.size(); i++) {
					if (i == 0) {
						publishProgress("►" + time.get(i) + "  " + prname.get(i));
					} else {
						publishProgress(" " + time.get(i) + "  " + prname.get(i));
					}
				}
			} else {
				publishProgress(getString(R.string.chanal_no_programs));
			}			
		} catch (Exception e) {
			publishProgress(getString(R.string.chanal_no_programs));
		}		
	}
	
	/**
	 * Maps the device's raw UTC offset, which ignores daylight saving, to the meridian code the
	 * guide expects. For example, an offset of 180 minutes gives "6". Unlisted offsets, including
	 * negative and half-hour ones, keep the default "14".
	 */
	private String getMeridian() {
		String timeZone = "14";
		TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        if (offset == 0) {
        	timeZone = "2";
        } else if (offset == 60 * 60 * 1000) {
        	timeZone = "3";
        } else if (offset == 120 * 60 * 1000) {
        	timeZone = "4";
        } else if (offset == 180 * 60 * 1000) {
        	timeZone = "6";
        } else if (offset == 240 * 60 * 1000) {
        	timeZone = "14";
        } else if (offset == 300 * 60 * 1000) {
        	timeZone = "23";
        } else if (offset == 360 * 60 * 1000) {
        	timeZone = "15";
        } else if (offset == 420 * 60 * 1000) {
        	timeZone = "16";
        } else if (offset == 480 * 60 * 1000) {
        	timeZone = "17";
        } else if (offset == 540 * 60 * 1000) {
        	timeZone = "18";
        } else if (offset == 600 * 60 * 1000) {
        	timeZone = "19";
        } else if (offset == 660 * 60 * 1000) {
        	timeZone = "20";
        } else if (offset == 720 * 60 * 1000) {
        	timeZone = "21";
        } else if (offset == 780 * 60 * 1000) {
        	timeZone = "24";
        }
		return timeZone;		
	}

	}
}
