package de.melnorix.games.android.lines;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * list adapter for highscore list
 */
public class HighscoreAdapter extends BaseAdapter {
	private static final String LOG_TAG = HighscoreAdapter.class.getName();
	/**
	 * list of hhighscore items to show
	 */
	private List<HighscoreEntry> list;

	private final Context context;

	private final DateFormat dateFormat;
	private final CurrentScoreProvider currentScoreProvider;

	public static class ViewHolder {
		public final
		TextView name;
		public final
		TextView date;
		public final
		TextView position;
		public final
		TextView points;
		public final
		TextView duration;

		public ViewHolder(final View parent) {
			name = parent.findViewById(R.id.highscore_list_name);
			date = parent.findViewById(R.id.highscore_list_date);
			position = parent.findViewById(R.id.highscore_list_position);
			points = parent.findViewById(R.id.highscore_list_points);
			duration = parent.findViewById(R.id.highscore_list_additional);

		}
	}


	public HighscoreAdapter(List<HighscoreEntry> list, Context context, CurrentScoreProvider currentScoreProvider) {
		this.list = list;
		this.context = context;
		this.currentScoreProvider = currentScoreProvider;
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
	}

	/**
	 * The extra row is where the current score is shown, placed among the list entries according
	 * to its points.
	 */
	@Override
	public int getCount() {
		// add one for actual entry
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position < list.size()) {
			return list.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View result, final ViewGroup viewGroup) {
		final long actual = currentScoreProvider.getCurrentScore();
		// lot of exceptional cases
		// special treatment for last entry: we have not yet reached it
		final HighscoreEntry actualEntry, prevEntry;
		// At position list.size() there is no entry, and at position 0 there is no previous entry;
		// both are null in those cases.
		if (position < list.size()) {
			actualEntry = list.get(position);
		} else {
			actualEntry = null;
		}
		if (position > 0) {
			prevEntry = list.get(position - 1);
		} else {
			prevEntry = null;
		}
		// index 0 , we got nothing yet
		if ((prevEntry == null && actualEntry == null) ||
				// index 0, first item on list is not more than ours
				(prevEntry == null && actualEntry.getPoints() <= actual) ||
				// last item, we are larger than in list
				(actualEntry == null && prevEntry.getPoints() > actual) ||
				// actual entry and prev entry stand apart
				(actualEntry != null && prevEntry != null) && prevEntry.getPoints() > actual && actualEntry.getPoints() <= actual)
        {
        // insert actual entry at this position
        result = LayoutInflater.from(context).inflate(R.layout.actual_score_entry, viewGroup, false);
        final TextView points = result.findViewById(R.id.higscore_actual_score);
        points.setText("" + actual);
    } else {
            // entry from list
            // make sure that we use entry resident in list

            HighscoreEntry entry = actualEntry == null ? prevEntry : actualEntry;
            entry = entry.getPoints() > actual ? entry : prevEntry;
			// Only views inflated as regular rows are reused, since the current score row has a
			// different layout and no ViewHolder.
			if (result == null || result.getId() != R.id.regular_highscore_view) {
                // inflate new view
                result = LayoutInflater.from(context).inflate(R.layout.highscore_list_entry, viewGroup, false);
                // setup associated view holder
                result.setTag(new ViewHolder(result));
            }

			configureRegularHighscoreView(position, result, entry);

		}
		// return view back to caller when we are done
		return result;
	}

	/**
	 * Expects a view whose tag is a ViewHolder, as set up in getView.
	 */
	void configureRegularHighscoreView(final int position, View result, final HighscoreEntry entry) {
		final ViewHolder viewHolder = (ViewHolder) result.getTag();
		viewHolder.name.setText(entry.getName());
		viewHolder.date.setText(dateFormat.format(new Date(entry.getTime())));
		viewHolder.position.setText((position + 1) + ".");
		viewHolder.points.setText("" + entry.getPoints());
		// The duration is stored in milliseconds and formatElapsedTime takes seconds.
		viewHolder.duration.setText(DateUtils.formatElapsedTime(entry.getDuration() / 1000L) + ", " +
				entry.getBalls() + ", " + entry.getTurns());
	}

	public List<HighscoreEntry> getList() {
		return list;
	}

	public void setList(List<HighscoreEntry> list) {
		this.list = list;
	}
}
