/*
 * Builds device identity strings from system properties and the build fingerprint, chiefly a
 * fixed-length package version. cfgGetPkgVersion concatenates a software revision normalised to
 * eight digits, the two digits of the customization revision and the service provider ID from
 * Configuration. It returns an empty string unless the result is exactly twelve characters long.
 * Each conversion step returns an empty string on any format problem, which, with a two-character
 * provider ID, leaves the total short of twelve and so yields an empty version.
 */
package com.ixvano.android.osv.porting;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.porting.common.app.Configuration;

/**
 *  This class provides the information of the device.
 */
public class DeviceInfo {

    private static final String LOG_TAG = DeviceInfo.class.getSimpleName();

    private static final String PROP_SW_REVISION = "ro.semc.version.sw_revision";
    private static final String PROP_CUST_REVISION = "ro.semc.version.cust_revision";
    private static final String PROP_MODEL_NAME = "ro.somc.omadm.modelname";

    /**
     * Eight software-revision digits plus two customization digits leave room for a two-character
     * service provider ID.
     */
    private static final int PACKAGE_VERSION_LENGTH = 12;

    private Context mContext;

    /**
     * This is the constructor.
     * @param context The context.
     */
    public DeviceInfo(Context context) {
        DcmLog.debug(LOG_TAG, "create " + DeviceInfo.class.getSimpleName());
        mContext = context;
    }

    /**
     * To acquire versions of the software.
     * @return The version string.
     */
    public String cfgGetPkgVersion() {
        DcmLog.debug(LOG_TAG, "cfgGetPkgVersion");
        String version = "";
        version += convertSwRevision();
        version += convertCmzRevision();
        version += Configuration.getServiceProviderId(mContext);
        DcmLog.debug(LOG_TAG, version);

        // Example: software revision "12.3.C.4.56" gives "12324056", customization revision "R5A"
        // gives "05", and a two-character provider ID brings the length to 12.
        if (version.length() != PACKAGE_VERSION_LENGTH) {
            DcmLog.debug(LOG_TAG, "cfgGetPkgVersion - Convert Error ");
            return "";
        }

        return version;
    }

    /**
     * To acquire model name.
     * @return The model name.
     */
    public String cfgGetModelName() {
        DcmLog.debug(LOG_TAG, "cfgGetModelName");
        return SystemProperties.get(PROP_MODEL_NAME);
    }

    /**
     * To acquire the value of FINGERPRINT.
     * @return The value of FINGERPRINT.
     */
    public String getFingerprint() {
        DcmLog.debug(LOG_TAG, "getFingerprint");
        return Build.FINGERPRINT;
    }

    private String convertSwRevision() {
        DcmLog.debug(LOG_TAG, "convertSwRevision");
        String revision = SystemProperties.get(PROP_SW_REVISION);
        StringBuilder convertedRevision = new StringBuilder();

        DcmLog.debug(LOG_TAG, revision);

        String[] parts = formatSwRevisionParts(revision);
        // Widths for the dot-separated parts; the third part is a single letter handled
        // separately, so its entry is not used here.
        int[] numberOfDigit = {2, 1, 1, 1, 3};

        // A revision with the wrong number of parts yields five empty parts, so the first
        // iteration already fails and returns "".
        for (int i = 0; i < parts.length; ++i) {
            int alphabetIndex = 2;
            if (i == alphabetIndex) {
                parts[i] = formatSwRevAlphabetPart(parts[i]);
            } else {
                parts[i] = formatSwRevNumericalPart(parts[i], numberOfDigit[i]);
            }

            if ("".equals(parts[i])) {
                DcmLog.debug(LOG_TAG, "SW Revision - Convert Error");
                return "";
            }

            convertedRevision.append(parts[i]);
        }

        DcmLog.debug(LOG_TAG, "convertSwRevision " + convertedRevision);

        return convertedRevision.toString();
    }

    private String convertCmzRevision() {
        DcmLog.debug(LOG_TAG, "convertCmzRevision");

        String revision = SystemProperties.get(PROP_CUST_REVISION);
        StringBuilder convertedRevision = new StringBuilder();

        DcmLog.debug(LOG_TAG, revision);

        char[] revisionChar = formatCmzRevision(revision);
        // The expected layout after padding is letter, digit, digit, letter, and only the two
        // digits are kept. An empty array from formatCmzRevision skips the loop and returns "".
        boolean[] isNumber = {false, true, true, false };
        for(int i=0; i<revisionChar.length; i++) {
            if (!checkCmzRevisionChar(revisionChar[i], isNumber[i])) {
                DcmLog.debug(LOG_TAG, "CMZ Revision - Format Error");
                return "";
            }
            if (isNumber[i]) {
                convertedRevision.append(revisionChar[i]);
            }
        }

        revision = convertedRevision.toString();
        DcmLog.debug(LOG_TAG, revision);

        return revision;
    }

