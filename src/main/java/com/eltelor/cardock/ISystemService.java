/*
 * Defines the calls a client makes to the car dock's background service and carries each one
 * across a Binder as one numbered transaction. The service subclasses Stub: onTransact checks the
 * interface token, runs the matching method and writes a no-exception header followed by any
 * result. Proxy is the client side: it writes the token and at most one argument, transacts,
 * checks the reply header and reads the result. Both sides share the TRANSACTION_ constants and
 * the order of values in each parcel, so a change on one side must be mirrored on the other.
 */
package com.eltelor.cardock;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of SystemService, written in the shape aidl generates: Stub is the service
 * side, asInterface hands a client the local object in-process or a Proxy that transacts.
 */
public interface ISystemService extends IInterface {

	boolean isGPSLocated() throws RemoteException;
	boolean isBatteryInfoAvailable() throws RemoteException;
	int getBatteryChargingStatus() throws RemoteException;
	boolean isCharging() throws RemoteException;
	int getBatteryLevel() throws RemoteException;
	float getBatteryTemperature() throws RemoteException;
	int getBatteryHealthStatus() throws RemoteException;
	void setTemporaryRecordTrack(boolean t) throws RemoteException;
	boolean isTemporaryRecordTrack() throws RemoteException;
	void startNewTrack() throws RemoteException;
	String getcurrentTrackFileName() throws RemoteException;
	void uploadNow() throws RemoteException;
	boolean isHdmiInUse() throws RemoteException;
	void fetchLiveMessages(boolean all) throws RemoteException;
	void showLiveMessages(boolean all) throws RemoteException;
	void setShowAllSign() throws RemoteException;
	void sendMessage(int message) throws RemoteException;
	void reportTraffic(int traffic) throws RemoteException;
	int getTTSStatus() throws RemoteException;
	void speak(String word) throws RemoteException;
	void invokeCamera() throws RemoteException;

