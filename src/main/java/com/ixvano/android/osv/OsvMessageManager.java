/*
 * Holds one decoded message as an XML string and answers per-tag questions about it. setup decodes
 * the message kept in the package info through storeMessage and loads fallback texts from
 * resources into defaultMessages. Each getter re-parses the whole string with parseXml to find its
 * tag. Absent or empty tags come back as null, and callers then fall back to a default text, "-"
 * or a fixed minute limit. Until a message is stored, osvMessage is null and every tag lookup
 * returns null.
 */
package com.ixvano.android.osv;

import android.content.Context;
import android.util.Xml;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.setting.Settings;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <div data-section="intro">
 * <h1 class="section-title">OSV message manager</h1>
 * </div>
 *
 *  OSV message manager.
 */
public class OsvMessageManager {

    /**
     * Null until storeMessage decodes a message; destroy sets it to "" rather than null, so later
     * lookups go on to parse an empty document.
     */
    private String osvMessage = null;
    /**
     * Fallback texts keyed by tag name; only DL_JP, DL_EN, INSTL_JP, INSTL_EN and DIALOG have
     * entries, and only after setup has run.
     */
    private HashMap<String,String> defaultMessages = new HashMap<>();

    OsvMessageManager() {
    }

    
    private static OsvMessageManager sInstance = new OsvMessageManager();
    
    /**
     * <div data-section="intro">
     * <h2 class="section-title">OSV message manager get instance.</h2>
     * </div>
     *
     *  OSV message manager get instance.
     * @return OSVMessageManager
     */
    public static OsvMessageManager getInstance(){ return sInstance;}

    /**
     * <div data-section="intro">
     * <h2 class="section-title">OSV message manager setup.</h2>
     * </div>
     *
     *  OSV message manager setup.
     * @param context context
     */
    public void setup(Context context) {
        LogMgr.debug("called.", context);
        // The message is decoded before the defaults are loaded. An empty message or format keeps
        // whatever osvMessage held before.
        storeMessage(Settings.getInstance().getPackageInfo().getMessage(), Settings.getInstance().getPackageInfo().getMessageFormat()); 

        defaultMessages.clear();
        defaultMessages.put("DL_JP", context.getString(R.string.config_default_message_dl_jp));
        defaultMessages.put("DL_EN", context.getString(R.string.config_default_message_dl_en));
        defaultMessages.put("INSTL_JP", context.getString(R.string.config_default_message_instl_jp));
        defaultMessages.put("INSTL_EN", context.getString(R.string.config_default_message_instl_en));
        defaultMessages.put("DIALOG", context.getString(R.string.config_default_message_dialog));
    }

    /**
     * destroy
     */
    public void destroy() {
        LogMgr.debug("called.");
        osvMessage = "";
    }

    // ------------------------------------------------------------------------
    // public method
    // ------------------------------------------------------------------------
    /**
     * Store message.
     * @param message message
     * @param format format
     */
    public void storeMessage(String message, String format) {
        LogMgr.debug("called.");
        // Only the literal empty string is rejected here; in that case the earlier decoded message
        // stays in effect.
        if (!"".equals(message) && !"".equals(format)) {
            DmclientApi api = new DmclientApi();
            osvMessage = api.decodeOsvMessage(StringUtils.toUtf8ByteArray(message), format);
        } else {
            LogMgr.debug("Message is empty. [message, format] ", message, format);
        }
    }

    /**
     * Message FOTA command is Valid?
     * @return true : FOTA, false : OMA-DM
     */
    public boolean isFotaSession() {
        // The trimmed FOTA value must equal "ON" exactly, case-sensitive; an absent or empty tag
        // gives false.
        return "ON".equals(getTagValueTrim("FOTA"));
    }

    /**
     * Download message
     * @return Message for Downloading 
     */
    public String getDownloadMessage() {
        Locale locale = Locale.getDefault();
        LogMgr.debug("locale", locale);
        // Only ja_JP and plain ja choose the Japanese tag; any other locale, including other ja
        // variants, uses DL_EN. Presence is judged on the trimmed text, but the untrimmed text is
        // returned. Example: "  text " is returned as-is, while a whitespace-only tag trims to
        // null and yields the default.
        if(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
            if(getTagValueTrim("DL_JP") == null){
                return getDefaultTagValue("DL_JP");
            }
            return getTagValue("DL_JP");
        }
        else {
            if(getTagValueTrim("DL_EN")== null){
                return getDefaultTagValue("DL_EN");
            }
            return getTagValue("DL_EN");
        }
    }

