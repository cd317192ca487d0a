package eldano.linkhome.pair.linkhomesdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.push.MqttPushManager;
import eldano.linkhome.pair.push.MqttPushManagerTest;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PairHelperTest {

    @Test
    public void sequenceRunsAgainstTheControllerAndLeavesItUsable() throws Exception {
        StubEnv.login();
        AppApplication app = AppApplication.Companion.getInstance();
        DeviceController before = DeviceController.getInstance(app);
        // A controller built in an earlier test keeps that test's application, whose preferences got the token;
        // the one built after release() reads this test's, which in one application are the same.
        NetConfigStore.setAccessToken(app, before.getToken());
        // Screens of earlier tests still listen to the push channel: on a connection change a MainActivity
        // among them would build the controller that release() drops anew, on its own test's application.
        ((java.util.List<?>) MqttPushManagerTest.field(MqttPushManager.getInstance(app), "connectionListeners")).clear();

        new PairHelper().initSdk(app);

        DeviceController after = DeviceController.getInstance(app);
        assertNotSame("release() drops the controller", before, after);
        assertTrue(after.getHouses().success);
        assertTrue("the last commands connect the push channel again", StubEnv.waitFor(after::isConnected));
    }
}
