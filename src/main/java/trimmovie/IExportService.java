package trimmovie;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface in the AIDL pattern of the frame-capture app's export service
 * (jp.co.welrirel.android.shframecapture.trimmovie.ExportService). Proxy and Stub must agree with
 * that app on the descriptor, the transaction code and the order of values in each Parcel.
 */
public interface IExportService extends IInterface {

  String DESCRIPTOR = "jp.co.welrirel.android.shframecapture.trimmovie.IExportService";

  static abstract class Stub extends Binder implements IExportService {

    /**
     * The wire contract with the remote side.
     */
    static final int TRANSACTION_isExporting = 1;

    private static class Proxy implements IExportService {

      private IBinder mRemote;

      Proxy(IBinder binder) {
        mRemote = binder;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public boolean isExporting() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(IExportService.Stub.TRANSACTION_isExporting, _data, _reply, 0);
          // Rethrows an exception written by the remote side before the result is read.
          _reply.readException();
          return _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IExportService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // In the same process the local object is returned directly. Otherwise calls go through a
      // Proxy.
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IExportService) {
        return (IExportService) iInterface;
      }
      return new IExportService.Stub.Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_isExporting:
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.isExporting();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

  boolean isExporting() throws RemoteException;
}