    /**
     * Install message
     * @return Message for Installing
     */
    public String getInstallMessage() {
        Locale locale = Locale.getDefault();
        LogMgr.debug("locale", locale);
        // Same choice as getDownloadMessage, using the INSTL tags and their defaults.
        if(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
            if(getTagValueTrim("INSTL_JP") == null) {
                return getDefaultTagValue("INSTL_JP");
            }
            return getTagValue("INSTL_JP");
        }
        else {
            if(getTagValueTrim("INSTL_EN") == null) {
                return getDefaultTagValue("INSTL_EN");
            }
            return getTagValue("INSTL_EN");
        }
    }

    /**
     * Install time(Display Minutes)
     * @return Install Minutes for Displaying 
     */
    public String getDisplayInstallTime() {
        String installTime;
        installTime = getTagValueTrim("INSTL_TIME");
        // A missing tag passes null to isNumber; any value isNumber rejects displays as "-".
        if (!DmcController.getInstance().getUtils().isNumber(installTime)) {
            return "-";
        }
        return installTime;
    }

    /**
     * Download time(Display Minutes)
     * @return Download Minutes for Displaying 
     */
    public String getDisplayDownloadTime() {
        String downloadTime;
        downloadTime = getTagValueTrim("DL_TIME");
        if (!DmcController.getInstance().getUtils().isNumber(downloadTime)) {
            return "-";
        }
        return downloadTime;
    }

    /**
     * Auto Download time when strategy is wifi only(Minutes).
     * @return Auto Download time
     */
    public int getAutoWifiDownloadLimit() {
        String val = getTagValueTrim("AUTO_DL_TIME_WIFIONLY");
        try {
			// A missing tag makes parseInt throw NumberFormatException, so absent, non-numeric and
			// negative values all give 10080. Zero is returned as 0.
			int limit = Integer.parseInt(val);
			if (limit < 0){
				return 10080;
			}
			return limit;
		} catch (NumberFormatException e) {
			LogMgr.warn("<AUTO_DL_TIME_WIFIONLY> is not number. [" + val + "]");
			return 10080;
		}
    }
    
    /**
     * Auto Download time(Minutes).
     * @return Auto Download time
     */
    public int getAutoDownloadLimit() {
        String val = getTagValueTrim("AUTO_DL_TIME");
        try {
        	// Same rules as the Wi-Fi-only limit, with 14400 as the fallback.
        	int limit = Integer.parseInt(val);
        	if (limit < 0){
        		return 14400;
        	}
        	return limit;
		} catch (NumberFormatException e) {
			LogMgr.warn("<AUTO_DL_TIME> is not number. [" + val + "]");
			return 14400;
		}
    }

    /**
     * Update Introduction information
     * @return Update Introduction information
     */
    public String getIntroductionInfo() {
        return getTagValueTrim("INTRO");
    }

    /**
     * Get Dialog Text
     * @return Dialog Text
     */
    public String getDialogText() {
        // The untrimmed lookup is used here, so a whitespace-only DIALOG tag is returned as-is
        // rather than falling back. The XML is parsed twice when the tag is present.
        if(getTagValue("DIALOG") == null){
            return getDefaultTagValue("DIALOG");
        }
        return getTagValue("DIALOG");
    }

    /**
     * Get mobile auto download setting.
     * @return trimmed value of the MOBILE_DL_TIME tag, or null
     */
    public String getMobileDownloadSetting() {
        return getTagValueTrim("MOBILE_DL_TIME");
    }

    /**
     * Get Image URL.
     * @return Update detail image url
     */
    public String getUpdateDetailImageUrl(){
        // Unlike the other getters, an empty tag returns "" here, while an absent tag or no
        // message returns null.
        return getTagValueAllowEmpty("INFO_IMAGE");
    }

    /**
     * Get tag value
     * 
     * @param tag Tag name
     * @return Tag value
     */
    private String getTagValue(String tag) {
        // Empty text becomes null, but surrounding whitespace is kept.
        if (osvMessage == null) {
            return null;
        }

        String parseString = parseXml(tag);
        LogMgr.debug("called.");
        LogMgr.debug("tag : " + tag);

        if (parseString != null && parseString.isEmpty()) {
            parseString = null;
        }

        LogMgr.debug("parseString : " + parseString);

        return parseString;
    }

    /**
     * Get tag value for trim
     * 
     * @param tag tagname
     * @return tag value
     */
    private String getTagValueTrim(String tag) {
        String parseString;
        LogMgr.debug("called.");
        LogMgr.debug("tag : " + tag);

        if (osvMessage == null) {
            return null;
        }

        // Trimming before the empty check makes a whitespace-only tag count as absent.
        parseString = trimText(parseXml(tag));

        if (parseString != null && parseString.isEmpty()) {
            parseString = null;
        }
        LogMgr.debug("parseString : " + parseString);
        return parseString;
    }

