/*
 * Parses an RSS feed from a stream with SAX and returns one ContentValues per item, or null if
 * parsing fails. The static parse method creates a private handler instance, runs the SAX parser
 * over the stream, and then reads the list that the callbacks filled. Between callbacks the
 * handler keeps three pieces of state: the builder holds element text, the cv map holds the open
 * item, and the image flag marks a channel image block. Item fields are stored under fixed keys.
 * Channel-level fields and the channel image block are only logged.
 */
package pl.belsanor.radio.utils;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParser extends DefaultHandler {
	
	private static final String LOG_TAG = "RssParser";
	/**
	 * Values of the item being read. It is null outside items, replaced at each item start tag and
	 * set back to null at the item's end tag, so its nullness also tells channel level from item
	 * level.
	 */
	ContentValues cv;
	/**
	 * Receives one map per closed item, in document order; parse hands this same list to its
	 * caller.
	 */
	List<ContentValues> processedData = new ArrayList<ContentValues>();
	/**
	 * Text gathered since the most recent start tag. It is replaced at every start tag and never
	 * cleared at end tags, so for a leaf element such as title it holds exactly that element's
	 * text.
	 */
	private StringBuilder builder;
	/**
	 * True from the start of a channel-level image element to its end tag, so that endElement logs
	 * the url, title and link inside it instead of treating them as channel fields.
	 */
	private boolean image;
	
	/**
	 * Instances are created only by parse, so each parse works with a fresh list and fresh state.
	 */
	private RssParser() {
	}
	
	/**
	 * Returns null when the parser cannot be created or the document fails to parse. Otherwise it
	 * returns every completed item, which may be an empty list if the feed has no item elements.
	 */
	public static List<ContentValues> parse(InputStream is) {

		Log.w(LOG_TAG, "start parse rss");
		// This local hides the field of the same name and stays null unless sp.parse returns
		// normally.
		List<ContentValues> processedData = null;
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handler matches on localName, which SAX fills in only for a namespace-aware parser.
		spf.setNamespaceAware(true);
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			// A new handler for each call keeps items from one stream out of the result for
			// another.
			final RssParser rs = new RssParser();
			sp.parse(is, rs);
			// This is read only after parse returns, so every item end tag has already been
			// handled.
			processedData = rs.processedData;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The size is logged, or "null" when parsing failed.
		Log.d(LOG_TAG, "stop rss parser "+(processedData!=null?processedData.size():null));

		return processedData;
	}

	public static void main(String [] args) {
		// Runs the inline sample through the parser and logs the resulting list.
		Log.d(LOG_TAG, "test "+test());
	}

	public static List<ContentValues> test(){
		// Inline RSS 2.0 sample whose items each carry title, link, description, pubDate and an
		// empty guid. Traced through endElement, each item yields a map with those five keys, and
		// guid holds an empty string. The channel's empty category logs a null domain and an empty
		// text.
		final String dummy = "<?xml version=\"1.0\" encoding=\"Windows-1250\"?>\n" +
				"<rss version=\"2.0\"><channel><title>T-Mobile Trendy - artyku\ufffdy</title>" +
				"<link>http://www.t-mobile-trendy.pl/</link><description>Artyku\ufffdy</description>" +
				"<category/><pubDate>17.05.2012 15:17:37</pubDate><lastBuildDate>17.05.2012 15:17:37" +
				"</lastBuildDate><language>pl</language><item><title>Heyah na Kortowiadzie 2012!" +
				"</title><link>http://www.t-mobile-trendy.pl/artykul,3310,heyah_na_kortowiadzie_2012,wydarzenia,4.html" +
				"</link><description>W najbli\ufffdszy weekend olszty\ufffdscy studenci bawi\ufffd si\ufffd b\ufffdd\ufffd na Kortowiadzie. " +
				"B\ufffddzie tam te\ufffd heyah ze swoj\ufffd stref\ufffd \"Chill Out\"!</description><pubDate>18.05.2012 08:29:00" +
				"</pubDate><guid/></item><item><title>Google Chrome dla Androida</title><link>http://www.t-mobile-trendy.pl/" +
				"artykul,3303,google_chrome_dla_androida,porady,2.html</link><description>Sta\ufffdy dost\ufffdp do Sieci jest jedn\ufffd " +
				"z najwa\ufffdniejszych - je\ufffdli nie najwa\ufffdniejsz\ufffd - cech\ufffd nowowczesnych smartfon\ufffdw. Lubimy korzysta\ufffd z" +
				" portali spo\ufffdeczno\ufffdciowych i r\ufffdnych us\ufffdug sieciowych, jednak to przegl\ufffddanie stron stanowi najwa\ufffdniejszy aspekt " +
				"dost\ufffdpu do Internetu. Google d\ufffdugo go zaniedbywa\ufffd, nie aktualizuj\ufffdc tego kluczowego programu, ale teraz nadrabia " +
				"zaleg\ufffdo\ufffdci ze swoj\ufffd przegl\ufffddark\ufffd sygnowan\ufffd znan\ufffd mark\ufffd - Chrome dost\ufffdpny jest teraz dla smartfon\ufffdw z " +
				"Androidem 4.0.</description><pubDate>17.05.2012 15:22:00</pubDate><guid/></item><item>" +
				"<title>Sony Xperia Lotus \ufffd co\ufffd dla minimalist\ufffdw</title><link>http://www.t-mobile-trendy.pl/" +
				"artykul,3306,sony_xperia_lotus_cos_dla_minimalistow,technewsy,20.html</link>" +
				"<description>Widzieli\ufffdmy ju\ufffd Sony Xperia S i Sony Xperia P. Teraz czas na co\ufffd l\ufffdejszego.</description>" +
				"<pubDate>17.05.2012 12:45:00</pubDate><guid/></item><item><title>Telekonfernecje na Google Play!</title>" +
				"<link>http://www.t-mobile-trendy.pl/artykul,3313,telekonfernecje_na_google_play,technewsy,20.html</link>" +
				"<description>Aplikacja Telekonferencje jest ju\ufffd do pobrania na Google Play. Dzi\ufffdki niej b\ufffddziecie mogli w wirtualnym pokoju konferencyjnym " +
				"porozmawia\ufffd z ze znajomymi.</description><pubDate>17.05.2012 10:36:00</pubDate>" +
				"<guid/></item><item><title>Reklama Samsunga Galaxy S III (wideo)</title><link>http://www.t-mobile-trendy.pl/" +
				"artykul,3305,reklama_samsunga_galaxy_s_iii_wideo,technewsy,20.html</link><description>Nowy flagowy smartfon Samsunga pono\ufffd jest inspirowany " +
				"natur\ufffd, jednak zaprojektowany dla ludzi. Koncern pr\ufffdbuje pokaza\ufffd t\ufffd ide\ufffd w reklamie.</description>" +
				"<pubDate>17.05.2012 10:06:00</pubDate><guid/></item><item><title>Nokia BH-112 - stylowa s\ufffduchawka " +
				"bezprzewodowa</title><link>http://www.t-mobile-trendy.pl/artykul,3308,nokia_bh-112_-_stylowa_sluchawka_" +
				"bezprzewodowa,testy,1.html</link><description>Oryginalny design i kolorystyka uzupe\ufffdnione o sprawdzone " +
				"technologie - oferuje nowy zestaw bezprzewodowy Nokii.</description><pubDate>16.05.2012 16:40:00" +
				"</pubDate><guid/></item><item><title>Polskie radio internetowe dla Androida cz. 1</title><link>http://www.t-mobile-" +
				"trendy.pl/artykul,3304,polskie_radio_internetowe_dla_androida_cz_1,porady,2.html</link><description>Mobilne radio internetowe " +
				"ma wiele zalet. Aplikacje do jego obs\ufffdugi u\ufffdatwiaj\ufffd bowiem dost\ufffdp do setek, a nawet tysi\ufffdcy stacji, " +
				"oferuj\ufffd bardzo wysok\ufffd jako\ufffd\ufffd d\ufffdwi\ufffdku i nie s\ufffd ograniczone terytorialnie. B\ufffdd\ufffdc poza granicami kraju" +
				" mo\ufffdna wi\ufffdc \ufffdmia\ufffdo nastawi\ufffd uszy na polskie rozg\ufffdo\ufffdnie radiowe, ale trzeba liczy\ufffd si\ufffd z k" +
				"osztami transmisji danych. Jednak w dobie powszechnego dost\ufffdpu do bezprzewodowego Internetu nie stanowi to ju\ufffd tak powa\ufffdnego problemu.</description>" +
				"<pubDate>16.05.2012 11:42:00</pubDate><guid/></item><item><title>Jabra Easy GO - s\ufffduchawka na ucho i w drog\ufffd</title>" +
				"<link>http://www.t-mobile-trendy.pl/artykul,3300,jabra_easy_go_-_sluchawka_na_ucho_i_w_droge,testy,1.html</link>" +
				"<description>Niekt\ufffdrzy nie maj\ufffd czasu ani ch\ufffdci zag\ufffd\ufffdbia\ufffd si\ufffd w skomplikowane funkcje. Potrzebuj\ufffd prostych " +
				"gad\ufffdet\ufffdw, kt\ufffdre mo\ufffdna szybko i \ufffdatwo obs\ufffdugiwa\ufffd. Jabra Easy GO aspiruje do miana tego typu bezprzewodowych zestaw\ufffdw s\ufffduchawkowych. " +
				"Zobaczmy, co oferuje i jak si\ufffd sprawdza w swojej roli.</description><pubDate>16.05.2012 11:25:00" +
				"</pubDate><guid/></item><item><title>Z\ufffdap markowe " +
				"akcesoria w supercenach!</title><link>http://www.t-mobile-trendy.pl/artykul,2173,zlap_markowe_akcesoria_w_supercenach,okazje," +
				"110.html</link><description>W naszej sieci akcesoria id\ufffd w parze z supercenami! Czekaj\ufffd na Was zestawy s\ufffduchawkowe, " +
				"zestawy g\ufffdo\ufffdnom\ufffdwi\ufffdce, futera\ufffdy i etui na Wasze smartfony, a tak\ufffde karty pami\ufffdci i rewelacyjne pendrive'y z Angry " +
				"Birds! A wszystko to w wyj\ufffdtkowych cenach! Sprawd\ufffdcie je!</description><pubDate>16.05.2012 10:56:00" +
				"</pubDate><guid/></item><item><title>LG Optimus 4X HD. Polska premiera ju\ufffd w czerwcu!</title><link>http://www.t-mobile-" +
				"trendy.pl/artykul,3296,lg_optimus_4x_hd_polska_premiera_juz_w_czerwcu,technewsy,20.html</link><description>Pierwszy czterordzeniowy smartfon " +
				"LG pojawi si\ufffd ju\ufffd wkr\ufffdtce w Europie. Akurat na czas, aby powalczy\ufffd z Galaxy S III o kieszenie fan\ufffdw Androida.</description>" +
				"<pubDate>16.05.2012 09:41:00</pubDate><guid/></item><item><title>Tablety z Windows 8 jesieni\ufffd</title><link>http://www.t-mobile-" +
				"trendy.pl/artykul,3295,tablety_z_windows_8_jesienia,technewsy,20.html</link><description>Wprawdzie nie od Nokii, ale za to z " +
				"procesorami Intela na pok\ufffdadzie. Czy b\ufffdd\ufffd konkurencj\ufffd dla iPada i tablet\ufffdw z Androidem?</description><pubDate>16.05." +
				"2012 09:29:00</pubDate><guid/></item><item><title>Ranking aktualizacji Androida. Kto wypada najlepiej?</title>" +
				"<link>http://www.t-mobile-trendy.pl/artykul,1831,ranking_aktualizacji_androida_kto_wypada_" +
				"najlepiej,technewsy,20.html</link><description>Ostatnio Google radzi sobie coraz lepiej z zach\ufffdcaniem producent\ufffdw urz\ufffddze\ufffd, " +
				"aby szybko aktualizowali oprogramowanie. Co ciekawe, s\ufffd tak\ufffde tacy producenci, kt\ufffdrzy nie wymagaj\ufffd kuksa\ufffdc\ufffdw " +
				"ze strony Google.</description><pubDate>07.09.2011 12:31:00</pubDate><guid/></item><item>" +
				"<title>Przerwa na reklam\ufffd</title><link>http://www.t-mobile-trendy.pl/artykul,1833,przerwa_na_reklame,wydarzenia,4.html</link>" +
				"<description>W \ufffdwiecie reklam r\ufffdwnie\ufffd s\ufffd pere\ufffdki, kt\ufffdre bawi\ufffd, \ufffdmiesz\ufffd i wzruszaj\ufffd. " +
				"Tak jak reklamy T-Mobile z ca\ufffdego \ufffdwiata. Zobaczcie je u nas.</description><pubDate>07.09.2011 09:20:00" +
				"</pubDate><guid/></item><item><title>Acer liquidmini Ferrari Edition - por\ufffdczne Ferrari</title><link>http://www.t-mobile" +
				"-trendy.pl/artykul,1827,acer_liquidmini_ferrari_edition_-_poreczne_ferrari,technewsy,20.html</link>" +
				"<description>Co\ufffd dla mi\ufffdo\ufffdnik\ufffdw sportowej marki Ferrari. Po serii laptop\ufffdw Ferrari Acer postanowi\ufffd wyprodukowa\ufffd smartfona, kt\ufffdry b\ufffddzie doskona\ufffdym uzupe\ufffdnieniem laptopa" +
				" \ufffd Acer liquidmini Ferrari Edition. To idealny telefon dla lubi\ufffdcych przykuwa\ufffd uwag\ufffd i wyr\ufffdnia\ufffd si\ufffd z t\ufffdumu.</description>" +
				"<pubDate>07.09.2011 08:15:00</pubDate><guid/></item><item><title>Tablet Lenovo za 200 dolar\ufffdw</title><link>http://www.t-mobile-trendy.pl/" +
				"artykul,1826,tablet_lenovo_za_200_dolarow,technewsy,20.html</link><description>Na dobiegaj\ufffdcych ko\ufffdca berli\ufffdskich " +
				"targach IFA Lenovo zaprezentowa\ufffdo sw\ufffdj najnowszy tablet.</description><pubDate>06.09.2011 18:37:00</pubDate><guid/>" +
				"</item><item><title>Wraca T-Mobile Ekstraklasa</title><link>http://www.t-mobile-trendy.pl/artykul,1820,wraca_t-mobile_ekstraklasa," +
				"wydarzenia,4.html</link><description>Po ponad dwutygodniowej przerwie spowodowanej meczami reprezentacyjnymi, kibic\ufffdw " +
				"polskiej ligi znowu czeka emocjonuj\ufffdcy weekend.</description><pubDate>06.09.2011 17:41:00" +
				"</pubDate><guid/></item><item><title>Dlaczego Era a nie T-Mobile? Logo na wy\ufffdwietlaczu telefonu</title>" +
				"<link>http://www.t-mobile-trendy.pl/artykul,1828,dlaczego_era_a_nie_t-mobile_logo_na_wyswietlaczu_telefonu," +
				"porady,2.html</link><description>W zwi\ufffdzku z tocz\ufffdc\ufffd si\ufffd dyskusj\ufffd dotycz\ufffdc\ufffd zmiany na wy\ufffdwietlaczach z logo Ery na T-Mobile" +
				" informujemy, \ufffde proces aktualizacji w podanym pierwotnie terminie zako\ufffdczy\ufffd si\ufffd po\ufffdowicznym sukcesem.</description>" +
				"<pubDate>06.09.2011 13:51:00</pubDate><guid/></item><item><title>Sprawd\ufffd promile - mobilne alkomaty</title><link>http://www.t-mobile-" +
				"trendy.pl/artykul,1823,sprawdz_promile_-_mobilne_alkomaty,trendy,3.html</link><description>Alkomat w kom\ufffdrce? Niestety do tej pory " +
				"producenci sprz\ufffdtu nie poradzili sobie z tym wyzwaniem, cho\ufffd taka funkcja na pewno by si\ufffd przyda\ufffda. Programi\ufffdci wzi\ufffdli " +
				"jednak sprawy w swoje r\ufffdce i stworzyli w\ufffdasne mierniki.</description><pubDate>06.09.2011 13:22:00" +
				"</pubDate><guid/></item><item><title>Pierwszy i ostatni</title><link>http://www.t-mobile-trendy.pl/artykul,1825,pierwszy_i" +
				"_ostatni,trendy,3.html</link><description>Rok 2000 by\ufffd trudnym okresem dla szwedzkiego Ericssona. Firma, kt\ufffdra od ponad " +
				"wieku kojarzy\ufffda si\ufffd z telekomunikacj\ufffd, notowa\ufffda ogromne straty. Du\ufffdy udzia\ufffd w ratowaniu sytuacji" +
				" &#13;\nproducenta mia\ufffd bohater naszego tekstu.</description><pubDate>06.09.2011 13:07:00" +
				"</pubDate><guid/></item></channel></rss>\n";
		// The string is turned into bytes and parsed through the same path as a network stream.
		return RssParser.parse(new ByteArrayInputStream(dummy.getBytes()));
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Gives builder a value before any characters callback can append to it.
		this.builder = new StringBuilder();
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	/**
	 * A new empty map per item, so keys set by the previous item, which is already in the list,
	 * cannot carry over.
	 */
	private void resetContentValues() {
		this.cv = new ContentValues();
	}
	
	/**
	 * The cv field is the only marker of position. While it is null we are at channel level; it is
	 * non-null only between an item's start and end.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		// Every branch here keys on localName, so an element from any namespace with a matching
		// local name is handled the same way.
		super.startElement(uri, localName, qName, attr);
		// Resetting here drops any text of a parent that came before this child, so each leaf's
		// end tag sees only its own text.
		this.builder = new StringBuilder();
		// An image block counts only at channel level, outside any item.
		if (cv==null && localName.equals("image"))
			image = true;
			
		else if (localName.equals("item")) {
			// From here cv is non-null until the matching item end tag, which switches handling to
			// item fields.
			resetContentValues();
		}
		else if (localName.equals("enclosure") && cv!=null) {
			// Enclosures are recorded only inside an item, and only from attributes. A missing url
			// or type attribute stores a null value under its key. Its end tag later falls through
			// to the "ignore" log.
			cv.put("enclosure_url", attr.getValue("url"));
			cv.put("enclosure_mime_type",attr.getValue("type"));
		}
		// This check runs separately from the chain above, so the category domain is captured
		// whatever the earlier branches did. For example, category domain="x" with text News
		// inside an item gives category_domain "x" now and category "News" at the end tag.
		if (localName.equals("category")) {
			if (cv != null)
				cv.put("category_domain", attr.getValue("domain"));
			else
				Log.w(LOG_TAG, "channel category domain: "+attr.getValue("domain"));
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The branch order matters here. The image block is checked first, then channel level
		// while cv is null, then item fields. content:encoded is matched on qName, so it is
		// recognised only when the feed uses exactly the prefix "content".
		super.endElement(uri, localName, qName);
		// Inside a channel image, url, title and link are logged, and the image end tag clears the
		// flag, which returns handling to channel level.
		if (image) {
			if (localName.equals("url"))
				Log.w(LOG_TAG, "channel image url: "+this.builder.toString().trim());
			else if (localName.equals("title"))
				Log.w(LOG_TAG, "channel image title: "+this.builder.toString().trim());
			else if (localName.equals("link"))
				Log.w(LOG_TAG, "channel link: "+this.builder.toString().trim());
			else if (localName.equals("image"))
				this.image = false;
		}
		else if (cv == null) {
			// At channel level, values are logged and never stored. Unlisted elements here are
			// silently skipped, unlike inside an item.
			if (localName.equals("image"))
				this.image = false;
			else if (localName.equals("title"))
				Log.w(LOG_TAG, "channel title: "+this.builder.toString().trim());
			else if (localName.equals("link"))
				Log.w(LOG_TAG, "channel link: "+this.builder.toString().trim());
			else if (localName.equals("description"))
				Log.w(LOG_TAG, "channel description: "+this.builder.toString().trim());
			else if (localName.equals("copyright"))
				Log.w(LOG_TAG, "channel copyright: "+this.builder.toString().trim());
			else if (localName.equals("category"))
				Log.w(LOG_TAG, "channel category: "+this.builder.toString().trim());
			else if (localName.equals("pubDate"))
				Log.w(LOG_TAG, "channel pubDate: "+this.builder.toString().trim());
			else if (localName.equals("language"))
				Log.w(LOG_TAG, "channel language: "+this.builder.toString().trim());
			else if (localName.equals("lastBuildDate"))
				Log.w(LOG_TAG, "channel lastBuildDate: "+this.builder.toString().trim());
		}			
		else if (localName.equals("title"))
			cv.put("title", this.builder.toString().trim())	;
		else if (localName.equals("link"))
			cv.put("link", this.builder.toString().trim());
		else if (localName.equals("description"))
			cv.put("description", this.builder.toString().trim());
		else if (qName.equals("content:encoded"))
			cv.put("content", this.builder.toString().trim());
		else if (localName.equals("author"))
			cv.put("author", this.builder.toString().trim());
		else if (localName.equals("category"))
			cv.put("category", this.builder.toString().trim());
		else if (localName.equals("guid"))
			cv.put("guid", this.builder.toString().trim());
		else if (localName.equals("pubDate"))
			cv.put("pubDate", this.builder.toString().trim());
		else if (localName.equals("item")) {
			// The item end tag adds the finished map and sets cv back to null, so later elements
			// count as channel level again. Each put above replaces any earlier value under the
			// same key, so with two category elements only the last one's text remains.
			processedData.add(cv);
			cv = null;
		}
		else
			Log.w(LOG_TAG, "ignore "+ localName);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may split an element's text over several callbacks, so chunks are appended rather
		// than assigned.
		this.builder.append(ch, start, length);
	}
}
