/*
 * Retrofit declaration of the service's three calls. push posts one entry as the JSON body, pull
 * gets entries newer than lastsync sent as a query parameter, and shadow gets the shadow list.
 */
package de.melnorix.games.android.util;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths of the online highscore service, relative to HighscoreActivator's URL.
 */
public interface HighscoreBackend {

    @POST("push")
    Call<Void> push(@Body HighscoreEntry entry);

    @GET("pull")
    Call<List<HighscoreEntry>> pull(@Query("lastsync") long lastsync);

    @GET("shadow")
    Call<List<HighscoreEntry>> shadow();
}
