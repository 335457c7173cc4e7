/*
 * Drives one DM session over a decrypted XML tree held as a path-to-value map. A caller loads the
 * tree with decrypt and createDmNode, may accept a push with parseServerNotification, then calls
 * startDmSession. After that it calls getSyncMlPkg with null for the first package and with each
 * server reply until the result is session end or an error, and finishes with stopDmSession.
 * runCommand answers the reply's commands from the tree or through the listener, message wraps
 * each body in a SyncHdr built from tree nodes, and msgId and cmdId carry over between the
 * packages of a session.
 */
package com.ixvano.android.libdmclientengine;

import android.content.Context;
import android.util.Base64;

import com.ixvano.android.common.util.DmcCryptor;
import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.LogMgr;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * OMA DM 1.2 client engine. It holds the DM tree, builds the client's SyncML packages as XML
 * text, parses the server's packages and hands Get, Replace, Exec and UI alerts to the
 * registered listener. One instance serves one DM session.
 * <p>
 * The tree is plain XML, one element a node, its path relative to the root:
 * <pre>
 * &lt;Tree&gt;
 *   &lt;Node path="DMAcc/DocomoUser/AppAddr/1/Addr"&gt;https://...&lt;/Node&gt;
 * &lt;/Tree&gt;
 * </pre>
 * and is shipped AES (ECB, PKCS#5) encrypted.
 */
public class DmclientApi {

	/** Result: a package to send is in sendPkgXml, to be posted to uri. */
	private static final int RESULT_PACKAGE = 0;
	/** Result: the server's message needs no answer, the session is over. */
	private static final int RESULT_SESSION_END = 1;
	/** Result: the message could not be used. */
	private static final int RESULT_ERROR = -1;
	/** Result: the server refused the client's credentials. */
	private static final int RESULT_CLIENT_AUTH_ERROR = -2;

	/**
	 * Passed with the chosen key to DmcCryptor in decrypt.
	 */
	private static final String CRYPT_ALGORITHM = "AES";
	/** Key of the tree bundled with the application. */
	private static final byte[] BUNDLED_TREE_KEY = {
		0x17, 0x0B, 0x36, 0x09, 0x5D, 0x3A, 0x78, 0x25, 0x6B, 0x60, 0x3d, 0x14, 0x62, 0x7a, 0x23, 0x09 };
	/** Key of the tree written for a pseudo (test) server. */
	private static final byte[] PSEUDO_TREE_KEY = {
		0x45, 0x18, 0x11, 0x4E, 0x66, 0x37, 0x0D, 0x4E, 0x5E, 0x25, 0x71, 0x76, 0x10, 0x65, 0x2F, 0x20 };

	/**
	 * Tree keys are stored without a leading ./, so these paths are looked up as written; Addr is
	 * the default post target and the Target of every SyncHdr.
	 */
	private static final String NODE_ADDR = "DMAcc/DocomoUser/AppAddr/1/Addr";
	/**
	 * parseServerNotification accepts a push only when its server id equals this node's value.
	 */
	private static final String NODE_SERVER_ID = "DMAcc/DocomoUser/ServerID";
	/**
	 * message adds credentials only when both this node and the secret node exist.
	 */
	private static final String NODE_AUTH_NAME = "DMAcc/DocomoUser/AppAuth/ClCred1/AAuthName";
	private static final String NODE_AUTH_SECRET = "DMAcc/DocomoUser/AppAuth/ClCred1/AAuthSecret";
	/**
	 * Sent as the Source LocURI of every SyncHdr.
	 */
	private static final String NODE_DEV_ID = "DevInfo/DevId";
	/**
	 * Every node whose path starts with this prefix goes into the first package's Replace.
	 */
	private static final String DEV_INFO = "DevInfo/";

	/**
	 * Used for the first Alert when a notification was accepted, and the client-initiated code
	 * otherwise.
	 */
	private static final String ALERT_SERVER_INITIATED = "1200";
	private static final String ALERT_CLIENT_INITIATED = "1201";
	/**
	 * Code of the optional generic alert that can be added to any package.
	 */
	private static final String ALERT_GENERIC = "1226";
	/**
	 * Put on Format, Type and Mark so these meta elements carry the metinf namespace.
	 */
	private static final String METINF = " xmlns=\"syncml:metinf\"";

	/** Length of the digest in front of a DM notification. */
	private static final int NOTIFICATION_DIGEST_LENGTH = 16;
	/** Length of version, ui-mode, initiator and future-use fields of a DM notification. */
	private static final int NOTIFICATION_FLAGS_LENGTH = 5;

	/** Node values by relative path. */
	private final Map<String, String> tree = new LinkedHashMap<String, String>();
	/**
	 * May stay null: UI alerts then answer 406 and Get, Replace and Exec answer 500, except a Get
	 * that the tree answers.
	 */
	private DmclientCallBackListener listener;
	private Context context;
	/**
	 * -1 means no notification was accepted; startDmSession(0) needs 0 or more, and the first
	 * package's Alert code depends on it.
	 */
	private int notifiedSessionId = -1;
	/**
	 * Uppercase hex; null outside a session, which makes getSyncMlPkg return RESULT_ERROR.
	 */
	private String sessionId;
	/**
	 * Incremented in message before use, so the first message of a session has MsgID 1.
	 */
	private int msgId;
	/**
	 * Shared by all packages of a session and reset only in startDmSession, so CmdIDs keep rising
	 * from message to message.
	 */
	private int cmdId;

	/** The package built by getSyncMlPkg. */
	public static class SyncMlPkgValue {
		/**
		 * Holds one of the RESULT_ constants; sendPkgXml and uri are set only for RESULT_PACKAGE.
		 */
		public int result;
		public byte[] sendPkgXml;
		public String uri;
	}

	/** The outcome of parseServerNotification. */
	public static class Pkg0ReturnValue {
		/**
		 * True only when the push was long enough and its server id matched the tree.
		 */
		public boolean result;
	}

	/**
	 * Receives the server's commands. Each method returns {status, format, type, data, ...}.
	 */
	public interface DmclientCallBackListener {
		/**
		 * rc[0] becomes the command's Status code; for Get, rc[1] to rc[3] also fill the Results
		 * item's format, type and data.
		 */
		String[] getCallBack(String uri, String data, String format, String type, String correlator);

		String[] replaceCallBack(String uri, String data, String format, String type, String correlator);

		String[] execCallBack(String uri, String data, String format, String type, String correlator);

		/**
		 * Only rc[0] is read; data is the first Item's Data of an Alert whose code starts with 11,
		 * and uri, format and type are always null.
		 */
		String[] uiAlertCallBack(String uri, String data, String format, String type, String correlator);
	}

	public DmclientApi() {
	}

	/**
	 * Returns false only for a null context; nothing else is checked.
	 */
	public boolean initDmEngine(Context context) {
		this.context = context;
		return context != null;
	}

	/**
	 * Decrypts a tree file.
	 * @param data encrypted tree
	 * @param bundled true for the tree bundled with the application, false for a pseudo server's
	 * @return the plain tree, or null when it cannot be decrypted
	 */
	public byte[] decrypt(byte[] data, boolean bundled) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			// bundled picks one of the two fixed keys; any DmcException is logged and turned into
			// null.
			return new DmcCryptor(bundled ? BUNDLED_TREE_KEY : PSEUDO_TREE_KEY, CRYPT_ALGORITHM).decrypt(data);
		} catch (DmcException e) {
			LogMgr.warn("tree decrypt failed.", e);
			return null;
		}
	}

	/**
	 * Loads the nodes of a plain tree. An unreadable tree leaves the tree empty.
	 */
	public void createDmNode(byte[] treeXml) {
		// Cleared first, so a tree that cannot be parsed leaves no nodes from an earlier load.
		tree.clear();
		Document doc = parse(treeXml);
		if (doc == null) {
			LogMgr.error("DM tree is not readable.");
			return;
		}
		NodeList nodes = doc.getElementsByTagName("Node");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			// Paths lose a leading ./ and values are trimmed; a repeated path keeps its first
			// place in the map but takes the later value.
			tree.put(relative(node.getAttribute("path")), node.getTextContent().trim());
		}
	}

	public String getDmNode(String path) {
		// ./DevInfo/DevId and DevInfo/DevId find the same node; a missing node gives null.
		return tree.get(relative(path));
	}

	public void setDmNode(String path, String value) {
		// A null value is stored as is and is later written as an empty element by escape.
		tree.put(relative(path), value);
	}

	public void registerCallBackListener(DmclientCallBackListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts a session.
	 * @param initiate 0: server-initiated (after parseServerNotification), 1: client-initiated
	 * @return false when the session cannot start
	 */
	public boolean startDmSession(int initiate) {
		int id;
		// A server-initiated start reuses the session id from the accepted notification.
		if (initiate == 0 && notifiedSessionId >= 0) {
			id = notifiedSessionId;
		} else if (initiate == 1) {
			// nextInt(0xFFFF) gives 0 to 65534, so the id runs from 1 to 65535; a draw of 25 gives
			// id 26, sent as 1A.
			id = 1 + new SecureRandom().nextInt(0xFFFF);
		} else {
			LogMgr.error("cannot start session. initiate=" + initiate);
			return false;
		}
		// Not zero-padded: a notified session 0x00FF becomes FF.
		sessionId = Integer.toHexString(id).toUpperCase();
		// Restarting the counters numbers the new session's first message and first command 1.
		msgId = 0;
		cmdId = 0;
		return true;
	}

	public void stopDmSession() {
		sessionId = null;
		// Clearing the notified id means a later session is client-initiated unless a new
		// notification is parsed.
		notifiedSessionId = -1;
	}

	/**
	 * Parses an OMA DM notification (package #0) that comes after a WSP push header
	 * (transaction id, PDU type, headers length, headers).
	 */
	public Pkg0ReturnValue parseServerNotification(byte[] pushData) {
		Pkg0ReturnValue value = new Pkg0ReturnValue();
		if (pushData == null || pushData.length < 3) {
			return value;
		}
		// Skips the three push-header bytes, the headers whose length is byte 2, the 16-byte
		// digest and the 5 flag bytes; a headers length of 10 puts the session id at offset 34.
		int pos = 3 + (pushData[2] & 0xFF) + NOTIFICATION_DIGEST_LENGTH + NOTIFICATION_FLAGS_LENGTH;
		// The two session id bytes and the server id length byte must be present.
		if (pushData.length < pos + 3) {
			LogMgr.error("notification is too short.");
			return value;
		}
		// Big-endian: bytes 0x12 0x34 give session 4660.
		int session = ((pushData[pos] & 0xFF) << 8) | (pushData[pos + 1] & 0xFF);
		int idLength = pushData[pos + 2] & 0xFF;
		if (pushData.length < pos + 3 + idLength) {
			LogMgr.error("notification server id is cut off.");
			return value;
		}
		String serverId = new String(pushData, pos + 3, idLength, StandardCharsets.UTF_8);
		// A tree without a ServerID node rejects every notification, so createDmNode must come
		// first.
		if (!serverId.equals(tree.get(NODE_SERVER_ID))) {
			LogMgr.warn("notification from another server. " + serverId);
			return value;
		}
		// Stored only on a match; the session itself starts later in startDmSession.
		notifiedSessionId = session;
		value.result = true;
		return value;
	}

	/** Builds the next package without a generic alert; see the full form. */
	public SyncMlPkgValue getSyncMlPkg(byte[] recvPkg, String correlator, String data, String format,
			String type) {
		return getSyncMlPkg(recvPkg, correlator, data, format, type, null, null, null);
	}

	/**
	 * Builds the client's next package.
	 * @param recvPkg the server's package, or null for the session's first package
	 * @param correlator correlator of the generic alert
	 * @param data data of the generic alert (no generic alert when it or type is null)
	 * @param format item meta format of the generic alert
	 * @param type item meta type of the generic alert
	 * @param mark item meta mark of the generic alert
	 * @param sourceLocUri item source of the generic alert
	 * @param targetLocUri item target of the generic alert
	 */
	public SyncMlPkgValue getSyncMlPkg(byte[] recvPkg, String correlator, String data, String format,
			String type, String mark, String sourceLocUri, String targetLocUri) {
		SyncMlPkgValue value = new SyncMlPkgValue();
		value.result = RESULT_ERROR;
		// startDmSession must come first; after stopDmSession this returns RESULT_ERROR.
		if (sessionId == null) {
			LogMgr.error("no DM session.");
			return value;
		}
		StringBuilder body = new StringBuilder();
		String respUri = null;
		if (recvPkg == null) {
			body.append("<Alert><CmdID>").append(++cmdId).append("</CmdID><Data>")
					.append(notifiedSessionId >= 0 ? ALERT_SERVER_INITIATED : ALERT_CLIENT_INITIATED)
					.append("</Data></Alert>");
			body.append("<Replace><CmdID>").append(++cmdId).append("</CmdID>");
			// Entries come in tree order, and each path gets ./ back in front.
			for (Map.Entry<String, String> node : tree.entrySet()) {
				if (node.getKey().startsWith(DEV_INFO)) {
					body.append(item("./" + node.getKey(), null, null, null, node.getValue()));
				}
			}
			body.append("</Replace>");
		} else {
			Document doc = parse(recvPkg);
			if (doc == null) {
				LogMgr.error("server package is not readable.");
				return value;
			}
			// Only direct children of the root element are searched.
			Element hdr = child(doc.getDocumentElement(), "SyncHdr");
			Element syncBody = child(doc.getDocumentElement(), "SyncBody");
			if (hdr == null || syncBody == null) {
				LogMgr.error("server package has no SyncHdr or SyncBody.");
				return value;
			}
			String serverMsgId = text(hdr, "MsgID");
			// The credential refusal is checked before any command runs, so no callback fires for
			// a refused package.
			for (Element status : children(syncBody, "Status")) {
				String code = text(status, "Data");
				// Only a Status on the SyncHdr with 401 or 407 counts; other refusal codes pass
				// through.
				if ("SyncHdr".equals(text(status, "Cmd")) && ("401".equals(code) || "407".equals(code))) {
					LogMgr.warn("server refused the client credentials. " + code);
					value.result = RESULT_CLIENT_AUTH_ERROR;
					return value;
				}
			}
			// Kept so that a non-empty RespURI overrides the post target.
			respUri = text(hdr, "RespURI");
			StringBuilder answers = new StringBuilder();
			boolean needsAnswer = false;
			for (Element cmd : children(syncBody, null)) {
				String name = cmd.getTagName();
				if ("Status".equals(name) || "Final".equals(name)) {
					continue;
				}
				// Any element other than Status or Final needs an answer, including unknown ones
				// that runCommand answers with 406.
				needsAnswer = true;
				runCommand(cmd, serverMsgId, answers);
			}
			// With nothing to answer no package is built, even when generic alert data was passed.
			if (!needsAnswer) {
				value.result = RESULT_SESSION_END;
				return value;
			}
			// Built after runCommand, so its CmdID is higher than the answers' although it comes
			// first: after a first package (CmdIDs 1 and 2) and one Get with Results, Results gets
			// 3, its Status 4 and this Status 5.
			body.append("<Status><CmdID>").append(++cmdId).append("</CmdID><MsgRef>").append(serverMsgId)
					.append("</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status>");
			body.append(answers);
		}
		// The generic alert needs both data and type; correlator, format, mark, source and target
		// are optional.
		if (data != null && type != null) {
			body.append("<Alert><CmdID>").append(++cmdId).append("</CmdID><Data>").append(ALERT_GENERIC)
					.append("</Data>");
			if (correlator != null) {
				body.append("<Correlator>").append(escape(correlator)).append("</Correlator>");
			}
			body.append("<Item>");
			if (sourceLocUri != null) {
				body.append("<Source><LocURI>").append(escape(sourceLocUri)).append("</LocURI></Source>");
			}
			if (targetLocUri != null) {
				body.append("<Target><LocURI>").append(escape(targetLocUri)).append("</LocURI></Target>");
			}
			body.append(meta(format, type, mark)).append("<Data>").append(escape(data)).append("</Data></Item></Alert>");
		}
		// An empty or missing RespURI falls back to the Addr node, which the first package always
		// uses.
		value.uri = respUri != null && !respUri.isEmpty() ? respUri : tree.get(NODE_ADDR);
		value.sendPkgXml = message(body).getBytes(StandardCharsets.UTF_8);
		value.result = RESULT_PACKAGE;
		return value;
	}

	/**
	 * Turns the data of the OSV Message node into the message XML.
	 * @param message node data
	 * @param format item meta format: b64 or chr
	 * @return the message XML, "" when it cannot be decoded
	 */
	public String decodeOsvMessage(byte[] message, String format) {
		if (message == null) {
			return "";
		}
		// The format is compared ignoring case.
		if ("b64".equalsIgnoreCase(format)) {
			try {
				// Base64.decode throws IllegalArgumentException on bad input, which becomes an
				// empty string like every other failure.
				return new String(Base64.decode(message, Base64.DEFAULT), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				LogMgr.warn("message is not Base64.", e);
				return "";
			}
		}
		if ("chr".equalsIgnoreCase(format)) {
			return new String(message, StandardCharsets.UTF_8);
		}
		LogMgr.warn("unknown message format. " + format);
		// A null or unknown format also gives an empty string.
		return "";
	}

	// ------------------------------------------------------------------------
	// private method
	// ------------------------------------------------------------------------

	/** Runs one server command and appends its Status (and Results). */
	private void runCommand(Element cmd, String serverMsgId, StringBuilder answers) {
		String name = cmd.getTagName();
		String correlator = text(cmd, "Correlator");
		// Stays 200 for a Get, Replace or Exec that has no Item.
		String status = "200";
		StringBuilder results = new StringBuilder();
		List<Element> items = children(cmd, "Item");
		String alertCode = text(cmd, "Data");
		// Alert codes beginning with 11 are UI alerts; any other Alert falls to the last branch
		// and gets 406.
		if ("Alert".equals(name) && alertCode != null && alertCode.startsWith("11")) {
			String[] rc = listener == null ? null : listener.uiAlertCallBack(null,
					items.isEmpty() ? null : text(items.get(0), "Data"), null, null, correlator);
			// A null listener or a null or empty reply gives 406.
			status = rc == null || rc.length == 0 ? "406" : rc[0];
		} else if ("Get".equals(name) || "Replace".equals(name) || "Exec".equals(name)) {
			for (Element item : items) {
				// A missing Target gives a null uri, because child and text return null for a null
				// parent.
				String uri = text(child(item, "Target"), "LocURI");
				Element meta = child(item, "Meta");
				String format = text(meta, "Format");
				String type = text(meta, "Type");
				String data = text(item, "Data");
				String[] rc;
				// A Get for a node the tree holds is answered here as plain text, without calling
				// the listener.
				if ("Get".equals(name) && tree.containsKey(relative(uri))) {
					rc = new String[] { "200", "chr", "text/plain", tree.get(relative(uri)) };
				} else if (listener == null) {
					rc = null;
				} else if ("Get".equals(name)) {
					rc = listener.getCallBack(uri, data, format, type, correlator);
				} else if ("Replace".equals(name)) {
					rc = listener.replaceCallBack(uri, data, format, type, correlator);
				} else {
					rc = listener.execCallBack(uri, data, format, type, correlator);
				}
				// Overwritten for each item, so the command's Status carries the last item's code;
				// a null or empty reply gives 500.
				status = rc == null || rc.length == 0 ? "500" : rc[0];
				// Results are built only for Get and only when rc also holds format, type and
				// data; their Source is the requested URI.
				if ("Get".equals(name) && rc != null && rc.length > 3) {
					results.append("<Results><CmdID>").append(++cmdId).append("</CmdID><MsgRef>")
							.append(serverMsgId).append("</MsgRef><CmdRef>").append(text(cmd, "CmdID"))
							.append("</CmdRef>").append(item(uri, rc[1], rc[2], null, rc[3])).append("</Results>");
				}
			}
		} else {
			status = "406";
		}
		// CmdRef points at the server command's CmdID, and any Results follow right after this
		// Status.
		answers.append("<Status><CmdID>").append(++cmdId).append("</CmdID><MsgRef>").append(serverMsgId)
				.append("</MsgRef><CmdRef>").append(text(cmd, "CmdID")).append("</CmdRef><Cmd>").append(name)
				.append("</Cmd><Data>").append(escape(status)).append("</Data></Status>").append(results);
	}

	/** Wraps a SyncBody's commands into a whole message. */
	private String message(CharSequence body) {
		// Credentials are read from the tree for each message, so a change made with setDmNode
		// shows in the next package.
		String name = tree.get(NODE_AUTH_NAME);
		String secret = tree.get(NODE_AUTH_SECRET);
		StringBuilder sb = new StringBuilder("<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD>")
				.append("<VerProto>DM/1.2</VerProto><SessionID>").append(sessionId).append("</SessionID><MsgID>")
				.append(++msgId).append("</MsgID><Target><LocURI>").append(escape(tree.get(NODE_ADDR)))
				.append("</LocURI></Target><Source><LocURI>").append(escape(tree.get(NODE_DEV_ID)))
				.append("</LocURI></Source>");
		if (name != null && secret != null) {
			// NO_WRAP keeps the Base64 on one line inside Data; name a and secret b encode the
			// text a:b.
			String cred = Base64.encodeToString((name + ":" + secret).getBytes(StandardCharsets.UTF_8),
					Base64.NO_WRAP);
			sb.append("<Cred><Meta><Format").append(METINF).append(">b64</Format><Type").append(METINF)
					.append(">syncml:auth-basic</Type></Meta><Data>").append(cred).append("</Data></Cred>");
		}
		return sb.append("</SyncHdr><SyncBody>").append(body).append("<Final/></SyncBody></SyncML>").toString();
	}

	private static String item(String source, String format, String type, String mark, String data) {
		// A null source or data is written as an empty element through escape.
		return "<Item><Source><LocURI>" + escape(source) + "</LocURI></Source>" + meta(format, type, mark)
				+ "<Data>" + escape(data) + "</Data></Item>";
	}

	private static String meta(String format, String type, String mark) {
		// Returns an empty string, so callers can append the result unconditionally.
		if (format == null && type == null && mark == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder("<Meta>");
		if (format != null) {
			sb.append("<Format").append(METINF).append(">").append(escape(format)).append("</Format>");
		}
		if (type != null) {
			sb.append("<Type").append(METINF).append(">").append(escape(type)).append("</Type>");
		}
		if (mark != null) {
			sb.append("<Mark").append(METINF).append(">").append(escape(mark)).append("</Mark>");
		}
		return sb.append("</Meta>").toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first, or the & of entities added by the later replacements would be
		// escaped again; a<b&c becomes a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String relative(String path) {
		if (path == null) {
			return "";
		}
		// Only one leading ./ is removed, and null maps to the empty key.
		return path.startsWith("./") ? path.substring(2) : path;
	}

	private static Document parse(byte[] xml) {
		if (xml == null || xml.length == 0) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay as nodes and are not expanded; the factory is not namespace
			// aware, so getTagName returns names as written, and the metinf default namespace does
			// not change them.
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			LogMgr.warn("XML parse error.", e);
			return null;
		}
	}

	/** Direct child elements, all of them when name is null. */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		// Only direct children are walked, so deeper elements with the same name are not returned.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Text of a direct child element, null when it is missing. */
	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		// getTextContent joins all descendant text before trimming.
		return e == null ? null : e.getTextContent().trim();
	}
}
