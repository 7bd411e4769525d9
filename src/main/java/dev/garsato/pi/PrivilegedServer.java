package dev.garsato.pi;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder that RootServerService and ShizukuServerService hand out. A client asks it to wrap a
 * system-service binder; each call on the wrapper is then made by the server, with its identity.
 */
public class PrivilegedServer extends Binder {
    static final String DESCRIPTOR = "dev.garsato.pi.PrivilegedServer";
    static final int WRAP = FIRST_CALL_TRANSACTION;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != WRAP) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        IBinder target = data.readStrongBinder();
        reply.writeNoException();
        reply.writeStrongBinder(new Relay(target));
        return true;
    }

    /** The app's side of a server's binder. */
    public static BinderWrapper client(IBinder server) {
        return binder -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(binder);
                server.transact(WRAP, data, reply, 0);
                reply.readException();
                return reply.readStrongBinder();
            } catch (RemoteException e) {
                throw e.rethrowAsRuntimeException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        };
    }

    private static final class Relay extends Binder {
        public final IBinder target;

        Relay(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }
}
