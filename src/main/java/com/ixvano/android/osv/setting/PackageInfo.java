/*
 * Carries the values of one update package as they are set, and derives the allowed-bearer bit
 * mask from the first four characters of the bearer string. No setter validates its input.
 * toString prints every field except the message.
 */
package com.ixvano.android.osv.setting;

/**
 * 更新パッケージ情報。DMサーバから受け取った値を保持する。
 */
public class PackageInfo {

    /** 許可ベアラの桁数(先頭4桁) */
    private static final int BEARER_BITS = 4;

    private String allowedBearer;
    private String url;
    private long size;
    private String correlator;
    private String message;
    private String messageFormat;
    private String localPath;

    public String getAllowedBearer() {
        return allowedBearer;
    }

    public void setAllowedBearer(String allowedBearer) {
        this.allowedBearer = allowedBearer;
    }

    /**
     * 許可ベアラの先頭4桁を2進数として読んだ値(Wi-Fi 0x02, LTE 0x04, 3G 0x08)。
     * 例: "00100000" は 2 (Wi-Fi のみ)、"1111" は 15。
     * @return ベアラのビット。読めないときは 0
     */
    public int getAllowedBearer4bit() {
        // A null string, or one shorter than four characters such as the empty string, yields 0
        // instead of throwing.
        if (allowedBearer == null || allowedBearer.length() < BEARER_BITS) {
            return 0;
        }
        try {
            // Only the first four characters are read as base 2, so anything after them is
            // ignored. For example, "00100000" reads "0010" and gives 2.
            return Integer.parseInt(allowedBearer.substring(0, BEARER_BITS), 2);
        } catch (NumberFormatException e) {
            // A non-binary character among the first four, as in "12ab", also yields 0.
            return 0;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCorrelator() {
        return correlator;
    }

    public void setCorrelator(String correlator) {
        this.correlator = correlator;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String toString() {
        return "PackageInfo[bearer=" + allowedBearer + ", url=" + url + ", size=" + size + ", correlator="
                + correlator + ", format=" + messageFormat + ", localPath=" + localPath + "]";
    }
}
