/*
 * Loads streams from DataFacade filtered by language and search text, optionally sorts them, and
 * hands the list to a StreamsFetchedListener. doInBackground first assigns the cached streams,
 * then the filtered ones, then a sorted copy. Each assignment replaces the volatile list.
 * onPreExecute arms an 8 second timer that, if the task is still running, calls onPostExecute
 * early with whatever list holds at that moment and cancels the task. langs, searchStr and order
 * take effect only if set before doInBackground reads them.
 */
package ch.sydelin.tvplus.tasks;

import android.os.Handler;

import ch.sydelin.tvplus.comparators.BaseComparator;
import ch.sydelin.tvplus.comparators.MostLikedSortComparator;
import ch.sydelin.tvplus.comparators.MostWatchedSortComparator;
import ch.sydelin.tvplus.comparators.MySortComparator;
import ch.sydelin.tvplus.comparators.NormalSortComparator;
import ch.sydelin.tvplus.exceptions.ComparatorErrorExeption;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.StreamsFetchedListener;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import com.cylatra.model.dao.StreamInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamsGetTask extends AsyncTaskEx<Void, StreamInt, Boolean> {
	private static Logger logger = LoggerFactory.getLogger(StreamsGetTask.class);

	/**
	 * list is written in doInBackground and read by onPostExecute, including the early call from
	 * the timeout Runnable.
	 */
	private volatile List<StreamInt> list;
	private DataFacade dataFacade = DataFacade.getInstance();

	public StreamsGetTask(StreamsFetchedListener listener) {
		this.listener = listener;
	}

	/**
	 * Passed to postDelayed, so it is in milliseconds: 8 seconds.
	 */
	private final long TIMEOUT = 8000;
	private LANG[] langs = null;
	private String searchStr = null;
	private ORDER order = null;

	private StreamsFetchedListener listener;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A no-argument Handler posts to the Looper of the thread that runs onPreExecute.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// On timeout the listener may get the full cached list or the unsorted filtered
				// list, or onFailed if list is still null.
				if (StreamsGetTask.this.getStatus() == AsyncTaskEx.Status.RUNNING) {
					onPostExecute(true);
					cancel(true);
				}
			}
		}, TIMEOUT);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Assigning the cached list first means a timeout during the language query hands over all
		// cached streams instead of null.
		list = dataFacade.getAllStreamsCached();

		list = dataFacade.getStreamsByLanguage(langs, searchStr);

		// With no order set, the list keeps the order getStreamsByLanguage returned.
		if (order != null) {
			// The requested order is tried first and the rest are fallbacks, so the requested one
			// can be tried twice. A copy is sorted, so a list already handed over on timeout stays
			// as it was.
			list = sort(
					new ArrayList<StreamInt>(list),
					order,
					// remaining order possibilities
					ORDER.MOST_WATCHED,
					ORDER.MOST_LIKED,
					ORDER.MY,
					ORDER.NORMAL);
		}

		return true;
	}

	/**
	 * Tries each order in turn. ComparatorErrorExeption moves on to the next order, any other
	 * exception stops the loop, and success stops it too. For example, if MY throws
	 * ComparatorErrorExeption, MOST_WATCHED is tried next. Every exception is caught, so nothing
	 * is thrown despite the declaration.
	 */
	private List<StreamInt> sort(List<StreamInt> list, ORDER... orders) throws ComparatorErrorExeption {
		for (ORDER order : orders) {
			try {
				Collections.sort(list, order.getComparator());
				break;
			} catch (ComparatorErrorExeption e) {
				logger.info("ComparatorErrorExeption while sorting by " + order, e);
				continue;
			} catch (Exception e) {
				logger.info(e.getClass() + " while sorting by " + order + " with msg: " + e.getMessage(), e);
				break;
			}
		}
		return list;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		super.onPostExecute(b);
		if (listener != null) {
			// list is null only if no DataFacade call has assigned it yet or one returned null.
			if (list == null) {
				listener.onFailed();
			} else {
				// The task's hashCode is passed along with the list.
				listener.onStreamsFetched(list, this.hashCode());
			}
		}
	}

	public void setLangs(LANG[] langs) {
		this.langs = langs;
	}

	public void setOrder(ORDER order) {
		this.order = order;
	}

	public void setSearchStr(String searchStr) {
		this.searchStr = searchStr;
	}

	public enum LANG {
		/**
		 * toString gives the short code, so DE prints as "de".
		 */
		DE("de"), FR("fr"), EN("en"), IT("it"), OTHER("other");

		private String abr;

		private LANG(String abr) {
			this.abr = abr;
		}

		@Override
		public String toString() {
			return abr;
		}

		/**
		 * Each true flag adds its language. All false gives an empty set.
		 */
		public static Set<LANG> getSetByBools(boolean de, boolean fr, boolean en, boolean it, boolean oth) {
			Set<LANG> lang = new HashSet<LANG>();

			if (de) {
				lang.add(DE);
			}
			if (fr) {
				lang.add(FR);
			}
			if (en) {
				lang.add(EN);
			}
			if (it) {
				lang.add(IT);
			}
			if (oth) {
				lang.add(OTHER);
			}

			return lang;
		}

		public static Set<LANG> getAll() {
			Set<LANG> all = new HashSet<LANG>();
			all.add(DE);
			all.add(FR);
			all.add(EN);
			all.add(IT);
			all.add(OTHER);
			return all;

		}

		/**
		 * Same as getAll without OTHER.
		 */
		public static Set<LANG> getCommons() {
			Set<LANG> common = new HashSet<LANG>();
			common.add(DE);
			common.add(FR);
			common.add(EN);
			common.add(IT);
			return common;

		}
	}

	public enum ORDER {
		NORMAL, MY, MOST_LIKED, MOST_WATCHED, MANAGE_PROV;

		/**
		 * A new comparator is built on every call. Only MY, MOST_LIKED and MOST_WATCHED get
		 * reset(). MANAGE_PROV falls to the default and gets MostWatchedSortComparator without
		 * reset.
		 */
		public Comparator<? super StreamInt> getComparator() {
			BaseComparator comp;

			switch (this) {
			case NORMAL:
				comp = new NormalSortComparator();
				break;
			case MY:
				comp = new MySortComparator();
				comp.reset();
				break;
			case MOST_LIKED:
				comp = new MostLikedSortComparator();
				comp.reset();
				break;
			case MOST_WATCHED:
				comp = new MostWatchedSortComparator();
				comp.reset();
				break;
			default:
				comp = new MostWatchedSortComparator();
			}

			return comp;
		}

		/**
		 * MANAGE_PROV shares id 3 with MOST_WATCHED, so getOrderById(MANAGE_PROV.getId()) returns
		 * MOST_WATCHED.
		 */
		public int getId() {
			switch (this) {
			case NORMAL:
				return 0;
			case MY:
				return 1;
			case MOST_LIKED:
				return 2;
			case MOST_WATCHED:
			default:
				return 3;

			}
		}

		/**
		 * Any unknown id, for example 7, maps to MOST_WATCHED.
		 */
		public static ORDER getOrderById(int id) {
			switch (id) {
			case 0:
				return NORMAL;
			case 1:
				return MY;
			case 2:
				return MOST_LIKED;
			case 3:
				return MOST_WATCHED;
			default:
				return MOST_WATCHED;

			}
		}
	}
}
