/*
 * Base class for service stubs. The constructor registers this object under its descriptor.
 * onTransact checks the caller's interface token for application call codes before passing them to
 * dispatchTransaction, which subclasses override.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
  protected BinderStub(final String descriptor) {
    this.attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  protected boolean dispatchTransaction(
      final int code,
      final Parcel data,
      final Parcel reply,
      final int flags) {
    throw null;
  }

  @Override
  public final boolean onTransact(
      final int code,
      final Parcel data,
      final Parcel reply,
      final int flags) throws RemoteException {
    // interface token is required for requests
    // dispatch them if matched, otherwise fall through to standard handler
    if (code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
      data.enforceInterface(getInterfaceDescriptor());
      return dispatchTransaction(code, data, reply, flags);
    }

    return (super.onTransact(code, data, reply, flags)) || dispatchTransaction(code, data, reply, flags);

  }
}
