/*
 * Holds one introduction page's data as plain mutable fields: a numeric id, a URL, raw image bytes
 * and text. The getters return the stored references exactly as set, with no validation and no
 * copying.
 */
package com.ixvano.android.osv.intro;

/**
 * イントロダクションの1ページ分の情報。
 */
public class IntroductionInfo {
    private int id;
    private String url;
    private byte[] image;
    private String text;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
