/*
 * Runs DeviceController against the StubEnv session under Robolectric. The first test walks the
 * data calls for houses, rooms, devices, device types, alarms, settings and the version check,
 * then registers a device and deletes it. The second test checks that a refused answer has success
 * false, the returned code and null data. Both tests call StubEnv.login first, and the second
 * calls it again in a finally block so its stale token does not stay set.
 */
package eldano.linkhome;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eldano.linkhome.api.ApiResult;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.DeviceType;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {

    /**
     * Both tests get the controller this same way, so a token change made in one test lasts until
     * StubEnv.login resets it.
     */
    private static DeviceController controller() {
        return DeviceController.getInstance(AppApplication.Companion.getInstance());
    }

    @Test
    public void dataCallsGoThroughThePlatform() throws Exception {
        StubEnv.login();
        DeviceController c = controller();
        List<House> houses = c.getHouses().data;
        assertEquals("h1", houses.get(0)._id);
        List<Room> rooms = c.getRooms("h1").data;
        assertEquals(2, rooms.size());
        assertEquals("Kitchen", rooms.get(1).title);

        // A null room id is expected to return all of the house's devices (three here), while room
        // r2 alone yields only d2.
        List<Device> devices = c.getDevices("h1", null).data;
        assertEquals(3, devices.size());
        assertEquals(4660, devices.get(0).shortNum);
        assertEquals("Fan", devices.get(0).children.get(1).title);
        List<Device> kitchen = c.getDevices("h1", "r2").data;
        assertEquals(1, kitchen.size());
        assertEquals("d2", kitchen.get(0)._id);
        Device grill = c.fetchDevice("d2").data;
        assertEquals(16, grill.type);
        // The multiProps entry for key 1 is expected to be a Map.
        assertTrue(grill.multiProps.get("1") instanceof java.util.Map);

        List<DeviceType> types = c.getDeviceTypes().data;
        assertEquals("m99", types.get(types.size() - 1)._id);
        assertEquals("Meat thermometer", c.getDeviceTypeByCode("m99").data.title);
        // Only a lower bound of seven entries is checked, not an exact count.
        assertTrue(new JSONArray(c.getTemperatureAlarms().data).length() >= 7);
        assertTrue(c.saveSettings("{\"shortNum\":4661,\"unit\":0}").success);
        assertTrue(new JSONObject(c.checkVersion("{\"ver\":\"0.9\"}").data).getBoolean("hasUpdate"));

        Device added = new Device();
        added.deviceId = "A0B1C2D3E4FF";
        added.modelId = "m1";
        added.title = "Plug";
        added.houseId = "h1";
        // Round trip: the id returned by registration is deleted, and fetching that id afterwards
        // must answer code 1010.
        String id = c.registerDevice(added).data._id;
        assertTrue(c.deleteDevice(id).success);
        assertEquals(1010, c.fetchDevice(id).code);
    }

    @Test
    public void answersWithoutSessionOrMatchCarryThePlatformCode() throws Exception {
        StubEnv.login();
        DeviceController c = controller();
        ApiResult<DeviceType> unknown = c.getDeviceTypeByCode("nothing");
        assertFalse(unknown.success);
        assertEquals(1009, unknown.code);
        assertNull(unknown.data);

        // With a token the session does not know, getHouses must fail with code 1100 and the
        // message not logged in.
        c.setToken("stale-token");
        try {
            ApiResult<List<House>> houses = c.getHouses();
            assertFalse(houses.success);
            assertEquals(1100, houses.code);
            assertEquals("not logged in", houses.message);
        } finally {
            // Runs even when an assertion fails, so later tests do not start with the stale token.
            StubEnv.login();
        }
    }
}
