/*
 * Holds two lists of the same Item objects: the full backup list built from file paths and remote
 * items, and the shown list, which setItems replaces with a filtered copy. Sorting applies to
 * both, so a filter taken from the backup keeps the chosen order. createItemList, setItems,
 * sortItems and clear rebuild the section index used for fast scrolling. Items are shared, so
 * refreshing one through the backup list also changes what the shown list displays.
 */
package com.dormevex.common;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The shown (possibly filtered) game list and the full backup list it is filtered from.
 */
public class RomInfo {
    private ArrayList<Item> mItems = new ArrayList<>();
    private ArrayList<Item> mBackupItems = new ArrayList<>();
    private SectionIndexer mIndexer;

    public RomInfo() {
        // Built even for the empty list so getIndexer never returns null.
        buildSectionIndex();
    }

    /**
     * Adds an item per path, skipping a file whose name and size repeat an earlier one when asked,
     * then the remote items.
     */
    public void createItemList(List<String> paths, boolean hideDuplicates, List<Item> remoteItems) {
        // Appends to what is already there rather than replacing it.
        for (String path : paths) {
            Item item = new Item(path);
            if (hideDuplicates && isDuplicate(item)) {
                continue;
            }
            mItems.add(item);
        }
        for (Item item : remoteItems) {
            item.setRemote(true);
            item.update();
            mItems.add(item);
        }
        // A shallow copy: both lists hold the same Item objects.
        mBackupItems = new ArrayList<>(mItems);
        buildSectionIndex();
    }

    private boolean isDuplicate(Item item) {
        // Checks only items already in the shown list, so the first file with a given name and
        // size is kept and later ones are skipped; remote items are never checked.
        for (Item other : mItems) {
            if (other.getName().equals(item.getName()) && other.getSize() == item.getSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Types: 0 name, 1 folder, 2 size, 3 last played (newest first). Both lists are sorted.
     */
    public void sortItems(int type, boolean reverse) {
        Comparator<Item> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Comparator<Item> comparator;
        switch (type) {
            case 1:
                comparator = (a, b) -> {
                    int c = a.getDir().compareToIgnoreCase(b.getDir());
                    return c != 0 ? c : byName.compare(a, b);
                };
                break;
            case 2:
                // Files with no size (-1) sort first.
                comparator = (a, b) -> Long.compare(a.getSize(), b.getSize());
                break;
            case 3:
                // The arguments are swapped for newest first, so never-played items (-1) come
                // last.
                comparator = (a, b) -> Long.compare(b.getLastPlayed(), a.getLastPlayed());
                break;
            default:
                comparator = byName;
                break;
        }
        if (reverse) {
            comparator = Collections.reverseOrder(comparator);
        }
        Collections.sort(mItems, comparator);
        Collections.sort(mBackupItems, comparator);
        buildSectionIndex();
    }

    public Item getItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    public int getItemCount() {
        return mItems.size();
    }

    public int findItem(Item item) {
        return mItems.indexOf(item);
    }

    public void removeItem(Item item) {
        mItems.remove(item);
        mBackupItems.remove(item);
    }

    public void clear() {
        mItems.clear();
        mBackupItems.clear();
        buildSectionIndex();
    }

    public void updateItemFromPath(String path) {
        // Searches the backup list so an item hidden by the current filter is refreshed too.
        for (Item item : mBackupItems) {
            if (item.getPath().equals(path)) {
                item.update();
            }
        }
    }

    public Item getBKItem(int position) {
        // Unlike getItem, there is no range check: the position must lie within the backup list.
        return mBackupItems.get(position);
    }

    public int getBKItemCount() {
        return mBackupItems.size();
    }

    public ArrayList<Item> getBackupItems() {
        return mBackupItems;
    }

    /**
     * Shows the given (filtered) items; the list is copied so the backup list is never changed
     * through it.
     */
    public void setItems(ArrayList<Item> items) {
        mItems = new ArrayList<>(items);
        buildSectionIndex();
    }

    public SectionIndexer getIndexer() {
        return mIndexer;
    }

    /**
     * One section per run of names starting with the same letter, in list order.
     */
    public void buildSectionIndex() {
        final ArrayList<String> sections = new ArrayList<>();
        final ArrayList<Integer> starts = new ArrayList<>();
        final int[] sectionOf = new int[mItems.size()];
        for (int i = 0; i < mItems.size(); i++) {
            String name = mItems.get(i).getName();
            // An empty name falls into a section labelled by a space.
            String letter = name.isEmpty() ? " " : name.substring(0, 1).toUpperCase();
            // Compared only with the previous section, so after a sort not by name a letter can
            // recur: "Apple", "Bee", "Ant" give sections A, B, A starting at 0, 1, 2.
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(letter)) {
                sections.add(letter);
                starts.add(i);
            }
            sectionOf[i] = sections.size() - 1;
        }
        mIndexer = new SectionIndexer() {
            @Override
            public Object[] getSections() {
                return sections.toArray();
            }

            @Override
            public int getPositionForSection(int section) {
                if (starts.isEmpty()) {
                    return 0;
                }
                // Out-of-range sections are clamped to the first or last; e.g. section 5 with
                // three sections returns the start of section 2.
                return starts.get(Math.max(0, Math.min(section, starts.size() - 1)));
            }

            @Override
            public int getSectionForPosition(int position) {
                if (sectionOf.length == 0) {
                    return 0;
                }
                return sectionOf[Math.max(0, Math.min(position, sectionOf.length - 1))];
            }
        };
    }
}
