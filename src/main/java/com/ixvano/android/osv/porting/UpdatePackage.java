/*
 * Reads an update package archive on disk and pulls out the data an installer needs: a file URI
 * for the package, the raw lines of the payload properties entry, a PackageInfo built from the
 * metadata entry, and a copy of the care map entry at a fixed path. Each method reopens the
 * archive from the file given to the constructor, so no handle is held between calls and the
 * public methods may be called in any order. The property readers log read failures and rethrow
 * them, while care map extraction reports every failure only through its boolean result.
 */
package com.ixvano.android.osv.porting;

import com.ixvano.android.osv.DcmLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UpdatePackage {
    private final static String PAYLOAD_PATH = "payload.bin";
    private final static String PAYLOAD_PROPERTIES = "payload_properties.txt";
    private final static String METADATA_PROPERTIES = "META-INF/com/android/metadata";
    private final static String OTA_PROPERTY_FILES_KEY = "ota-streaming-property-files";
    private final static String POST_BUILD_KEY = "post-build";
    private final static String CARE_MAP_FILE = "care_map.txt";
    /** The path where the care map file will be copied to */
    private final static String CARE_MAP_PATH = "/data/ota_package";
    /** Default buffer size for the care map extraction */
    private static final int CARE_MAP_BUFFER_SIZE = 64 * 1024;
    private static final String LOG_TAG = UpdatePackage.class.getSimpleName();
    /**
     * Set once by the constructor and read by every method; nothing here checks it for null or for
     * existence before use.
     */
    private File mPackageFile = null;

    public UpdatePackage(File packageFile) {
        mPackageFile = packageFile;
    }

    /*
     * Provides an URI String providing a reference to where the package can found
     */
    public String getUpdatePackageURI() {
        return "file://" + mPackageFile.getAbsolutePath();
    }

    /**
     * Returns the rows of the entry as an array.
     */
    private String[] getPropRows(ZipFile zipFile, ZipEntry entry) throws IOException {
        // Decodes the whole entry as UTF-8 and returns one element per line with line terminators
        // stripped; an empty entry gives a zero-length array.
        try (final InputStream inputStream = zipFile.getInputStream(entry)) {
            List<String> rows = new ArrayList<>(20);
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    rows.add(line);
                }
                return rows.toArray(new String[rows.size()]);
            }
        }
    }

    /**
     * Returns the String array representing the content of the payload properties file, if it was found in the OTA
     * package
     *
     * @return String[] content of the payload properties file. If the file is not present in the package an empty
     *         String[] will be returned.
     * @throws IOException if the package or the file could not be read
     */
    public String[] getProperties() throws IOException {
        try {
            // Entries are scanned in archive order and the first entry whose name matches exactly,
            // case included, is read; the entry must sit at the archive root.
            try (final ZipFile zipFile = new ZipFile(mPackageFile)) {
                final Enumeration<? extends ZipEntry> enu = zipFile.entries();
                while (enu.hasMoreElements()) {
                    final ZipEntry zipEntry = enu.nextElement();
                    if (PAYLOAD_PROPERTIES.equals(zipEntry.getName())) {
                        return getPropRows(zipFile, zipEntry);
                    }
                }
            }
        } catch (final IOException ioException) {
            DcmLog.error(LOG_TAG, "readProperties(): could not read properties file."+ioException.toString());
            throw ioException;
        }
        // A package without the entry yields an empty array rather than an exception.
        return new String[] {};
    }

    /**
     * Same lookup as getProperties, but for the metadata entry under META-INF.
     */
    private String[] readMetadata() throws IOException {
        try {
            try (final ZipFile zipFile = new ZipFile(mPackageFile)) {
                final Enumeration<? extends ZipEntry> enu = zipFile.entries();
                while (enu.hasMoreElements()) {
                    final ZipEntry zipEntry = enu.nextElement();
                    if (METADATA_PROPERTIES.equals(zipEntry.getName())) {
                        return getPropRows(zipFile, zipEntry);
                    }
                }
            }
        } catch (final IOException ioException) {
            DcmLog.error(LOG_TAG, "readMetadata(): could not read metadata file."+ioException.toString());
            throw ioException;
        }
        return new String[] {};
    }


    /**
     * Retrieves the PackageInfo object with the pertinent data found in the metadata file
     */
    public PackageInfo getPackageInfo() throws IOException {
        // If the metadata entry is missing, the loop does nothing and the result keeps its
        // defaults of -1, -1 and null.
        final String[] metadata = readMetadata();
        final PackageInfo info = new PackageInfo();
        for (String entry : metadata) {
            // The limit of 2 keeps any further '=' in the value, so "post-build=a=b" gives key
            // "post-build" and value "a=b"; a line with no '=' leaves the key empty and matches
            // neither key.
            final String[] entryString = entry.split("=",2);
            String key = "";
            String value = "";
            if (entryString.length == 2) {
                key = entryString[0];
                value = entryString[1];
            }
            if (key.equals(OTA_PROPERTY_FILES_KEY)) {
                // The value is a comma-separated list of name:offset:length items;
                // "payload.bin:1234:5678,x:1:2" splits into "" and "1234:5678,x:1:2", the comma
                // split keeps "1234:5678", and the colon split gives offset 1234 and length 5678.
                final String[] payloadMetadata = value.split("payload.bin:");
                if (payloadMetadata.length < 2) {
                    DcmLog.error(LOG_TAG, "Failed to parse out payload.bin metadata");
                    // These early returns stop the scan, so a post-build line that follows a
                    // malformed property-files line is never read.
                    return info;
                }
                final String[] payloadValue = payloadMetadata[1].split(",");
                if (payloadValue.length < 1) {
                    DcmLog.error(LOG_TAG, "Failed to parse out payload.bin value");
                    return info;
                }
                final String[] offsetLength = payloadValue[0].split(":");
                if (offsetLength.length < 2) {
                    DcmLog.error(LOG_TAG, "Failed to parse out offset and length");
                    return info;
                }
                try {
                    // A parse failure here, unlike the checks above, only logs and moves on to the
                    // next metadata line, leaving the payload values at -1.
                    final Long offset = Long.parseLong(offsetLength[0]);
                    final Long length = Long.parseLong(offsetLength[1]);
                    info.setPayloadInfo(offset, length);
                } catch (NumberFormatException nfe) {
                    DcmLog.error(LOG_TAG, "Failed to parse int from offset and length", nfe);
                }
            } else if (key.equals(POST_BUILD_KEY)) {
                // If the key appears more than once, the last line wins.
                info.setPostFingerprint(value);
            }
        }
        return info;
    }

    /**
     * Extracts the care map file from the OTA package, sets the world readable and owner writable permissions and
     * returns true if the file was extracted successfully.
     */
    public boolean extractCareMap() {
        // The target is always /data/ota_package/care_map.txt, whatever the location of the
        // package.
        final File targetCareMapFile = new File(CARE_MAP_PATH, CARE_MAP_FILE);
        // The old copy is removed first so a package without a care map leaves no stale file
        // behind; a failed delete is only logged.
        if (targetCareMapFile.exists() && !targetCareMapFile.delete()) {
            DcmLog.warning(LOG_TAG, "extractCareMap(): Unable to delete old care map file");
        }

        boolean foundCareMap = false;
        final byte[] buffer = new byte[CARE_MAP_BUFFER_SIZE];

        // Entries are read sequentially from a stream rather than through ZipFile; the three
        // streams close in reverse order when the block exits.
        try (final FileInputStream inputStream = new FileInputStream(mPackageFile);
             final BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
             final ZipInputStream zipStream = new ZipInputStream(bufferedStream)) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                try {
                    if (entry.getName().equals(CARE_MAP_FILE)) {
                        foundCareMap = true;
                        try (final OutputStream vendorOutputStream = new FileOutputStream(targetCareMapFile)) {
                            int bytesRead;
                            // At the end of the current entry, read returns -1, not at the end of
                            // the archive, so only the care map bytes are copied.
                            while ((bytesRead = zipStream.read(buffer)) != -1) {
                                vendorOutputStream.write(buffer, 0, bytesRead);
                                vendorOutputStream.flush();
                            }
                            // The first call grants read access to everyone and the next grants
                            // write access to the owner only; if either fails, the method returns
                            // false even though the file has already been written.
                            if (!targetCareMapFile.setReadable(true, false)) {
                                DcmLog.error(LOG_TAG, "extractCareMap(): Unable to set file permissions world readable for " + targetCareMapFile.getPath());
                                return false;
                            }
                            if (!targetCareMapFile.setWritable(true, true)) {
                                DcmLog.error(LOG_TAG, "extractCareMap(): Unable to set file permissions owner writable for " + targetCareMapFile.getPath());
                                return false;
                            }

                            return true;
                        } catch (final FileNotFoundException fileNotFoundException) {
                            DcmLog.error(LOG_TAG, "extractCareMap(): Failed to extract care map file", fileNotFoundException);
                        } catch (final IOException ioException) {
                            DcmLog.error(LOG_TAG, "extractCareMap(): Failed to extract care map file", ioException);
                        }
                    }
                } finally {
                    // Runs even when the method returns from inside the entry, and it skips any
                    // unread entry data before the next getNextEntry call.
                    zipStream.closeEntry();
                }
            }
        } catch (final IOException ioException) {
            DcmLog.error(LOG_TAG, "extractCareMap(): Failed to extract care map file", ioException);
        }

        if (!foundCareMap) {
            DcmLog.warning(LOG_TAG, "extractCareMap(): Care map file is not present in package");
        }

        // Reached when the entry is absent or when opening, reading or writing failed.
        return false;
    }

    /**
     * Custom object to hold the pertinent data for the package.
     * Retrieve the PackageInfo through UpdatePackage.getPackageInfo()
     * @see com.ixvano.android.osv.porting.UpdatePackage#getPackageInfo()
     */
    public static final class PackageInfo {
        /**
         * -1 marks payload values that were never parsed, and a null fingerprint means no
         * post-build line was found.
         */
        private long mOffset = -1;
        private long mLength = -1;
        private String mPostFingerprint = null;

        /**
         * Custom data object holding OTA package Information.
         * Retrieve the PackageInfo through UpdatePackage.getPackageInfo()
         *
         * @see com.ixvano.android.osv.porting.UpdatePackage#getPackageInfo()
         */
        PackageInfo() {
        }

        /**
         * Package-private, so only code in this package, such as getPackageInfo, can fill the
         * object.
         */
        void setPayloadInfo(long offset, long length) {
            this.mOffset = offset;
            this.mLength = length;
        }

        void setPostFingerprint(String postFingerprint) {
            this.mPostFingerprint = postFingerprint;
        }

        public long getPayloadLength() {
            return mLength;
        }

        public long getPayloadOffset() {
            return mOffset;
        }

        public String getPostFingerprint() {
            return mPostFingerprint;
        }
    }

}
