package com.ixsafen;
public class ContactFetcher { public static org.json.JSONArray readContacts( android.content.Context c, int s, int t ) throws org.json.JSONException { return new org.json.JSONArray(); } }