    /**
     * Get tag value
     * @param tag Tag name
     * @return Tag value
     */
    private String getDefaultTagValue(String tag) {
    	// Null for any tag without a loaded default, and for every tag before setup.
    	return defaultMessages.get(tag);
    }
    
    /**
     * Get tag value
     *
     * @param tag Tag name
     * @return Tag value
     */
    private String getTagValueAllowEmpty(String tag) {
        LogMgr.debug("called.");
        LogMgr.debug("tag : " + tag);

        if (osvMessage == null) {
            return null;
        }
        String parseString = parseXml(tag);
        LogMgr.debug("parseString : " + parseString);

        return parseString;
    }

    /**
     * XML parser
     * 
     * @param tag Tag name
     * @return Tag value
     */
    private String parseXml(String tag) {
        // Scans events in order and stops at the first closing tag whose name matches
        // case-insensitively, so "<fota>" matches "FOTA". Text from nested child elements is
        // gathered too: "<A>x<b>y</b>z</A>" gives "xyz". A second opening of the same tag before
        // its close resets the buffer.
        int eventType;
        String tagName;
        boolean trimStartFlag = false;
        boolean trimEndFlag = false;
        StringBuffer stringBuffer = null;
        XmlPullParser parser;

        LogMgr.enter("called.");
        LogMgr.debug("ParseTag : " + tag);

        parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(osvMessage));
            eventType = parser.getEventType();
            LogMgr.debug("parse start.");
            while (eventType != XmlPullParser.END_DOCUMENT) {
                LogMgr.debug("eventType : " + eventType);
                tagName = parser.getName();
                LogMgr.debug("tagName : " + tagName);

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tagName.equalsIgnoreCase(tag)) {
                        trimStartFlag = true;
                        // stringBuffer reset
                        stringBuffer = new StringBuffer();
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (trimStartFlag) {
                        stringBuffer.append(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (tagName.equalsIgnoreCase(tag)) {
                        trimEndFlag = true;
                    }
                    break;
                default:
                    break;
                }

                if (trimEndFlag) {
                    // break when parsetag end tag.
                    LogMgr.debug("parse end.");
                    break;
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            LogMgr.debug("XML EXception.");
            LogMgr.debug(e.getMessage());
        } catch (IOException ioe) {
            LogMgr.debug("XML EXception.");
            LogMgr.debug(ioe.getMessage());
        }

        // Null when the closing tag is never reached, including when a parse error stops the scan
        // part way.
        if (!trimEndFlag) {
            LogMgr.exit("trimEndFlag is false.");
            return null;
        }

        if (stringBuffer == null) {
            LogMgr.exit("Tag not found.");
            return null;
        }

        // "" for a tag present with no text, such as "<A></A>" or "<A/>", which the pull parser
        // reports as a start and an end.
        if (stringBuffer.length() == 0) {
            LogMgr.exit("value is empty.");
            return "";
        }

        String value = stringBuffer.toString();
        LogMgr.exit("value : " + value);
        return value;
    }

    /**
     * Trim text
     * 
     * @param text Trim target
     * @return Trimmed text
     */
    private String trimText(String text) {
        LogMgr.enter("called.");
        LogMgr.debug("text : " + text);

        if (text == null) {
            LogMgr.exit("text is Null");
            return null;
        }

        // String.trim strips only characters at or below U+0020.
        String trim = text.trim();
        LogMgr.exit("trimText : " + trim);
        return trim;
    }

    /**
     * XML formatting check
     * 
     * @return Result(true : OK, false : NG)
     */
    public boolean checkXmlFormat() {

        // Walks every event and returns true only when the parser reaches the end without an
        // exception. A message must be stored first, because osvMessage is read here without the
        // null check the tag getters use.
        LogMgr.enter("");

        int eventType;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new StringReader(osvMessage));
            eventType = parser.getEventType();

            LogMgr.debug("parse start.");

            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();
            }

        } catch (XmlPullParserException xppe) {
            LogMgr.debug("XML Exception.");
            LogMgr.debug(xppe.getMessage());
            LogMgr.exit("");
            return false;

        } catch (IOException ioe) {
            LogMgr.debug("XML Exception.");
            LogMgr.debug(ioe.getMessage());
            LogMgr.exit("");
            return false;
        }

        LogMgr.exit("");
        return true;
    }
}
