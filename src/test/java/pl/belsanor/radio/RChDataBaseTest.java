/*
 * Checks how RChDataBase, on Robolectric's application context, combines a featured station list
 * with the user's own stations. Each test feeds featured stations through addChannels, built by
 * the stations helper as maps with "title" and "url" keys. It adds or removes own stations, then
 * compares the titles of the list that comes back.
 */
package pl.belsanor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.belsanor.radio.utils.RChDataBase;

@RunWith(RobolectricTestRunner.class)
public class RChDataBaseTest {

    private final RChDataBase dataBase = new RChDataBase(RuntimeEnvironment.getApplication());

    private static List<Map<String, String>> stations(String... titles) {
        List<Map<String, String>> stations = new ArrayList<>();
        for (String title : titles) {
            Map<String, String> station = new HashMap<>();
            station.put("title", title);
            station.put("url", "http://radio/" + title);
            stations.add(station);
        }
        return stations;
    }

    @Test
    public void newFeaturedListReplacesOldWhileOwnStationsStay() {
        dataBase.addChannels(stations("Stara"));
        dataBase.addCustomChannel("Moja", "http://radio/Moja");
        // The second addChannels returns the merged list: "Stara" is gone, the new featured "Nowa"
        // comes first, and the own "Moja" is kept after it.
        assertEquals(Arrays.asList("Nowa", "Moja"), RadioHost.titles(dataBase.addChannels(stations("Nowa"))));
    }

    @Test
    public void featuredComeBeforeOwnAndTitlesSortIgnoringCase() {
        dataBase.addCustomChannel("alfa", "http://radio/alfa");
        // The featured stations sort as b, G, Z, ignoring case. The own "alfa" still ends up last,
        // although it would sort first.
        assertEquals(Arrays.asList("beta", "Gamma", "Zeta", "alfa"), RadioHost.titles(dataBase.addChannels(stations("Zeta", "beta", "Gamma"))));
    }

    @Test
    public void onlyOwnStationsAreRemoved() {
        dataBase.addChannels(stations("Polecana"));
        dataBase.addCustomChannel("Moja", "http://radio/Moja");
        // A featured station's title and url pair is not removed, and the call reports false.
        assertFalse(dataBase.removeCustomChannel("Polecana", "http://radio/Polecana"));
        dataBase.removeCustomChannel("Moja", "http://radio/Moja");
        assertEquals(Arrays.asList("Polecana"), RadioHost.titles(dataBase.getChannels(null)));
    }
}
