package de.galdalio.documents;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow for a host gap: Robolectric's SigningInfo answers only signers set on it, so an APK
 * archive's parsed signers read as null. Without set signers this falls back to the real code.
 */
@Implements(SigningInfo.class)
public class ShadowArchiveSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Real {
        @Direct
        Signature[] getApkContentsSigners();
    }
}
