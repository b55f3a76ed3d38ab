package org.renmelia.re4;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** Robolectric's ParcelFileDescriptor lacks detachFd; this one hands back the real descriptor. */
@Implements(ParcelFileDescriptor.class)
public class DetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() { return getFd(); }
}
