package com.ixlavio.android.ui.v4.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.http.HTTPServiceAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import backend.BackendState;

/**
 * The search provider answers a SearchView's suggestion query with the service's cached hashtags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class SearchSuggestionsTest {

    private BackendServer server;
    private String savedUrl;

    @Before
    public void startBackend() throws Exception {
        BackendState state = new BackendState();
        state.hashtagId("summerparty");
        state.hashtagId("wintercamp");
        server = BackendServer.start(0, state);
        savedUrl = HTTPServiceAPI.URL;
        HTTPServiceAPI.URL = "http://127.0.0.1:" + server.getPort() + BackendServer.SERVICE_PATH;
        OncamApplication.getInstance().getSession().setUser(new UserInfo(7003, "me", "Me Myself", ""));
    }

    @After
    public void stopBackend() {
        HTTPServiceAPI.URL = savedUrl;
        server.stop();
    }

    @Test
    public void hashtagSuggestionsForAQuery() {
        OncamSearchProvider provider = Robolectric.setupContentProvider(OncamSearchProvider.class,
                OncamSearchProvider.AUTHORITY);

        // As SearchManager asks: <path>/search_suggest_query, the typed text as the selection argument.
        Cursor cursor = provider.query(OncamSearchProvider.LOOKUP_URI.buildUpon()
                        .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build(),
                null, " ?", new String[]{"summ"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("summerparty", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));

        // Fewer than three letters ask nothing.
        assertNull(provider.query(OncamSearchProvider.LOOKUP_URI, null, " ?", new String[]{"su"}, null));
    }
}
