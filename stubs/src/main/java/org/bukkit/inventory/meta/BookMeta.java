// Stand-in for the Bukkit API (org.bukkit.inventory.meta.BookMeta): a written or writable book.
package org.bukkit.inventory.meta;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

public interface BookMeta extends ItemMeta {

    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);

    boolean hasAuthor();

    String getAuthor();

    void setAuthor(String author);

    String getPage(int page);

    List<String> getPages();

    void setPages(List<String> pages);

    void addPage(String... pages);

    int getPageCount();

    @Override
    BookMeta clone();

    Spigot spigot();

    /** The Spigot side of a book: pages as chat components. */
    class Spigot {

        public void addPage(BaseComponent[]... pages) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public List<BaseComponent[]> getPages() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
