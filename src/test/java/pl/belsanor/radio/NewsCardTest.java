/*
 * Tests the news cards and RChApplication's news store against StationServer's feeds. Covered are
 * the list rows, the detail view behind the ViewFlipper, the back key and back button, image
 * decoding, and which rows updateNews keeps when it succeeds or fails. updateNews returns null on
 * success and an error message otherwise. The server is started before each test and stopped after
 * it. RadioHost.card(1) is the first news card, because page 0 is the radio card.
 */
package pl.belsanor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class NewsCardTest {

    /**
     * A feed with three items, the count that newsList waits for.
     */
    private static final String FEED = "http://127.0.0.1:18090/news/wiadomosci.xml";

    @Before
    public void startStationServer() throws Exception {
        StationServer.start();
    }

    /**
     * The native-graphics test runs in a sandbox of its own, whose stand-in would keep the port.
     */
    @After
    public void stopStationServer() throws Exception {
        StationServer.stop();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The first news card's list, once it shows the feed's three items.
     */
    private static ListView newsList(View card) {
        ListView list = card.findViewById(R.id.news_list);
        // Fails the test if the list never reaches three rows. isShown keeps rows from being
        // counted while the list is still hidden.
        assertTrue(RadioHost.idleUntil(() -> list.getCount() == 3 && list.isShown()));
        return list;
    }

    /**
     * Returns the id of the flipper's visible child: R.id.news_list for the list,
     * R.id.flipper_empty for the detail view.
     */
    private static int shownChild(View card) {
        ViewFlipper flipper = card.findViewById(R.id.flipper);
        return flipper.getCurrentView().getId();
    }

    private static int rows(String feed) {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor news = RChApplication.getInstance().getNews(feed)) {
            return news.getCount();
        }
    }

    @Test
    public void newsListShowsFeedItems() {
        View card = new RadioHost().card(1);
        ListView list = newsList(card);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Nowa ramówka od poniedziałku", text(first, R.id.menu_news_item_0));
        assertEquals("Fri 06 Dec 2013 04:00", text(first, R.id.menu_news_item_1));
        assertEquals("Od poniedziałku poranne pasmo zaczyna się godzinę wcześniej.", text(first, R.id.menu_news_item_2));
        // Item 0 has a picture, so its row image is shown.
        assertEquals(View.VISIBLE, first.findViewById(R.id.menu_news_item_image).getVisibility());
        // an audio enclosure is no picture
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.menu_news_item_image).getVisibility());
    }

    @Test
    public void newsDetailShowsContentAndBackKeyReturnsToList() {
        RadioHost host = new RadioHost();
        View card = host.card(1);
        ListView list = newsList(card);
        // The detail view appears as soon as the item is clicked. The title is checked at once,
        // but the message arrives later and is awaited.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        assertEquals(R.id.flipper_empty, shownChild(card));
        assertEquals("Nowa ramówka od poniedziałku", text(card, R.id.content_title));
        assertTrue(RadioHost.idleUntil(() -> "Od poniedziałku poranne pasmo zaczyna się o 5:00. Do programu wracają też nocne audycje.".equals(text(card, R.id.content_message))));
        assertEquals("Fri 06 Dec 2013 04:00", text(card, R.id.news_pub_date));
        assertEquals("Więcej", text(card, R.id.news_footer));
        // This item shows the logo, whereas item 2 hides it.
        assertEquals(View.VISIBLE, card.findViewById(R.id.logo_resizable).getVisibility());

        // Goes through MainActivity's back handling, which asks the visible news card first.
        host.activity.onBackPressed();
        assertEquals(R.id.news_list, shownChild(card));
        // On the list, the back button stays hidden but keeps its space.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.news_list_back).getVisibility());
    }

    @Test
    public void newsWithoutContentShowsDescriptionAndBackButtonReturns() {
        View card = new RadioHost().card(1);
        ListView list = newsList(card);
        // Item 2 has no content, so its description is expected as the message.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        assertTrue(RadioHost.idleUntil(() -> "Słonecznie, ale mroźnie; w nocy do minus dziesięciu stopni.".equals(text(card, R.id.content_message))));
        assertEquals(View.GONE, card.findViewById(R.id.logo_resizable).getVisibility());

        // The on-screen back button returns to the list just as the back key does.
        card.findViewById(R.id.news_list_back).performClick();
        assertEquals(R.id.news_list, shownChild(card));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a device does
    public void inlineImageThatIsNoPictureLeavesTheText() {
        // The second news card, whose feed has two items.
        View card = new RadioHost().card(2);
        ListView list = card.findViewById(R.id.news_list);
        assertTrue(RadioHost.idleUntil(() -> list.getCount() == 2 && list.isShown()));
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // An inline image that cannot be decoded must not stop the text from being shown.
        assertTrue(RadioHost.idleUntil(() -> text(card, R.id.content_message).startsWith("W sobotę wieczorem utwory Chopina")));
    }

    @Test
    public void unreachableFeedShowsMessageAndStoredNews() throws Exception {
        RChApplication core = RChApplication.getInstance();
        // Stores the feed's rows while the server is up. Stopping the server then makes the card's
        // own update fail.
        assertNull(core.updateNews(FEED));
        StationServer.stop();

        View card = new RadioHost().card(1);
        // The failure is reported in a toast, yet the stored rows still fill the list.
        assertTrue(RadioHost.idleUntil(() -> core.getString(R.string.error_io_exception).equals(ShadowToast.getTextOfLatestToast())));
        newsList(card);
    }

    @Test
    public void updateReplacesFeedRowsAndErrorsKeepThem() throws Exception {
        RChApplication core = RChApplication.getInstance();
        assertNull(core.updateNews(FEED));
        // Two successful updates leave three rows, not six, so an update replaces a feed's rows
        // instead of adding to them.
        assertNull(core.updateNews(FEED));
        assertEquals(3, rows(FEED));

        String missing = "http://127.0.0.1:18090/news/brak.xml";
        // A path the server does not serve gives the wrong-response message and stores nothing for
        // that URL.
        assertEquals(core.getString(R.string.error_wrong_serwer_response), core.updateNews(missing));
        assertEquals(0, rows(missing));

        StationServer.stop();
        // A failed connection keeps the rows stored earlier.
        assertEquals(core.getString(R.string.error_io_exception), core.updateNews(FEED));
        assertEquals(3, rows(FEED));
    }
}
