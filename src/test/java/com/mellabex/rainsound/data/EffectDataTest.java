/*
 * Checks three things: the effect data as loaded through MyApplication's EffectRepository, the
 * parsing helpers in Utils, and AudioPlayList's rules for items. Reloading with loadAll must still
 * leave one session group of six entries. Elements are looked up by string ids, and effect_raid
 * holds a semicolon-separated list of raw resource names.
 */
package com.mellabex.rainsound.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellabex.rainsound.MyApplication;
import com.mellabex.rainsound.R;
import com.mellabex.rainsound.audio.AudioPlayList;
import com.mellabex.rainsound.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The effect definitions as the app loads them, and the rules that turn them into play items. */
@RunWith(RobolectricTestRunner.class)
public class EffectDataTest {

    @Test
    public void shippedDefinitionsLoadOnceEvenWhenReloaded() {
        EffectRepository repository = MyApplication.getInstance().effectRepository;
        // Calling loadAll again on the repository must not add a second group or duplicate
        // entries.
        repository.loadAll(MyApplication.getInstance());
        List<HashMap<String, String>> session = repository.getSessionGroups().get(0);
        assertEquals(1, repository.getSessionGroups().size());
        assertEquals(6, session.size());
        assertEquals("1", session.get(0).get("effect_fq"));
        HashMap<String, String> thunder = repository.findElementById("4");
        assertEquals("thunder1;thunder2;thunder3", thunder.get("effect_raid"));
        // An unknown id and a negative list index both give null instead of throwing.
        assertNull(repository.findElementById("9"));
        assertNull(repository.readListName(MyApplication.getInstance(), -1));
    }

    @Test
    public void resourceListsDropUnknownNamesAndFlagsAreStrict() {
        // Unknown names are dropped and the rest keep their order; when none remain, or the string
        // is empty, the result is null rather than an empty array.
        assertArrayEquals(new int[]{R.raw.thunder1, R.raw.thunder3}, Utils.getResourceIds("thunder1;nothing;thunder3", "raw"));
        assertNull(Utils.getResourceIds("nothing", "raw"));
        assertNull(Utils.getResourceIds("", "raw"));
        assertTrue(Utils.parseFlag("1"));
        // parseFlag accepts exactly "1"; a leading space makes it false.
        assertFalse(Utils.parseFlag(" 1"));
        // parsePositiveInt keeps 0 but maps a negative or empty string to 1.
        assertEquals(0, Utils.parsePositiveInt("0"));
        assertEquals(1, Utils.parsePositiveInt("-5"));
        assertEquals(1, Utils.parsePositiveInt(""));
    }

    @Test
    public void playListKeepsTheFirstItemOfAnIdAndCountsPositionsInOrder() {
        AudioPlayList list = new AudioPlayList();
        AudioPlayList.PlayItem first = list.addItem(4, R.raw.thunder1, true);
        list.addItem(1, R.raw.rain_soft, true);
        // Adding a second item with id 4 returns null and leaves the first item at position 0.
        assertNull(list.addItem(4, R.raw.thunder2, false));
        assertEquals(first, list.getItemAt(0));
        assertEquals(1, list.getItemAt(1).id);
        assertNull(list.getItemAt(2));
        // Selecting an id that is not in the list returns false and leaves no current item.
        assertFalse(list.selectItem(7));
        assertNull(list.getCurrentItem());
    }
}
