/*
 * Drives the DM engine through whole sessions. Each test initialises it, loads a small XML
 * management tree and registers a listener that records Get, Replace and Exec calls. The tests
 * feed it hand-built server messages and check the client packages it returns and the order of the
 * listener calls. They also check the result codes for refused or unreadable replies, and
 * decryption with and without the matching key.
 */
package com.ixvano.android.libdmclientengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvano.android.common.util.DmcCryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 26: the DM engine's tree and packages. */
@RunWith(RobolectricTestRunner.class)
public class DmclientApiTest {
    /**
     * The tree gives the engine its server id, server address and credentials. The device id
     * starts empty and is filled in by the session test.
     */
    private static final String TREE = "<Tree>"
            + "<Node path=\"DMAcc/DocomoUser/ServerID\">dm-server</Node>"
            + "<Node path=\"DMAcc/DocomoUser/AppAddr/1/Addr\">http://127.0.0.1:1/dm</Node>"
            + "<Node path=\"DMAcc/DocomoUser/AppAuth/ClCred1/AAuthName\">user</Node>"
            + "<Node path=\"DMAcc/DocomoUser/AppAuth/ClCred1/AAuthSecret\">pass</Node>"
            + "<Node path=\"DevInfo/DevId\"></Node></Tree>";

    /**
     * Records the listener calls in the order the engine made them; the session test compares them
     * as one whole list.
     */
    private final List<String> calls = new ArrayList<>();
    private DmclientApi api;

    @Before
    public void setUp() {
        api = new DmclientApi();
        // The engine must be initialised before the tree is created and the listener registered.
        assertTrue(api.initDmEngine(RuntimeEnvironment.getApplication()));
        api.createDmNode(TREE.getBytes(StandardCharsets.UTF_8));
        api.registerCallBackListener(new DmclientApi.DmclientCallBackListener() {
            public String[] getCallBack(String uri, String data, String format, String type, String correlator) {
                calls.add("get " + uri);
                // The fourth value, V1, is the one expected back in the Results sent to the
                // server. The first value is the status reported for the Get.
                return new String[] {"200", "chr", "text/plain", "V1", ""};
            }

            public String[] replaceCallBack(String uri, String data, String format, String type, String correlator) {
                calls.add("replace " + uri + "=" + data + " " + format);
                return new String[] {"200", "", "", "", ""};
            }

            public String[] execCallBack(String uri, String data, String format, String type, String correlator) {
                calls.add("exec " + uri + " " + correlator);
                return new String[] {"200", "", "", "", ""};
            }

            public String[] uiAlertCallBack(String uri, String data, String format, String type, String correlator) {
                // Returns null because no server message in these tests asks for a UI alert.
                return null;
            }
        });
    }

    /**
     * Wraps the given commands in a server message. The message acknowledges the client's header
     * with status 212 and points the next request at a session-specific response URI.
     */
    private static String server(int msgId, String body) {
        return "<SyncML><SyncHdr><SessionID>1</SessionID><MsgID>" + msgId + "</MsgID>"
                + "<RespURI>http://127.0.0.1:1/dm?s=1</RespURI></SyncHdr><SyncBody>"
                + "<Status><CmdID>1</CmdID><MsgRef>1</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>212</Data></Status>"
                + body + "<Final/></SyncBody></SyncML>";
    }

