/*
 * Tests RssParser.parse on XML strings turned into UTF-8 byte streams. Each item becomes one
 * ContentValues keyed by field name. Channel-level elements, including the image block, never leak
 * into items, and malformed XML yields null. One test also runs the main methods of RChApplication
 * and RssParser with System.out captured, and checks RssParser's built-in sample feed.
 */
package pl.belsanor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import pl.belsanor.radio.utils.RssParser;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    /**
     * UTF-8 bytes keep the Polish letters in titles and content intact through the parser.
     */
    private static List<ContentValues> parse(String xml) {
        return RssParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void developerChecksPrintSampleDateAndParseSampleFeed() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An autoflushing PrintStream makes sure everything both main methods print lands in the
        // buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            RChApplication.main(new String[0]);
            RssParser.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The trimmed combined output is only this date line, so RssParser.main prints nothing
        // beyond whitespace.
        assertEquals("Fri 06 Dec 2013 04:00", printed.toString().trim());

        // RssParser.test parses the parser's own sample feed, which yields 19 items.
        List<ContentValues> sample = RssParser.test();
        assertEquals(19, sample.size());
        assertEquals("Google Chrome dla Androida", sample.get(1).getAsString("title"));
        assertEquals("18.05.2012 08:29:00", sample.get(0).getAsString("pubDate"));
    }

    @Test
    public void unparsableFeedDateIsShownAsItWas() {
        // A date not in the feed's RFC 822 form is returned as it was, not dropped.
        assertEquals("18.05.2012 08:29:00", RChApplication.parseDateToddMMyyyy("18.05.2012 08:29:00"));
    }

    @Test
    public void itemFieldsEnclosureAndCategoryDomain() {
        // One item fills every field, including namespaced content:encoded and a category with a
        // domain attribute. The channel has its own category, and a second item carries only a
        // title.
        List<ContentValues> items = parse("<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>Kanał</title><category domain=\"http://k\">Kanałowa</category>"
                + "<item><title> Tytuł </title><link>http://a/1</link><description>Opis</description>"
                + "<content:encoded><![CDATA[<b>Treść</b>]]></content:encoded><author>Autor</author>"
                + "<category domain=\"http://kategorie\">Radio</category><guid>g1</guid>"
                + "<pubDate>Fri, 06 Dec 2013 04:00:15 +0000</pubDate>"
                + "<enclosure url=\"http://a/1.png\" type=\"image/png\"/></item>"
                + "<item><title>Drugi</title></item></channel></rss>");
        assertEquals(2, items.size());
        ContentValues item = items.get(0);
        // Spaces around the title text are trimmed.
        assertEquals("Tytuł", item.getAsString("title"));
        assertEquals("http://a/1", item.getAsString("link"));
        assertEquals("Opis", item.getAsString("description"));
        assertEquals("<b>Treść</b>", item.getAsString("content"));
        assertEquals("Autor", item.getAsString("author"));
        // Item category and domain come from the item, not from the channel's "Kanałowa".
        assertEquals("Radio", item.getAsString("category"));
        assertEquals("http://kategorie", item.getAsString("category_domain"));
        assertEquals("g1", item.getAsString("guid"));
        // pubDate is stored as the raw feed string; formatting happens elsewhere.
        assertEquals("Fri, 06 Dec 2013 04:00:15 +0000", item.getAsString("pubDate"));
        // The enclosure's url and type attributes map to enclosure_url and enclosure_mime_type.
        assertEquals("http://a/1.png", item.getAsString("enclosure_url"));
        assertEquals("image/png", item.getAsString("enclosure_mime_type"));
        // fields of one item never carry into the next
        assertNull(items.get(1).getAsString("link"));
    }

    @Test
    public void channelImageIsKeptOutOfItems() {
        // The image block's title and link must produce no item and must not fill the following
        // item's link.
        List<ContentValues> items = parse("<rss><channel><image><url>http://a/logo.png</url><title>Logo</title>"
                + "<link>http://a</link></image><item><title>Wiadomość</title></item></channel></rss>");
        assertEquals(1, items.size());
        assertEquals("Wiadomość", items.get(0).getAsString("title"));
        assertNull(items.get(0).getAsString("link"));
    }

    @Test
    public void brokenXmlGivesNull() {
        // An item left unclosed makes the whole parse return null rather than a partial list.
        assertNull(parse("<rss><channel><item><title>Urwane</title></channel>"));
    }
}
