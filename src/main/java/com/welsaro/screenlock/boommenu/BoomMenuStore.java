/*
 * Keeps one page of menu slots in memory and saves them in SettingsPrefs as a string set of item
 * JSON under a key for that page. The constructor loads at once. Loading builds 36 default slots
 * and then puts each stored item at the position parsed from its string. Each mutation reindexes
 * the list so every item's position equals its index, and it saves only when autoSave is on.
 */
package com.welsaro.screenlock.boommenu;

import android.text.TextUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.item.BoomMenuItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class BoomMenuStore {

    private final SettingsPrefs store;

    private String storageKey;

    private int columns;

    private int page;

    /**
     * When false, moveItem, resetItem, setItem and swapItems change only memory until save() is
     * called.
     */
    private boolean autoSave = false;

    private final LinkedList<BoomMenuItem> items;

    public BoomMenuStore(SettingsPrefs store, int page, int columns) {
        this.items = new LinkedList<>();
        this.store = store;
        this.page = page;
        this.columns = columns;
        // Page 1 uses "menuItems"; other pages append the number, so page 3 uses "menuItemsPage3".
        if (page == 1) {
            this.storageKey = "menuItems";
        } else {
            this.storageKey = "menuItemsPage" + page;
        }
        this.load();
    }

    /**
     * A set keeps no order, so load recovers order from each item's own position. Items with
     * identical JSON collapse into one entry.
     */
    private static HashSet<String> collectIds(LinkedList<BoomMenuItem> items) {
        HashSet<String> set = new HashSet<>();
        BoomMenuItem item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item == null) continue;
            set.add(item.toJson().toString());
        }
        return set;
    }

    private static void fillFromIds(Set<String> ids, LinkedList<BoomMenuItem> items) {
        items.clear();
        // The list always starts with 36 default slots. A stored position of 36 or more makes
        // set() throw, and negative positions are skipped.
        for (int i = 0; i < 36; i++) {
            items.add(new BoomMenuItem(i));
        }
        BoomMenuItem item;
        for (String id : ids) {
            if (TextUtils.isEmpty(id))
                continue;
            item = new BoomMenuItem(id);
            int position = item.getPosition();
            // If two stored items share a position, the one iterated last wins, and HashSet
            // iteration order is unspecified.
            if (position >= 0) {
                items.set(position, item);
            }
        }
    }

    private static void reindex(LinkedList<BoomMenuItem> items) {
        BoomMenuItem item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item == null) continue;
            item.setPosition(i);
        }
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Negative indexes throw. An index past the list returns a new item that is not stored, so
     * changes to it are lost.
     */
    public BoomMenuItem getItem(int index) {
        if (index < 0)
            throw new IndexOutOfBoundsException("index = " + index);
        if (index >= items.size()) {
            return new BoomMenuItem(index);
        }
        return items.get(index);
    }

    /**
     * Removing and reinserting shifts the items in between; reindex then rewrites every position.
     */
    public void moveItem(int fromIndex, int toIndex) {
        if (fromIndex == toIndex)
            return;
        BoomMenuItem removedItem = items.remove(fromIndex);
        items.add(toIndex, removedItem);
        reindex(items);
        if (autoSave) {
            save();
        }
    }

    public void load() {
        if (TextUtils.isEmpty(storageKey)) return;
        fillFromIds(store.getStringSet(storageKey, new HashSet<>()), items);
    }

    /**
     * set() throws for positions outside the list, so only existing slots can be reset.
     */
    public void resetItem(int position) {
        BoomMenuItem in = new BoomMenuItem(position);
        items.set(position, in);
        reindex(items);
        if (autoSave) {
            save();
        }
    }

    public void setItem(int position, BoomMenuItem item) {
        items.set(position, item);
        reindex(items);
        if (autoSave) {
            save();
        }
    }

    /**
     * Unlike the other mutators, this always saves, whatever autoSave is set to.
     */
    public void resetAll() {
        BoomMenuItem item;
        for (int i = 0; i < items.size(); i++) {
            item = new BoomMenuItem(i);
            item.setPosition(i);
            items.set(i, item);
        }
        save();
    }

    public void save() {
        if (TextUtils.isEmpty(storageKey)) return;
        store.putStringSet(storageKey, collectIds(items));
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void swapItems(int index1, int index2) {
        if (index1 == index2)
            return;
        // Only the two items trade places; reindex then fixes their stored positions.
        Collections.swap(items, index2, index1);
        reindex(items);
        if (autoSave) {
            save();
        }
    }
}
