/*
 * Stand-in for RecoverySystem.verifyPackage, whose libcore calls the host JDK lacks: it checks the
 * package's whole-file signature (PKCS#7 in the zip comment) against the stand-in device's
 * certificate with BouncyCastle.
 */
package com.ixvano.android.stubs;

import android.os.RecoverySystem;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Arrays;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        byte[] file = Files.readAllBytes(packageFile.toPath());
        int n = file.length;
        if (n < 28 || file[n - 4] != (byte) 0xff || file[n - 3] != (byte) 0xff) {
            throw new SignatureException("no signature in file (no footer)");
        }
        int commentSize = (file[n - 2] & 0xff) | ((file[n - 1] & 0xff) << 8);
        int signatureStart = (file[n - 6] & 0xff) | ((file[n - 5] & 0xff) << 8);
        if (commentSize + 22 > n || signatureStart > commentSize || signatureStart < 6) {
            throw new SignatureException("bad signature footer");
        }
        byte[] signature = Arrays.copyOfRange(file, n - signatureStart, n - 6);
        byte[] signed = Arrays.copyOf(file, n - commentSize - 2);
        try {
            CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signed), signature);
            for (SignerInformation signer : data.getSignerInfos().getSigners()) {
                // deviceCertsZipFile is ignored and the signer is checked only against
                // DeviceKeys.certificate(), whereas RecoverySystem.verifyPackage uses the
                // certificates in that zip, or the system's otacerts.zip when it is null.
                if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(DeviceKeys.certificate()))) {
                    if (listener != null) {
                        listener.onProgress(100);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            throw new SignatureException("signature didn't verify", e);
        }
        throw new SignatureException("signature didn't verify");
    }
}
