package com.ixvano.android.osv;

import com.ixvano.android.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/** A test that runs the app as the start does: on the stand-in device, with the DM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    protected Device device;

    @Before
    public void startDevice() throws Exception {
        device = new Device(new PrintStream(OutputStream.nullOutputStream()));
        device.settle();
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    /** The text of a view of the top activity, by its id name. */
    protected String text(String idName) {
        int id = device.app.getResources().getIdentifier(idName, "id", device.app.getPackageName());
        return ((android.widget.TextView) device.top().findViewById(id)).getText().toString();
    }
}