	public static abstract class Stub extends Binder implements ISystemService {
		/**
		 * Written first into every request and checked by enforceInterface; queryLocalInterface in
		 * asInterface also looks it up.
		 */
		private static final String DESCRIPTOR = "com.eltelor.cardock.ISystemService";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, one per method in declaration
		 * order; onTransact treats TRANSACTION_invokeCamera as the highest, so a new method needs
		 * the next code and that bound moved.
		 */
		static final int TRANSACTION_isGPSLocated = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_isBatteryInfoAvailable = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBatteryChargingStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isCharging = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getBatteryLevel = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getBatteryTemperature = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getBatteryHealthStatus = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_setTemporaryRecordTrack = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_isTemporaryRecordTrack = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_startNewTrack = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getcurrentTrackFileName = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_uploadNow = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_isHdmiInUse = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_fetchLiveMessages = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_showLiveMessages = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_setShowAllSign = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_reportTraffic = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_getTTSStatus = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_invokeCamera = IBinder.FIRST_CALL_TRANSACTION + 20;

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface returns it, which lets
			// asInterface skip the Proxy within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's own object when the binder lives in this process, otherwise a Proxy.
		 */
		public static ISystemService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// Only a binder that had an ISystemService attached under DESCRIPTOR answers here; a
			// binder from another process answers null.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISystemService)
				return (ISystemService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// INTERFACE_TRANSACTION asks which interface the binder serves; it carries no token,
			// so it is answered before enforceInterface.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range go to Binder's default handling instead of the
			// switch.
			if (code < IBinder.FIRST_CALL_TRANSACTION || code > TRANSACTION_invokeCamera)
				return super.onTransact(code, data, reply, flags);
			// Reads the token the Proxy wrote first and throws SecurityException if it is not
			// DESCRIPTOR, so the argument read that follows starts at the right position.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_isGPSLocated:
				// The header comes before the value because the Proxy's readException consumes it
				// before it reads the result.
				reply.writeNoException();
				// Booleans travel as ints: true as 1, false as 0, and the Proxy turns any nonzero
				// value back into true.
				reply.writeInt(isGPSLocated() ? 1 : 0);
				return true;
			case TRANSACTION_isBatteryInfoAvailable:
				reply.writeNoException();
				reply.writeInt(isBatteryInfoAvailable() ? 1 : 0);
				return true;
			case TRANSACTION_getBatteryChargingStatus:
				reply.writeNoException();
				reply.writeInt(getBatteryChargingStatus());
				return true;
			case TRANSACTION_isCharging:
				reply.writeNoException();
				reply.writeInt(isCharging() ? 1 : 0);
				return true;
			case TRANSACTION_getBatteryLevel:
				reply.writeNoException();
				reply.writeInt(getBatteryLevel());
				return true;
			case TRANSACTION_getBatteryTemperature:
				reply.writeNoException();
				reply.writeFloat(getBatteryTemperature());
				return true;
			case TRANSACTION_getBatteryHealthStatus:
				reply.writeNoException();
				reply.writeInt(getBatteryHealthStatus());
				return true;
			case TRANSACTION_setTemporaryRecordTrack:
				// Example: setTemporaryRecordTrack(true) arrives as the token then 1, so readInt()
				// != 0 gives true; the break then falls through to the shared header write below.
				setTemporaryRecordTrack(data.readInt() != 0);
				break;
			case TRANSACTION_isTemporaryRecordTrack:
				reply.writeNoException();
				reply.writeInt(isTemporaryRecordTrack() ? 1 : 0);
				return true;
			case TRANSACTION_startNewTrack:
				startNewTrack();
				break;
			case TRANSACTION_getcurrentTrackFileName:
				reply.writeNoException();
				// The name goes through writeString, so a null file name reaches the client as
				// null.
				reply.writeString(getcurrentTrackFileName());
				return true;
			case TRANSACTION_uploadNow:
				uploadNow();
				break;
			case TRANSACTION_isHdmiInUse:
				reply.writeNoException();
				reply.writeInt(isHdmiInUse() ? 1 : 0);
				return true;
			case TRANSACTION_fetchLiveMessages:
				fetchLiveMessages(data.readInt() != 0);
				break;
			case TRANSACTION_showLiveMessages:
				showLiveMessages(data.readInt() != 0);
				break;
			case TRANSACTION_setShowAllSign:
				setShowAllSign();
				break;
			case TRANSACTION_sendMessage:
				sendMessage(data.readInt());
				break;
			case TRANSACTION_reportTraffic:
				reportTraffic(data.readInt());
				break;
			case TRANSACTION_getTTSStatus:
				reply.writeNoException();
				reply.writeInt(getTTSStatus());
				return true;
			case TRANSACTION_speak:
				// This is the only call whose argument is a string, and the Proxy writes that
				// string only for this code.
				speak(data.readString());
				break;
			case TRANSACTION_invokeCamera:
				invokeCamera();
				break;
			}
			// the void calls end here
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ISystemService {
			/**
			 * The binder that every call transacts on, also returned by asBinder.
			 */
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Sends one call with an optional int or string argument and returns the reply,
			 * read past the exception header; the caller recycles it.
			 */
			private Parcel call(int code, Integer intArg, String strArg) throws RemoteException {
				// Data is recycled on every path by the finally; reply is recycled here only when
				// the call fails, and otherwise passes to the caller, which must recycle it after
				// reading.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Arguments follow the token in the order onTransact reads them: an int when
					// intArg is set, and a string only for the speak code, so another call that
					// takes a string would need this condition widened.
					if (intArg != null)
						data.writeInt(intArg);
					if (code == TRANSACTION_speak)
						data.writeString(strArg);
					// Flags 0 makes this a blocking two-way call, so the reply is filled when
					// transact returns.
					mRemote.transact(code, data, reply, 0);
					// Consumes the header the service wrote; if the reply carries an exception
					// instead, it is rethrown here and the catch blocks recycle the reply.
					reply.readException();
				} catch (RemoteException e) {
					reply.recycle();
					throw e;
				} catch (RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			private void callVoid(int code, Integer intArg, String strArg) throws RemoteException {
				// Used where the reply holds only the header, so it is recycled straight away.
				call(code, intArg, strArg).recycle();
			}

			/**
			 * Shared by the int and boolean getters; the boolean callers compare the result with
			 * 0.
			 */
			private int callInt(int code) throws RemoteException {
				Parcel reply = call(code, null, null);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public boolean isGPSLocated() throws RemoteException {
				// Example: the service answers true, onTransact writes 1, callInt returns 1, and 1
				// != 0 gives true.
				return callInt(TRANSACTION_isGPSLocated) != 0;
			}

			@Override
			public boolean isBatteryInfoAvailable() throws RemoteException {
				return callInt(TRANSACTION_isBatteryInfoAvailable) != 0;
			}

			@Override
			public int getBatteryChargingStatus() throws RemoteException {
				return callInt(TRANSACTION_getBatteryChargingStatus);
			}

			@Override
			public boolean isCharging() throws RemoteException {
				return callInt(TRANSACTION_isCharging) != 0;
			}

			@Override
			public int getBatteryLevel() throws RemoteException {
				return callInt(TRANSACTION_getBatteryLevel);
			}

			@Override
			public float getBatteryTemperature() throws RemoteException {
				// Read with readFloat to match the writeFloat on the service side.
				Parcel reply = call(TRANSACTION_getBatteryTemperature, null, null);
				try {
					return reply.readFloat();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int getBatteryHealthStatus() throws RemoteException {
				return callInt(TRANSACTION_getBatteryHealthStatus);
			}

			@Override
			public void setTemporaryRecordTrack(boolean t) throws RemoteException {
				// The boolean is boxed as Integer 1 or 0, so call writes it with writeInt.
				callVoid(TRANSACTION_setTemporaryRecordTrack, t ? 1 : 0, null);
			}

			@Override
			public boolean isTemporaryRecordTrack() throws RemoteException {
				return callInt(TRANSACTION_isTemporaryRecordTrack) != 0;
			}

			@Override
			public void startNewTrack() throws RemoteException {
				callVoid(TRANSACTION_startNewTrack, null, null);
			}

			@Override
			public String getcurrentTrackFileName() throws RemoteException {
				Parcel reply = call(TRANSACTION_getcurrentTrackFileName, null, null);
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void uploadNow() throws RemoteException {
				callVoid(TRANSACTION_uploadNow, null, null);
			}

			@Override
			public boolean isHdmiInUse() throws RemoteException {
				return callInt(TRANSACTION_isHdmiInUse) != 0;
			}

			@Override
			public void fetchLiveMessages(boolean all) throws RemoteException {
				callVoid(TRANSACTION_fetchLiveMessages, all ? 1 : 0, null);
			}

			@Override
			public void showLiveMessages(boolean all) throws RemoteException {
				callVoid(TRANSACTION_showLiveMessages, all ? 1 : 0, null);
			}

			@Override
			public void setShowAllSign() throws RemoteException {
				callVoid(TRANSACTION_setShowAllSign, null, null);
			}

			@Override
			public void sendMessage(int message) throws RemoteException {
				callVoid(TRANSACTION_sendMessage, message, null);
			}

			@Override
			public void reportTraffic(int traffic) throws RemoteException {
				callVoid(TRANSACTION_reportTraffic, traffic, null);
			}

			@Override
			public int getTTSStatus() throws RemoteException {
				return callInt(TRANSACTION_getTTSStatus);
			}

			@Override
			public void speak(String word) throws RemoteException {
				// Passing the word as strArg with no intArg puts only the string after the token.
				callVoid(TRANSACTION_speak, null, word);
			}

			@Override
			public void invokeCamera() throws RemoteException {
				callVoid(TRANSACTION_invokeCamera, null, null);
			}
		}
	}
}
