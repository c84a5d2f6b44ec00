/*
 * Stand-in for the device's file descriptors: Robolectric's ParcelFileDescriptor has no
 * detachFd. This one hands over the open descriptor's number and leaves it open, its owner now
 * being the native layer.
 */
package stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class DetachableFileDescriptor extends ShadowParcelFileDescriptor {
  @RealObject
  private ParcelFileDescriptor real;

  @Implementation
  protected int detachFd() {
    ((CloseGuard) ReflectionHelpers.getField(real, "mGuard")).close();
    // There is no already-closed check here, unlike Android, whose detachFd throws
    // IllegalStateException on a closed descriptor.
    return getFd();
  }
}
