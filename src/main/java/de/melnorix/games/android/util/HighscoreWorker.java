package de.melnorix.games.android.util;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.melnorix.games.android.lines.LinesActivity;

/**
 * Periodic background work scheduled by LinesActivity.onResume: syncs the app's highscore storage
 * with the online highscore service.
 */
public class HighscoreWorker extends Worker {

    public HighscoreWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Uses the static storage that LinesActivity holds. The worker gets no activity, so that
        // field must already be set when WorkManager runs it.
        new HighscoreActivator(getApplicationContext(), LinesActivity.highscoreStorage).doUpdate();
        // Success is reported once doUpdate returns, so WorkManager schedules no retry and the
        // next run follows the period.
        return Result.success();
    }
}
