/*
 * Downloads a page on a background thread, scans it for the marker set with setTeg, and gives the
 * text after the marker, up to the next '<', to the MediaDeck as its title.
 */
package com.galtero.helper;

import android.os.AsyncTask;
import android.util.Log;

import com.galtero.ui.mediadeck.MediaDeck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class HTMLParser extends AsyncTask<Object, Object, Object>
{
	private final String LOG_TAG = this.getClass().getName();
	private URL url;
	private MediaDeck md;
	private String ret = null;
	private String teg = "";
	
	public HTMLParser(String url, MediaDeck md) throws MalformedURLException
	{
		this.url = new URL(url);
		this.md = md;
	}
	public String retriveTeg()
	{
		return ret;
	}
	/**
	 * Call this before execute, because the scan reads the marker length once at start.
	 */
	public void setTeg(String teg)
	{
		this.teg = teg;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		BufferedReader in;
		int i = 0;
		StringBuilder stBuilder = new StringBuilder();
		int length = teg.length();
		int c;
		char ch;
		int counter = 0;
		try
		{
			in = new BufferedReader(new InputStreamReader(url.openStream() ));
			
			while((c = in.read()) != -1)
			{
				ch = (char)c;
				if(counter == 3000)
					break;
				// matches the tag case-insensitively against lower-case input
				if(i != length &&
						( teg.charAt(i ) == ch || teg.charAt(i) == ch + 32))
				{
					++i;
				}
				else if(i != length)
				{
					i = 0;
				}
				// The marker's last character is appended too; with marker "<title>",
				// "<title>News<" collects ">News", and dropping the first character leaves "News".
				if(i == length && ch != '<')
				{
					stBuilder.append(ch);
				}
				else if(i >= length)
				{
					in.close();
					// drop the first collected character
					if(stBuilder.length() > 0)
						stBuilder.deleteCharAt(0);
					ret = stBuilder.toString();
					break;
				}
				++counter;
			}
		} catch (MalformedURLException e) {
			Log.v(LOG_TAG, "Exception occured inside 1");
		} catch (IOException e) {
			Log.v(LOG_TAG, "Exception occured inside 2" +
					" userAgent:");
			e.printStackTrace();
		}
		// Stays null if the stream ends, 3000 characters pass or an exception occurs first.
		return ret;
	}
	
	@Override
	protected void onPostExecute(Object ret){
		md.setTitle((String)ret);
	}
}
