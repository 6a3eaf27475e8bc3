/*
 * Turns a VAST XML stream into a list of Ad objects. parse builds a DOM, checks that the root is
 * VAST, and passes each Ad element's InLine child to readInline. readInline gathers the title,
 * impression and error URLs, the linear creative via readLinear, the companions via
 * readCompanions, and the extensions as XML strings. Ads without a media URL are dropped, and the
 * rest are placed in order of their sequence attribute. The helpers child, children and text look
 * only at direct child elements and treat a missing element as empty text.
 */
package jp.co.welnono.videoads;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads a VAST answer: its InLine ads with a linear creative, in their sequence order.
 */
public final class VastParser {

    /**
     * Holds only static methods, so it is not instantiated.
     */
    private VastParser() {
    }

    /**
     * The ads of the answer; empty when it has none.
     *
     * @throws IOException when the answer is not VAST
     */
    public static List<Ad> parse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Setup and XML errors are rethrown as IOException with the cause attached, so callers
            // handle a single exception type.
            throw new IOException("Broken VAST answer: " + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        // The root's tag name is compared case-sensitively and in full.
        if (!"VAST".equals(root.getTagName())) {
            throw new IOException("Not a VAST answer: " + root.getTagName());
        }
        List<Ad> ads = new ArrayList<>();
        List<Integer> sequences = new ArrayList<>();
        // Only direct Ad children of the root are read, and an Ad without InLine is skipped.
        for (Element adElement : children(root, "Ad")) {
            Element inline = child(adElement, "InLine");
            Ad ad = inline == null ? null : readInline(inline);
            if (ad == null) {
                continue;
            }
            ad.id = adElement.getAttribute("id");
            // A missing or non-numeric sequence becomes Integer.MAX_VALUE, which places that ad
            // after every numbered one.
            int sequence = parseInt(adElement.getAttribute("sequence"), Integer.MAX_VALUE);
            int index = 0;
            // Moves past every stored sequence that is less than or equal to the new one, so equal
            // sequences keep document order. For example, sequences read as 2, 1, none, 1 end as
            // [1, 1, 2, MAX], with the two 1s in the order they were read.
            while (index < sequences.size() && sequences.get(index) <= sequence) {
                index++;
            }
            // Inserting at the same index in both lists keeps sequences and ads aligned position
            // for position.
            sequences.add(index, sequence);
            ads.add(index, ad);
        }
        return ads;
    }

    private static Ad readInline(Element inline) throws IOException {
        Ad ad = new Ad();
        ad.title = text(child(inline, "AdTitle"));
        for (Element e : children(inline, "Impression")) {
            addUrl(ad.impressions, e);
        }
        for (Element e : children(inline, "Error")) {
            addUrl(ad.errors, e);
        }
        Element creatives = child(inline, "Creatives");
        for (Element creative : creatives == null ? new ArrayList<Element>() : children(creatives, "Creative")) {
            Element linear = child(creative, "Linear");
            // A Linear is read only while no media URL has been found. Each read overwrites the
            // duration and click-through and adds to the tracking and click lists.
            if (linear != null && ad.mediaFileUrl == null) {
                readLinear(ad, linear);
            }
            Element companionAds = child(creative, "CompanionAds");
            if (companionAds != null) {
                // When several creatives carry CompanionAds, the last one read replaces the
                // earlier ones.
                ad.companionAds = readCompanions(companionAds);
            }
        }
        Element extensions = child(inline, "Extensions");
        for (Element e : extensions == null ? new ArrayList<Element>() : children(extensions, "Extension")) {
            ad.extensions.add(toXml(e));
        }
        // Returning null tells parse to drop this ad. An IOException raised while reading it
        // aborts the whole parse instead.
        return ad.mediaFileUrl == null ? null : ad;
    }

