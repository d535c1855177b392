package kd.bos.form;

import host.FormView;
import host.Host;
import host.MapPageCache;

/**
 * Stand-in for the host platform: the page cache of a page by its id: the same values as that open page's
 * getPageCache(); a page that is not open holds nothing of its own.
 */
public class PageCache extends MapPageCache {
    public PageCache(String pageId) {
        super(shared(pageId));
    }

    private static MapPageCache shared(String pageId) {
        FormView view = Host.view(pageId);
        return view != null ? (MapPageCache) view.getPageCache() : new MapPageCache();
    }

    /** The values are written through at once; nothing is left to save. */
    public void saveChanges() {
    }
}
