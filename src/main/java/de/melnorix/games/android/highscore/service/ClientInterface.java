package de.melnorix.games.android.highscore.service;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.util.Collection;

/**
 * Client of the online highscore service, as HighscoreService.doUpdate uses it.
 */
public interface ClientInterface {

    /**
     * Sends a single entry to the service.
     */
    void push(BaseHighscoreEntry highscoreEntry);

    /**
     * global entries whose time is after lastsync
     */
    Collection<? extends BaseHighscoreEntry> pull(long lastsync);

    /**
     * Entries for the shadow list, which the global page shows greyed among the global entries.
     */
    Collection<? extends BaseHighscoreEntry> shadow();
}
