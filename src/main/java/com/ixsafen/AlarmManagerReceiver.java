package com.ixsafen;
import android.content.*;
public class AlarmManagerReceiver extends BroadcastReceiver { public void onReceive( Context c, Intent i ) {} }
