/*
 * Defines a two-method Binder interface and its marshalling. A service extends Stub and implements
 * basicTypes and isFacelibDownloaded. A client calls asInterface on the IBinder it receives and
 * gets the local object when it lives in the same process. Otherwise it gets a Proxy that writes
 * arguments into a Parcel, sends them with a transaction code, and reads back any exception and
 * result. Stub.onTransact reads the Parcel in the same order and dispatches to the implementation.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFaceDownloadBindService extends IInterface {

  String DESCRIPTOR = "jp.co.welrirel.android.cameraaimanager.IFaceDownloadBindService";

  static abstract class Stub extends Binder implements IFaceDownloadBindService {

    /**
     * Transaction codes shared by Proxy and onTransact; changing either side alone breaks calls.
     */
    static final int TRANSACTION_basicTypes = 1;
    static final int TRANSACTION_isFacelibDownloaded = 2;

    private static class Proxy implements IFaceDownloadBindService {

      /**
       * Fallback used by both proxy methods when transact returns false; it is set once through
       * Stub.setDefaultImpl.
       */
      public static IFaceDownloadBindService sDefaultImpl;
      private IBinder mRemote;

      Proxy(IBinder binder) {
        mRemote = binder;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void basicTypes(int anInt, long aLong, boolean aBoolean,
                             float aFloat, double aDouble, String aString) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // Arguments go in the order int, long, boolean as int 1 or 0, float, double, String, and
          // onTransact must read them in exactly that order.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(anInt);
          _data.writeLong(aLong);
          _data.writeInt(((aBoolean) ? 1 : 0));
          _data.writeFloat(aFloat);
          _data.writeDouble(aDouble);
          _data.writeString(aString);
          if (!mRemote.transact(IFaceDownloadBindService.Stub.TRANSACTION_basicTypes, _data, _reply, 0)
              && IFaceDownloadBindService.Stub.getDefaultImpl() != null) {
            IFaceDownloadBindService.Stub.getDefaultImpl().basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
            return;
          }
          // Rethrows any exception the service side wrote into the reply; on success it consumes
          // the no-exception marker written by onTransact.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public boolean isFacelibDownloaded() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (!mRemote.transact(IFaceDownloadBindService.Stub.TRANSACTION_isFacelibDownloaded, _data, _reply, 0)
              && IFaceDownloadBindService.Stub.getDefaultImpl() != null) {
            return IFaceDownloadBindService.Stub.getDefaultImpl().isFacelibDownloaded();
          }
          _reply.readException();
          // The boolean comes back as an int; any nonzero value means true.
          return _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    public Stub() {
      // Registers this object under DESCRIPTOR so queryLocalInterface finds it, and asInterface
      // then skips the Proxy in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IFaceDownloadBindService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IFaceDownloadBindService) {
        return (IFaceDownloadBindService) iInterface;
      }
      return new IFaceDownloadBindService.Stub.Proxy(binder);
    }

    public static IFaceDownloadBindService getDefaultImpl() {
      return IFaceDownloadBindService.Stub.Proxy.sDefaultImpl;
    }

    public static boolean setDefaultImpl(IFaceDownloadBindService impl) {
      // Throws once a default exists, even when impl is null; a null impl with no default set
      // returns false and changes nothing.
      if (IFaceDownloadBindService.Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        IFaceDownloadBindService.Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers the standard descriptor query that reports which interface this binder
        // implements.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_basicTypes:
          // Rejects a Parcel whose interface token differs from DESCRIPTOR before any argument is
          // read.
          data.enforceInterface(DESCRIPTOR);
          int anInt = data.readInt();
          long aLong = data.readLong();
          boolean aBoolean = data.readInt() != 0;
          float aFloat = data.readFloat();
          double aDouble = data.readDouble();
          String aString = data.readString();
          this.basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
          reply.writeNoException();
          return true;
        case TRANSACTION_isFacelibDownloaded:
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.isFacelibDownloaded();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
      }
      // Unknown codes go to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  void basicTypes(int anInt, long aLong, boolean aBoolean,
                  float aFloat, double aDouble, String aString) throws RemoteException;

  boolean isFacelibDownloaded() throws RemoteException;

  /**
   * Does nothing: it has no binder, basicTypes ignores its arguments, and isFacelibDownloaded
   * reports false.
   */
  class Default implements IFaceDownloadBindService {

    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void basicTypes(int anInt, long aLong, boolean aBoolean,
                           float aFloat, double aDouble, String aString) {
    }

    @Override
    public boolean isFacelibDownloaded() {
      return false;
    }
  }
}
