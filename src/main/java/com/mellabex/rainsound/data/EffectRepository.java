/*
 * Holds effect and session definitions parsed from two raw XML resources into lists of string
 * maps, shared through a lazily created singleton. loadAll must run before lookups. It fills
 * elements from R.raw.elements, one map per item, and then sessions from R.raw.sessions. Each
 * session item yields a map in sessions and, at the same index, a list of its subitem maps in
 * sessionGroups. findElementById searches elements, while readListName parses a separate resource
 * for a list name.
 */
package com.mellabex.rainsound.data;

import android.content.Context;

import com.mellabex.rainsound.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EffectRepository {

    private ArrayList<HashMap<String, String>> elements;
    private ArrayList<HashMap<String, String>> sessions;
    private ArrayList<ArrayList<HashMap<String, String>>> sessionGroups;

    private static EffectRepository instance = null;

    /**
     * Created on first call without locking; the public constructor still allows other, separate
     * instances.
     */
    public static EffectRepository getInstance() {
        if (instance == null) instance = new EffectRepository();
        return instance;
    }

    public EffectRepository() {
        elements = new ArrayList<HashMap<String, String>>();
        sessions = new ArrayList<HashMap<String, String>>();
        sessionGroups = new ArrayList<ArrayList<HashMap<String, String>>>();
    }

    public ArrayList<ArrayList<HashMap<String, String>>> getSessionGroups() {
        return sessionGroups;
    }

    /**
     * Ids of 0 or below return null without reading anything. Otherwise the result is the name
     * text of the first list element in the resource, or null when it has no list element.
     */
    public String readListName(final Context context, int resourceId) {
        if (resourceId <= 0) return null;

        //Returning the xml file
        XmlParser parser = new XmlParser();
        String xml = parser.readXml(context.getResources().openRawResource(resourceId));
        Document doc = parser.parseXml(xml);

        NodeList list = doc.getElementsByTagName("list");
        String undelayed_name = null;
        if (list != null && list.getLength() > 0) {
            Element el = (Element) list.item(0);
            undelayed_name = parser.getText(el, "name");
        }

        return undelayed_name;
    }

    /**
     * Reloading replaces the list: it is cleared first, then gets one map per item element in
     * document order, with the same five keys each time.
     */
    @SuppressWarnings("deprecation")
    protected void loadElements(final Context context, int resourceId) {
        //Returning the xml file
        XmlParser parser = new XmlParser();
        String xml = parser.readXml(context.getResources().openRawResource(resourceId));
        Document doc = parser.parseXml(xml);

        NodeList nl = doc.getElementsByTagName("item");
        elements.clear();

        for (int i = 0; i < nl.getLength(); i++) {
            Element insideitem = (Element) nl.item(i);
            HashMap<String, String> map = new HashMap<String, String>();
            String element_id = parser.getValue(insideitem, "effect_id");
            String resource_id = parser.getValue(insideitem, "effect_rid");
            String resource_ids = parser.getValue(insideitem, "effect_raid");

            String name = parser.getValue(insideitem, "effect_name");
            String image = parser.getValue(insideitem, "effect_image");

            map.put("effect_id", element_id);
            map.put("effect_rid", resource_id);
            map.put("effect_raid", resource_ids);
            map.put("effect_name", name);
            map.put("effect_image", image);

            elements.add(map);
        }
    }

    /**
     * Both lists are cleared and rebuilt together, so sessions and sessionGroups stay the same
     * length and share indexes. The effects of the session at sessions index 2 are in
     * sessionGroups index 2.
     */
    protected void loadSessions(final Context context, int resourceId) {
        //Returning the xml file
        XmlParser parser = new XmlParser();
        String xml = parser.readXml(context.getResources().openRawResource(resourceId));
        Document doc = parser.parseXml(xml);

        NodeList list = doc.getElementsByTagName("item");
        sessionGroups.clear();
        sessions.clear();

        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            HashMap<String, String> session_map = new HashMap<String, String>();
            String id = parser.getValue(element, "id");
            String title = parser.getValue(element, "title");
            String summary = parser.getValue(element, "description");
            String bg_id = parser.getValue(element, "background_id");
            String image_id = parser.getValue(element, "image_id");
            String playone = parser.getValue(element, "playone_active");

            session_map.put("id", id);
            session_map.put("title", title);
            session_map.put("description", summary);
            session_map.put("background_id", bg_id);
            session_map.put("image_id", image_id);
            session_map.put("playone_active", playone);
            sessions.add(session_map);

            ArrayList<HashMap<String, String>> effectsTemp = new ArrayList<HashMap<String, String>>();

            // Searches only within this item, so each session gets just its own subitem entries.
            NodeList subelements = ((Element) element).getElementsByTagName("subitem");
            for (int j = 0; j < subelements.getLength(); j++) {
                Element subelement = (Element) subelements.item(j);
                HashMap<String, String> hmap = new HashMap<String, String>();
                String effect_id = parser.getValue(subelement, "effect_id");
                String list_id = parser.getValue(subelement, "effect_list_id");
                String random = parser.getValue(subelement, "effect_raid_active");
                String freq = parser.getValue(subelement, "effect_fq");
                String random_freq = parser.getValue(subelement, "effect_randomfq_active");
                String rate = parser.getValue(subelement, "effect_rate");
                String dynamic_rate = parser.getValue(subelement, "effect_rate_dynamic");
                String active = parser.getValue(subelement, "effect_active");
                String start_delay = parser.getValue(subelement, "effect_startdelay");

                hmap.put("effect_id", effect_id);
                hmap.put("effect_list_id", list_id);
                hmap.put("effect_raid_active", random);
                hmap.put("effect_fq", freq);
                hmap.put("effect_randomfq_active", random_freq);
                hmap.put("effect_rate", rate);
                hmap.put("effect_rate_dynamic", dynamic_rate);
                hmap.put("effect_active", active);
                hmap.put("effect_startdelay", start_delay);
                effectsTemp.add(hmap);
            }
            //Save the session's effect list
            sessionGroups.add(effectsTemp);
        }
    }

    /**
     * Linear scan with a case-insensitive match on effect_id; the first match wins and no match
     * returns null.
     */
    public HashMap<String, String> findElementById(String findId) {
        for (HashMap<String, String> element : elements) {
            if (element.get("effect_id").equalsIgnoreCase(findId)) return element;
        }
        return null;
    }

    /**
     * Elements load before sessions; both come from fixed raw resources and replace any earlier
     * contents.
     */
    public void loadAll(final Context context) {
        loadElements(context, R.raw.elements);
        loadSessions(context, R.raw.sessions);
    }

}
