/*
 * Groups the small value types used in loading app lists: a request code, a request that carries
 * an item, page-size, refresh and cache options, one page of results, and a tab's id and title.
 * The outer class holds no state of its own.
 */
package com.renralia.companion.appstore.list;

import com.renralia.watch.common.Checks;

import java.util.List;

public abstract class AppListBase {

    public static class Request {
        public final int code;

        public Request(int code) {
            this.code = code;
        }
    }

    static class ItemWrapper<T> extends Request {
        public final T item;

        public ItemWrapper(int code, T item) {
            super(code);
            this.item = Checks.checkNotNull(item, "item cannot be null");
        }
    }

    public static class LoadOptions {
        public final int pageSize;
        public final boolean refresh;
        public final boolean useCache;

        /**
         * The two-argument form leaves useCache false.
         */
        public LoadOptions(int pageSize, boolean refresh) {
            this(pageSize, refresh, false);
        }

        public LoadOptions(int pageSize, boolean refresh, boolean useCache) {
            super();
            this.pageSize = pageSize;
            this.refresh = refresh;
            this.useCache = useCache;
        }
    }

    public static abstract class PagedResult<T> {
        public List<T> items;
        public int page;

        /**
         * Equality compares only the class and the items, and ignores page. For example, pages 1
         * and 2 with equal item lists are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            PagedResult<?> that = (PagedResult<?>) o;
            if (items == null) {
                return that.items == null;
            }
            return items.equals(that.items);
        }

        @Override
        public int hashCode() {
            // Hashes only the items, which matches equals; a null list hashes to 0.
            return items != null ? items.hashCode() : 0;
        }
    }

    public static class TabItem {
        public final int id;
        public final String title;
        public TabItem(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }
}
