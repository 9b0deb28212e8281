/*
 * Calls CameraHttpRepository against the local test site, which Site.start brings up once for the
 * class. Each call is checked against the site's data: the token, paged device lists, live
 * sources, and camera moves.
 */
package welnetra.demo.share.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import welnetra.demo.share.Site;

@RunWith(RobolectricTestRunner.class)
public class CameraHttpRepositoryTest {
    @BeforeClass
    public static void startSite() throws Exception {
        Site.start();
    }

    @Test
    public void cloudCameraCalls() {
        CameraHttpRepository repository = new CameraHttpRepository();
        String token = repository.getToken();
        List<CameraLeC> cameras = repository.getDeviceList(token, 1, 10);
        // Two cameras come back for page 1 of size 10 and one for page 2. The counts are the
        // site's answers for these arguments.
        assertEquals(2, cameras.size());
        assertEquals("LC-CAM-0001", cameras.get(0).getDeviceId());
        assertEquals("door", cameras.get(0).getName());
        assertEquals(1, cameras.get(0).getChannels().size());
        assertEquals(1, repository.getDeviceList(token, 2, 10).size());
        // A known camera gets a URL ending in its m3u8 path. Both an unknown camera and a token
        // the site never issued yield null.
        assertTrue(repository.getLiveSource(token, "LC-CAM-0002").endsWith("/live/LC-CAM-0002.m3u8"));
        assertNull(repository.getLiveSource(token, "NO-SUCH-CAMERA"));
        // a wrong token is refused
        assertNull(repository.getLiveSource("At_forged", "LC-CAM-0002"));

        HashMap<String, Object> move = new HashMap<>();
        move.put("token", token);
        move.put("deviceId", "LC-CAM-0001");
        move.put("operation", "move");
        move.put("h", 2.0);
        // cameraMove is static and reads token, deviceId, operation and h from the map. The same
        // map is reused with only deviceId changed, so the false result comes from the unknown
        // device alone.
        assertTrue(CameraHttpRepository.cameraMove(move));
        move.put("deviceId", "NO-SUCH-CAMERA");
        assertFalse(CameraHttpRepository.cameraMove(move));
    }
}
