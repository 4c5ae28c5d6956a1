package hooks;

import android.os.IInterface;

/**
 * The binder interface that RemoteStub serves; its descriptor is this interface's name.
 */
public interface RemoteInterface extends IInterface {
}
