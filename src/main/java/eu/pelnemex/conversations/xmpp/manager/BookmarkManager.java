/* The group chats an account has bookmarked, as its server keeps them. */
package eu.pelnemex.conversations.xmpp.manager;

import eu.pelnemex.conversations.entities.Bookmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class BookmarkManager {
    private final List<Bookmark> bookmarks = new ArrayList<>();

    public synchronized Collection<Bookmark> getBookmarks() {
        return new ArrayList<>(bookmarks);
    }

    public synchronized void setBookmarks(final Collection<Bookmark> bookmarks) {
        this.bookmarks.clear();
        this.bookmarks.addAll(bookmarks);
    }
}
