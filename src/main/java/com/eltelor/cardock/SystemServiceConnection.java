/*
 * Keeps the ISystemService proxy for a bound service. The proxy is set on connect and cleared on
 * disconnect, so getService returns null both before a connection and after one ends.
 */
package com.eltelor.cardock;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SystemServiceConnection implements ServiceConnection {
	ServiceConnectedListener connectedListener;
	
	public SystemServiceConnection(){
		super();
	}

	public SystemServiceConnection(ServiceConnectedListener cl) {
		this.connectedListener = cl;
	}

	public ISystemService getService(){
		return this.iSystemService;
	}
	
	private ISystemService iSystemService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		iSystemService = ISystemService.Stub.asInterface(service);
		// Runs after the field is set, so the listener can already use getService.
		if(connectedListener!=null)connectedListener.whenConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		iSystemService = null;
	}
}