    private static void readLinear(Ad ad, Element linear) throws IOException {
        // A missing Duration gives "", which splits into one part, so parseTime throws and the
        // whole answer fails.
        ad.durationMs = parseTime(text(child(linear, "Duration")));
        String skipOffset = linear.getAttribute("skipoffset");
        if (!skipOffset.isEmpty()) {
            // A percentage is taken of the duration: "25%" of 30000 ms gives 7500. A non-integer
            // percentage such as "25.5%" gives 0, and long keeps the product from overflowing.
            ad.skipOffsetMs = skipOffset.endsWith("%")
                    ? (int) ((long) ad.durationMs * parseInt(skipOffset.substring(0, skipOffset.length() - 1), 0) / 100)
                    : parseTime(skipOffset);
        }
        Element tracking = child(linear, "TrackingEvents");
        for (Element e : tracking == null ? new ArrayList<Element>() : children(tracking, "Tracking")) {
            String event = e.getAttribute("event");
            // URLs are grouped by their event attribute; a Tracking element without one is grouped
            // under the empty string.
            if (!ad.trackingEvents.containsKey(event)) {
                ad.trackingEvents.put(event, new ArrayList<String>());
            }
            addUrl(ad.trackingEvents.get(event), e);
        }
        Element clicks = child(linear, "VideoClicks");
        if (clicks != null) {
            // A missing ClickThrough leaves "", not null.
            ad.clickThroughUrl = text(child(clicks, "ClickThrough"));
            for (Element e : children(clicks, "ClickTracking")) {
                addUrl(ad.clickTrackings, e);
            }
        }
        Element mediaFiles = child(linear, "MediaFiles");
        for (Element e : mediaFiles == null ? new ArrayList<Element>() : children(mediaFiles, "MediaFile")) {
            // The first MediaFile with non-empty text wins whatever its type. Its type is empty
            // when the attribute is absent.
            if (ad.mediaFileUrl == null && !text(e).isEmpty()) {
                ad.mediaFileUrl = text(e);
                ad.mediaFileType = e.getAttribute("type");
            }
        }
    }

    private static CompanionAds readCompanions(Element companionAds) {
        CompanionAds result = new CompanionAds();
        for (Element e : children(companionAds, "Companion")) {
            Companion companion = new Companion();
            companion.width = parseInt(e.getAttribute("width"), 0);
            companion.height = parseInt(e.getAttribute("height"), 0);
            for (Element resource : children(e, "StaticResource")) {
                // Resources are stored by kind (all static, then HTML, then iframe), not in
                // document order.
                companion.resources.add(new Companion.Resource(text(resource),
                        Companion.Resource.typeOf(resource.getAttribute("creativeType"))));
            }
            for (Element resource : children(e, "HTMLResource")) {
                companion.resources.add(new Companion.Resource(text(resource), Companion.ResourceType.HTML));
            }
            for (Element resource : children(e, "IFrameResource")) {
                companion.resources.add(new Companion.Resource(text(resource), Companion.ResourceType.IFRAME));
            }
            companion.clickThroughUrl = text(child(e, "CompanionClickThrough"));
            for (Element tracking : children(e, "CompanionClickTracking")) {
                addUrl(companion.clickTrackings, tracking);
            }
            Element trackingEvents = child(e, "TrackingEvents");
            for (Element tracking : trackingEvents == null ? new ArrayList<Element>() : children(trackingEvents, "Tracking")) {
                // Only creativeView tracking is kept; other events are dropped.
                if ("creativeView".equals(tracking.getAttribute("event"))) {
                    addUrl(companion.creativeViewTrackings, tracking);
                }
            }
            result.companions.add(companion);
        }
        return result;
    }

    /** Milliseconds of "hh:mm:ss" or "hh:mm:ss.mmm". */
    private static int parseTime(String time) throws IOException {
        // Exactly three colon-separated parts are required, so "30" alone is refused. "00:01:30.5"
        // gives (0 + 60 + 30.5) * 1000 = 90500, rounded to the nearest millisecond.
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            throw new IOException("Bad VAST time: " + time);
        }
        try {
            return (int) Math.round((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2])) * 1000);
        } catch (NumberFormatException e) {
            throw new IOException("Bad VAST time: " + time, e);
        }
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            // Trimming accepts " 2 ". An absent DOM attribute reads as "", which fails to parse
            // and yields the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void addUrl(List<String> urls, Element e) {
        // Text is trimmed, so line breaks around a URL are dropped, and a blank element adds
        // nothing.
        if (!text(e).isEmpty()) {
            urls.add(text(e));
        }
    }

    private static String text(Element e) {
        // getTextContent joins all descendant text, CDATA included.
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Deeper elements with the same name are not matched, and the tag name must match exactly.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String toXml(Element e) throws IOException {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, each extension string is just the element itself.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(e), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }
}
