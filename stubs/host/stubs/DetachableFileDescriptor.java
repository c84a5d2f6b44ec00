/*
 * Stand-in for the device's file descriptors: Robolectric's ParcelFileDescriptor has no
 * detachFd. This one hands over the open descriptor's number and leaves it open, its owner now
 * being the native layer.
 */
package stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class DetachableFileDescriptor extends ShadowParcelFileDescriptor {
  @Implementation
  protected int detachFd() {
    return getFd();
  }
}
