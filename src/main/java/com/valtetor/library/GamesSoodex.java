package com.valtetor.library;

import android.content.Context;

import com.valtetor.wordsearch2.R;

/**
 * One of the maker's other games, from the catalogue shipped with the app (array MG_games:
 * "id|name|store package|reviews|short description"). The running game is never one of them.
 */
public class GamesSoodex {
    private final int gameId;
    private final String name, storePackage, reviews, shortDescription;

    // throws IllegalArgumentException for the running game or an id not in the catalogue
    public GamesSoodex(Context context, int gameId, int currentGameId) {
        // The running game maps to null, so it fails with the same exception as an id missing from
        // the catalogue.
        String[] fields = gameId == currentGameId ? null : find(context, gameId);
        if (fields == null) throw new IllegalArgumentException("No such game: " + gameId);
        this.gameId = gameId;
        name = fields[1];
        storePackage = fields[2];
        reviews = fields[3];
        shortDescription = fields[4];
    }

    private static String[] find(Context context, int gameId) {
        for (String record : context.getResources().getStringArray(R.array.MG_games)) {
            // split drops trailing empty fields, so every record needs five fields with a
            // non-empty last one before fields[4] is read.
            String[] fields = record.split("\\|");
            // A non-numeric id throws NumberFormatException.
            if (Integer.parseInt(fields[0]) == gameId) return fields;
        }
        return null;
    }

    // the catalogue's game after the running one (the first one after the last)
    public static GamesSoodex next(Context context, int currentGameId) {
        String[] games = context.getResources().getStringArray(R.array.MG_games);
        // Index stays 0 when no id is greater, so the search wraps to the first record. With ids
        // 1, 3, 7: current 3 gives 7, current 7 gives 1.
        int index = 0;
        for (int i = 0; i < games.length; i++)
            if (Integer.parseInt(games[i].split("\\|")[0]) > currentGameId) { index = i; break; }
        // Needs at least one record. With a catalogue holding only the running game, the
        // constructor throws.
        return new GamesSoodex(context, Integer.parseInt(games[index].split("\\|")[0]), currentGameId);
    }

    public int getGameId() { return gameId; }

    public String getName() { return name; }

    public String getStorePackage() { return storePackage; }

    public String getReviews() { return reviews; }

    public String getShortDescription() { return shortDescription; }
}