    @Test
    public void sessionRunsTheServersCommandsThroughTheListener() {
        // Set before the session starts, so that the first package carries it as the source
        // LocURI.
        api.setDmNode("DevInfo/DevId", "IMEI:1");
        assertTrue(api.startDmSession(1));
        // With no server bytes, the call builds the client's first package. That package holds
        // alerts 1201 and 1226, and the 1226 alert carries the user-request alert type.
        DmclientApi.SyncMlPkgValue pkg1 = api.getSyncMlPkg(null, null, "0", "int",
                "org.openmobilealliance.dm.firmwareupdate.userrequest", "indeterminate", "./FwUpdate/FwPkg/DownloadAndUpdate", null);
        assertEquals(0, pkg1.result);
        // The first package goes to the address from the tree. After a reply, packages go to the
        // reply's RespURI instead, as checked below.
        assertEquals("http://127.0.0.1:1/dm", pkg1.uri);
        String xml1 = new String(pkg1.sendPkgXml, StandardCharsets.UTF_8);
        assertTrue(xml1, xml1.contains("<Data>1201</Data>") && xml1.contains("<LocURI>IMEI:1</LocURI>")
                && xml1.contains("<Data>1226</Data>") && xml1.contains("org.openmobilealliance.dm.firmwareupdate.userrequest"));

        String reply = server(1, "<Get><CmdID>2</CmdID><Item><Target><LocURI>./FwUpdate/FwPkg/PkgVersion</LocURI></Target></Item></Get>"
                + "<Replace><CmdID>3</CmdID><Item><Target><LocURI>./DevDetail/Ext/DCM_OSV/Bearer</LocURI></Target>"
                + "<Meta><Format xmlns=\"syncml:metinf\">chr</Format></Meta><Data>1111</Data></Item></Replace>"
                + "<Exec><CmdID>4</CmdID><Correlator>c-9</Correlator><Item><Target><LocURI>./FwUpdate/FwPkg/DownloadAndUpdate</LocURI></Target></Item></Exec>");
        DmclientApi.SyncMlPkgValue pkg3 = api.getSyncMlPkg(reply.getBytes(StandardCharsets.UTF_8), null, null, null, null);
        assertEquals(0, pkg3.result);
        assertEquals("http://127.0.0.1:1/dm?s=1", pkg3.uri);
        // The listener runs once per command, in command order, and the Exec receives its
        // correlator c-9.
        assertEquals(List.of("get ./FwUpdate/FwPkg/PkgVersion", "replace ./DevDetail/Ext/DCM_OSV/Bearer=1111 chr",
                "exec ./FwUpdate/FwPkg/DownloadAndUpdate c-9"), calls);
        String xml3 = new String(pkg3.sendPkgXml, StandardCharsets.UTF_8);
        // The answer's MsgID steps from 1 to 2. The header and each server command get a 200
        // status that refers to their CmdID, and the Get value is returned in Results.
        assertTrue(xml3, xml3.contains("<MsgID>2</MsgID>")
                && xml3.contains("<CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data>")
                && xml3.contains("<CmdRef>2</CmdRef><Cmd>Get</Cmd><Data>200</Data>")
                && xml3.contains("<CmdRef>3</CmdRef><Cmd>Replace</Cmd><Data>200</Data>")
                && xml3.contains("<CmdRef>4</CmdRef><Cmd>Exec</Cmd><Data>200</Data>")
                && xml3.contains("<Results>") && xml3.contains("<Data>V1</Data>"));

        // A server message with no commands yields result 1, not the 0 that comes with a package
        // to send.
        assertEquals(1, api.getSyncMlPkg(server(2, "").getBytes(StandardCharsets.UTF_8), null, null, null, null).result);
        api.stopDmSession();
    }

    @Test
    public void refusedCredentialsAndUnusableReplies() {
        assertTrue(api.startDmSession(1));
        String refused = "<SyncML><SyncHdr><MsgID>1</MsgID></SyncHdr><SyncBody><Status><CmdID>1</CmdID><MsgRef>1</MsgRef>"
                + "<CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>401</Data></Status><Final/></SyncBody></SyncML>";
        // A 401 on the header gives -2. An empty or non-XML reply gives some other negative code.
        assertEquals(-2, api.getSyncMlPkg(refused.getBytes(StandardCharsets.UTF_8), null, null, null, null).result);
        assertTrue(api.getSyncMlPkg(new byte[0], null, null, null, null).result < 0);
        assertTrue(api.getSyncMlPkg("not xml".getBytes(StandardCharsets.UTF_8), null, null, null, null).result < 0);
    }

    @Test
    public void decryptNeedsTheMatchingKey() {
        // The tree is encrypted here under this key. decrypt with true must return the exact
        // original bytes, and decrypt with false must return null. Three bytes that are no
        // ciphertext must also return null.
        byte[] bundledKey = {0x17, 0x0B, 0x36, 0x09, 0x5D, 0x3A, 0x78, 0x25, 0x6B, 0x60, 0x3d, 0x14, 0x62, 0x7a, 0x23, 0x09};
        byte[] encrypted = new DmcCryptor(bundledKey, "AES").encrypt(TREE.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(TREE.getBytes(StandardCharsets.UTF_8), api.decrypt(encrypted, true));
        assertNull(api.decrypt(encrypted, false));
        assertNull(api.decrypt(new byte[] {1, 2, 3}, true));
    }
}