    private String[] formatSwRevisionParts(String rawRevision) {
        // The regex "[.]" matches a literal dot. split drops trailing empty strings, so "1.2.A.3."
        // gives four parts and is rejected.
        String[] rawParts = rawRevision.split("[.]"); // separate by .

        if (rawParts.length == 5) {
            return new String[]{ rawParts[0], rawParts[1], rawParts[2], rawParts[3], rawParts[4]};
        } else {
            DcmLog.debug(LOG_TAG, "SW Revision - Format Error");
            return new String[]{ "", "", "", "", "" };
        }
    }

    /**
     * Returns the number zero-padded to exactly digit characters, or "" if it has non-digits, is
     * empty or is longer than digit. For example, "56" with digit 3 becomes "056", while "1234"
     * with digit 3 fails.
     */
    private String formatSwRevNumericalPart(final String number, final int digit) {
        if (!isNumericalString(number)) {
            DcmLog.debug(LOG_TAG, "formatSwRevNumericalPart - Input Error");
            return "";
        }

        int characterLength = number.length();
        String formattedPart = "";

        if (characterLength > digit) {
            DcmLog.debug(LOG_TAG, "formatSwRevNumericalPart - Digit Error");
        } else if (characterLength == 0){
            DcmLog.debug(LOG_TAG, "formatSwRevNumericalPart - Blank Error");
        } else {
            // zero-pad the number to the given digit count
            String fillZeroFormat = "%0" + digit + "d";
            formattedPart = String.format(fillZeroFormat, Integer.parseInt(number));
        }

        // The error branches leave formattedPart empty, so this single check turns each of them
        // into "".
        if (formattedPart.length() != digit) {
            DcmLog.debug(LOG_TAG, "formatSwRevNumericalPart - Convert Error");
            return "";
        }

        return formattedPart;
    }

    private String formatSwRevAlphabetPart(final String alphabet) {
        // bound to transform 1 alphabet to number
        if (alphabet.length() != 1) {
            DcmLog.debug(LOG_TAG, "formatSwRevAlphabetPart - Digit Error");
            return "";
        }

        int convertedNumber = convertAlphabetToNumber(alphabet.toCharArray()[0]);

        // Only A–J or a–j survive, mapping to 0–9 so the part stays one digit; for example, "C"
        // gives "2", and "K" (10) is rejected.
        if (convertedNumber < 0) {
            return "";
        } else if (convertedNumber >= 10) {
            return "";
        }

        return Integer.toString(convertedNumber);
    }

    private char[] formatCmzRevision(String rawRevision) {
        // pads a 3-character revision to 4 characters by inserting '0' at index 1
        char[] rawPart = rawRevision.toCharArray();

        // For example, "R5A" becomes R, 0, 5, A, and the inserted '0' becomes the first kept
        // digit.
        if (rawPart.length == 3) {
            return new char[] {rawPart[0], '0', rawPart[1], rawPart[2]};
        } else if (rawPart.length == 4) {
            return rawPart;
        } else {
            DcmLog.debug(LOG_TAG, "SW Revision - Format Error");
            return new char[]{};
        }
    }

    /**
     * Character.isUpperCase and isLowerCase also accept non-ASCII letters, whose offsets fall
     * outside 0–25; the range check in formatSwRevAlphabetPart rejects them.
     */
    private int convertAlphabetToNumber(char alphabet) {
        // method such as return 0~25 from A~Z and a~z
        if (Character.isUpperCase(alphabet)) {
            return alphabet - 'A';
        } else if (Character.isLowerCase(alphabet)) {
            return alphabet - 'a';
        }

        DcmLog.debug(LOG_TAG, "convertSwRevAlphabetPart - Input Error");
        return -1;
    }

    /**
     * Accepts only ASCII '0'–'9'; an empty string passes here and is rejected later by the length
     * checks.
     */
    private boolean isNumericalString(String string) {
        char[] partChar = string.toCharArray();

        for (char c : partChar) {
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

    private boolean checkCmzRevisionChar(char ch, boolean isNumber) {
        if(isNumber) {
            return Character.isDigit(ch);
        } else {
            return Character.isLetter(ch);
        }
    }
}
