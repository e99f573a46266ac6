/*
 * Returns a GoogleGamesService when the configured store is GOOGLE and null for any other store,
 * which callers must check.
 */
package app.games;

import app.games.google.GoogleGamesService;

import com.sytetor.whatsthelyric.StoreConfig;

public class GamesServiceFactory {

    public static GamesService create() {

        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE) {
            return new GoogleGamesService();
        }

        return null;
    }

}
