package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface. Every request parcel starts with the descriptor as its
 * interface token, so the matching stub's enforceInterface accepts it.
 */
public class BinderProxy implements IInterface {
  private final IBinder binder;
  private final String descriptor;

  protected BinderProxy(final IBinder binder, final String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  /**
   * The caller owns the returned parcel and should hand it to transactAndCheck or transactOneway,
   * which recycle it.
   */
  protected final Parcel newRequestParcel() {
    final Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /**
   * Send a request and confirm that the response doesn't contain application level errors.
   * Recycles the passed in {@code data} object and the reply parcel.
   */
  protected final void transactAndCheck(final int code, final Parcel data)
      throws RemoteException {
    final Parcel _reply = Parcel.obtain();
    try {
      binder.transact(code, data, _reply, 0);
      // This rethrows any exception the remote side wrote into the reply. It must run before the
      // reply is recycled.
      _reply.readException();
    } finally {
      // make sure the data is recycled in all cases
      data.recycle();
      _reply.recycle();
    }
  }

  /**
   * No reply parcel is used, so exceptions thrown on the remote side are never reported here.
   */
  protected final void transactOneway(final int code, final Parcel data) {
    try {
      // sent with the given transaction code, without waiting for a reply
      binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
    } catch (final RemoteException e) {
      throw BinderProxy.<RuntimeException>rethrowUnchecked(e);
    } finally {
      data.recycle();
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown)
      throws T {
    // The cast is erased at runtime, so the checked exception escapes unchanged.
    throw (T) thrown;
  }
}
