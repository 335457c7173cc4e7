/*
 * Stand-in for a vendor's A/B OTA update package, made at run time as the device reads one:
 * payload.bin (STORED), payload_properties.txt with the payload's hash and size, and
 * META-INF/com/android/metadata with ota-streaming-property-files and post-build. The whole file
 * is signed as RecoverySystem.verifyPackage expects: a PKCS#7 signature of everything before the
 * zip comment's length, in the comment, followed by a 6-byte footer.
 */
package com.ixvano.android.stubs;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class OtaPackage {
    private OtaPackage() {
    }

    /** A signed package holding a random payload of the given size. */
    public static byte[] make(String postBuild, int payloadSize) throws Exception {
        // The payload is random bytes, not an update_engine payload with its header and manifest,
        // so only its hash and size mean anything to a reader.
        byte[] payload = new byte[payloadSize];
        new SecureRandom().nextBytes(payload);
        // METADATA_HASH is empty and METADATA_SIZE is zero here, unlike a real package, whose
        // properties give the hash and size of the payload's metadata.
        String properties = "FILE_HASH=" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(payload)) + "\nFILE_SIZE=" + payload.length
                + "\nMETADATA_HASH=\nMETADATA_SIZE=0\n";

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            ZipEntry entry = new ZipEntry("payload.bin");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            long offset = zip.size();
            out.write(payload);
            out.closeEntry();
            put(out, "payload_properties.txt", properties);
            put(out, "META-INF/com/android/metadata", "ota-type=AB\npost-build=" + postBuild
                    + "\nota-streaming-property-files=payload.bin:" + offset + ":" + payload.length + "\n");
        }
        return sign(zip.toByteArray());
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /** Puts the signature into the comment of a zip that has none. */
    private static byte[] sign(byte[] zip) throws Exception {
        byte[] signed = Arrays.copyOf(zip, zip.length - 2);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(DeviceKeys.privateKey()), DeviceKeys.certificate()));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(DeviceKeys.certificate())));
        byte[] signature = generator.generate(new CMSProcessableByteArray(signed), false).getEncoded("DER");
        int commentSize = signature.length + 6;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(signed);
        out.write(commentSize & 0xff);
        out.write(commentSize >> 8);
        out.write(signature);
        out.write(new byte[] {(byte) (commentSize & 0xff), (byte) (commentSize >> 8), (byte) 0xff, (byte) 0xff,
                (byte) (commentSize & 0xff), (byte) (commentSize >> 8)});
        return out.toByteArray();
    }
}
