package com.alvira.datingapp.network.response.model;

import java.util.List;

/** One page of a list; allLoaded tells that no page follows. */
public final class PagingResponse {
    private final List<?> items;
    private final boolean allLoaded;

    public PagingResponse(List<?> items, boolean allLoaded) {
        this.items = items;
        this.allLoaded = allLoaded;
    }

    public List<?> getItems() {
        return items;
    }

    public boolean getAllLoaded() {
        return allLoaded;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }
}
