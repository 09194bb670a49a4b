/*
 * Stand-in for ParcelFileDescriptor's fd hand-over, which Robolectric lacks: detachFd gives the real
 * OS fd away (the Java side no longer closes it), and adoptFd(fd).close() really closes it.
 */
package standin;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class TunFdShadow extends ShadowParcelFileDescriptor {
    private int adopted = -1;

    private static void set(FileDescriptor descriptor, int fd) {
        try {
            Method set = FileDescriptor.class.getDeclaredMethod("set", int.class);
            set.setAccessible(true);
            set.invoke(descriptor, fd);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Implementation protected int detachFd() throws IOException {
        int fd = getFd();
        set(getFileDescriptor(), -1);
        super.close();
        return fd;
    }

    @Implementation protected static ParcelFileDescriptor adoptFd(int fd) {
        // The returned object's own FileDescriptor stays invalid and the fd lives only in the
        // shadow, unlike Android, where adoptFd wraps the given fd.
        ParcelFileDescriptor adopted = new ParcelFileDescriptor(new FileDescriptor());
        ((TunFdShadow) Shadow.extract(adopted)).adopted = fd;
        return adopted;
    }

    @Implementation @Override protected void close() throws IOException {
        if (adopted < 0) {
            super.close();
            return;
        }
        FileDescriptor descriptor = new FileDescriptor();
        set(descriptor, adopted);
        adopted = -1;
        new FileInputStream(descriptor).close();
    }
}
