/*
 * Shows the current and next TV show for the selected stream and copies the current show into
 * SampleMediaInfo. The work starts in fetchEpgs: it installs a layout listener, then either clears
 * the footer and runs an EpgGetTask or reuses the shows it already has. The task's callbacks
 * compare the stream in each result with the listener's current stream, so a result for a stream
 * that is no longer selected clears the views instead of filling them. When a current show
 * arrives, its end time schedules a runnable that only sets isEpgToReload; any refetch is left to
 * callers. onAttach must run before anything else, because it sets the listener and loads the
 * shared strings.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.gfx.ImageDownloader;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.ChannelListener;
import ch.sydelin.tvplus.services.DataService;
import ch.sydelin.tvplus.tasks.EpgGetTask;
import ch.sydelin.tvplus.utils.BmpUtils;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TextUtils;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;
import com.cylatra.tv.utils.SampleMediaInfo;

import java.util.Calendar;

public class FooterFragment extends Fragment {

    /**
     * 7200 seconds is two hours. updateTime shows a countdown only for a next show that starts
     * within this window.
     */
    private final long SHOW_START_MAX_SECONDS = 7200l;
    /**
     * These three strings are static, so every instance shares them, and each onAttach reloads
     * them. In the two time strings, "%@" is replaced by a number of minutes.
     */
    private static String timeRemaining;
    private static String timeToShow;
    private static String loading;
    /**
     * setText treats this value as a clear request, and a clear request can hide the whole footer
     * layout.
     */
    private final String EMPTY_STR = "";
    private ChannelListener mListener;
    private ImageView preview;
    private TextView currentShowTxtView;
    private TextView nextShowTxtView;
    private TextView nextShowInTxtView;
    private TextView currentShowTimView;
    private TextView nextShowTimView;
    private LinearLayout layout;
    private ImageView infoButton;
    /**
     * The refresh runnable sets this flag when the current show ends. A new current show or an
     * error clears it again.
     */
    private boolean isEpgToReload = false;
    private EPGRefreshRunnable refreshRnbl = null;
    /**
     * The listener is kept so that the next fetchEpgs call can remove it before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * The info button, the no-fetch branch of fetchEpgs and the seek bar subclass all read this
     * show.
     */
    private TVShowInt currentTvShow = null;
    private TVShowInt nextTvShow = null;

    /**
     * A Handler created this way is tied to the looper of the thread that constructs the fragment,
     * and the refresh runnable runs on that thread.
     */
    private Handler refreshHndlr = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // ChannelListener.
        mListener = (ChannelListener) activity;
        timeToShow = getString(R.string.time_to_show);
        timeRemaining = getString(R.string.time_remaining);
        loading = getString(R.string.loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (LinearLayout) inflater.inflate(R.layout.footer, container, false);
        preview = (ImageView) layout.findViewById(R.id.preview);
        currentShowTxtView = (TextView) layout.findViewById(R.id.current_show_txt);
        currentShowTxtView.setTypeface(FontHandler.getTFBold());
        currentShowTimView = (TextView) layout.findViewById(R.id.current_show_tim);
        currentShowTimView.setTypeface(FontHandler.getTFBold());
        nextShowTxtView = (TextView) layout.findViewById(R.id.next_show_txt);
        nextShowTxtView.setTypeface(FontHandler.getTFRoman());
        nextShowInTxtView = (TextView) layout.findViewById(R.id.next_show_in_txt);
        nextShowInTxtView.setTypeface(FontHandler.getTFRoman());
        nextShowTimView = (TextView) layout.findViewById(R.id.next_show_tim);
        nextShowTimView.setTypeface(FontHandler.getTFRoman());
        infoButton = (ImageView) layout.findViewById(R.id.infoButton);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until a current show is known. It opens the detail state
                // with that show's id.
                if (currentTvShow != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong(EPGDetailFragment.ARG_SHOW, currentTvShow.getId());
                    FooterFragment.this.mListener.setState(States.EPG_DETAIL, bundle, true);
                }
            }
        });
        return layout;
    }

    /**
     * This method is synchronized on the fragment and does nothing when selStream is null. Passing
     * true for channelChanged always starts a new fetch.
     */
    public synchronized void fetchEpgs(final StreamInt selStream, boolean channelChanged) {
        if (selStream != null) {
            final ViewTreeObserver obs = nextShowInTxtView.getViewTreeObserver();
            // Sizes the next-show title to fit beside the countdown, keeping a 50 px gap. For
            // example, 600 - 150 - 50 leaves a maximum width of 400. It then calls the
            // onGlobalLayout hook. Only one such listener is ever registered.
            obs.removeGlobalOnLayoutListener(layoutListener);
            obs.addOnGlobalLayoutListener(layoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int currentShowTxtViewW = currentShowTxtView.getWidth();
                            nextShowTxtView.setMaxWidth(currentShowTxtViewW - nextShowInTxtView.getWidth() - 50);
                            FooterFragment.this.onGlobalLayout();
                        }
                    }
            );

            // The task reports back through these callbacks. They only queue view changes, because
            // setText and setVisibility post their work to the UI thread.
            final EpgGetTask epgGet = new EpgGetTask(selStream, new EpgGetTask.EpgCallback() {

                @Override
                public synchronized void onNextShow(StreamInt stream, TVShowInt next) {
                    if (!isDetached()) {

                        // A result is used only if it matches the stream that is selected now. A
                        // result for another stream, or a null result, clears the next-show views.
                        if ((next != null && stream != null) && (getStream() != null && stream.getId().equals(getStream().getId()))) {
                            setText(nextShowTimView, TextUtils.getReadableT(next.getStart_utc()));
                            setText(nextShowTxtView, next.getTitle());
                            nextTvShow = next;
                            // Now that nextTvShow is set, updateTime can fill in the countdown
                            // text.
                            updateTime();
                        } else {
                            setText(nextShowTimView, EMPTY_STR);
                            setText(nextShowTxtView, EMPTY_STR);
                            setText(nextShowInTxtView, EMPTY_STR);
                            setNextShow(null);
                        }
                    }
                }

                @Override
                public synchronized void onCurrentShow(StreamInt stream, TVShowInt current) {
                    if (!isDetached()) {
                        if ((current != null && stream != null) && (getStream() != null && stream.getId().equals(getStream().getId()))) {
                            // A fresh current show means the data is up to date, so the reload
                            // flag is cleared until the new show's end time passes.
                            isEpgToReload = false;
                            preview.setTag(null);

                            ImageDownloader downloader = new ImageDownloader();
                            // getResources throws when the fragment is not attached, so the
                            // download is skipped in that case. The nopic_list bitmap is passed to
                            // the downloader together with the image id.
                            if (hasResources()) {
                                downloader.download(new Long[]{current.getImageId()}, preview, BitmapFactory.decodeResource(getResources(), R.drawable.nopic_list), getActivity(), false);
                            }
                            setText(currentShowTimView, TextUtils.getReadableT(current.getStart_utc()));
                            setText(currentShowTxtView, current.getTitle());
                            // The show's end time is in UTC seconds. When it passes, the reload
                            // flag is set.
                            scheduleEPGRefresh(current.getEnd_utc());
                            setVisibility(infoButton, View.VISIBLE);
                        } else {
                            setText(currentShowTxtView, EMPTY_STR);
                            setText(currentShowTimView, EMPTY_STR);
                            // Setting current to null here makes the setCurrShow call below clear
                            // both the stored show and the media info.
                            current = null;
                        }
                        // This also runs for a stale or null result, which resets the current show
                        // and the media info to null.
                        setCurrShow(current);
                    }
                }

                @Override
                public void onError(StreamInt stream) {
                    if (!isDetached()) {
                        // Unlike the other two callbacks, this one does not check the stream. It
                        // clears everything and makes the info button INVISIBLE, which keeps its
                        // space, whereas fetchEpgs uses GONE.
                        isEpgToReload = false;
                        setText(currentShowTxtView, EMPTY_STR);
                        setText(nextShowTxtView, EMPTY_STR);
                        setText(nextShowInTxtView, EMPTY_STR);
                        setText(currentShowTimView, EMPTY_STR);
                        setText(nextShowTimView, EMPTY_STR);
                        setVisibility(infoButton, View.INVISIBLE);
                        setNextShow(null);
                        setCurrShow(null);
                    }
                }
            });

            // The text is read before anything is cleared, so it still shows whether an earlier
            // fetch left the loading message in place.
            String currTxt = currentShowTxtView.getText().toString();

            setText(nextShowTxtView, "");
            setText(nextShowInTxtView, "");
            // While data is loading, the media info falls back to the default image.
            setMmData(null, null);

            // A fetch starts when the channel changed, when the footer is empty, or when it still
            // shows the loading message. In the loading case the reset below is skipped, so the
            // message stays and the task simply runs again.
            if (channelChanged || currTxt.equals(EMPTY_STR) || currTxt.equals(loading)) {

                if (!currTxt.equals(loading)) {
                    setText(currentShowTimView, EMPTY_STR);

                    // blacklisted channels deliver no EPG data
                    if (DataService.isBLacklisted(selStream.getChannelId())) {
                        setText(currentShowTxtView, EMPTY_STR);
                    } else {
                        setText(currentShowTxtView, loading);
                    }

                    setText(nextShowTimView, EMPTY_STR);
                    setText(nextShowTxtView, EMPTY_STR);
                    setText(nextShowInTxtView, EMPTY_STR);
                    setNextShow(null);
                    preview.setImageBitmap(null);
                    setVisibility(infoButton, View.GONE);
                }

                // Results come back through the three callbacks defined above.
                epgGet.execute();
            } else {
                // no fetch runs: the kept shows are given back to the media info and the next show
                setMmData(selStream, currentTvShow);
                updateTime();
            }
        }
    }

    /**
     * This hook runs after every layout pass of the footer and does nothing here. SeekBarFragment
     * overrides it to move its bar.
     */
    protected void onGlobalLayout() {
    }

    /**
     * getResources throws IllegalStateException while the fragment is not attached to an activity.
     * Catching it turns that case into false.
     */
    private boolean hasResources() {
        boolean resourcesAvailable;
        try {
            getResources();
            resourcesAvailable = true;
        } catch (IllegalStateException ex) {
            resourcesAvailable = false;
        }
        return resourcesAvailable;
    }

    /**
     * The text depends on time. If the next show starts in 1800 seconds, "%@" in timeToShow
     * becomes 30. If it starts in 8000 seconds, which is more than 7200, no time is shown. If it
     * has already started and 600 seconds remain, "%@" in timeRemaining becomes 10.
     */
    public void updateTime() {
        if (nextShowTxtView != null) {
            if (nextTvShow == null) {
                setText(nextShowTxtView, EMPTY_STR);
                setText(nextShowInTxtView, EMPTY_STR);
            } else {
                Calendar now = Calendar.getInstance();
                // Show times are UTC seconds, so now is also converted to seconds. Dividing by 60
                // and casting to int truncates, so 119 seconds gives 1 minute.
                float secondsTillStart = nextTvShow.getStart_utc() - now.getTimeInMillis() / 1000;

                float secondsRemaining = nextTvShow.getEnd_utc() - now.getTimeInMillis() / 1000;

                String title = nextTvShow.getTitle();
                String time = null;
                if (secondsTillStart > 0) {
                    if (secondsTillStart <= SHOW_START_MAX_SECONDS) {
                        time = "  \u2022  " + timeToShow.replace("%@", ((int) (secondsTillStart / 60)) + "");
                    }
                } else {
                    if (secondsRemaining > 0) {
                        time = "  \u2022  " + timeRemaining.replace("%@", ((int) (secondsRemaining / 60)) + "");
                    }
                }
                // A next show that has already ended, or that starts more than two hours away,
                // gets an empty time part.
                if (time == null) {
                    time = EMPTY_STR;
                }

                setText(nextShowTxtView, title);
                setText(nextShowInTxtView, time);
            }
        }
    }

    /**
     * Runs on the UI thread and is dropped if the fragment has no activity. An empty string hides
     * the whole footer unless a current show is still shown, and any other text shows it again.
     */
    protected void setText(final TextView tView, final String txt) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both conditions are checked when the runnable runs, before this text is set.
                    // For example, clearing nextShowTxtView while the current title still has text
                    // keeps the footer visible.
                    if (EMPTY_STR.equals(txt) && (tView == currentShowTxtView || currentShowTxtView.length() == 0)) {
                        layout.setVisibility(View.GONE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                    }
                    tView.setText(txt);
                }
            });
        }
    }

    /**
     * Like setText, this posts to the UI thread and does nothing when there is no activity, so it
     * is safe to call from the task's callbacks.
     */
    protected void setVisibility(final View v, final int visibility) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Any pending refresh is cancelled first, so only one can ever be queued. With an end time
     * 1000 seconds from now, the delay is 1,000,000 ms. An end time that has already passed posts
     * the runnable without delay.
     */
    protected synchronized void scheduleEPGRefresh(long refreshAt) {
        if (refreshRnbl != null) {
            refreshHndlr.removeCallbacks(refreshRnbl);
        }

        refreshRnbl = new EPGRefreshRunnable();

        final long DELTA = refreshAt * 1000 - System.currentTimeMillis();

        refreshHndlr.postDelayed(refreshRnbl, DELTA);
    }

    protected void setCurrShow(TVShowInt tvShow) {
        // The media info is updated with the listener's current stream before the show is stored.
        setMmData(getStream(), tvShow);
        this.currentTvShow = tvShow;
    }

    protected TVShowInt getCurrShow() {
        return this.currentTvShow;
    }

    protected TVShowInt getNextShow() {
        return this.nextTvShow;
    }

    protected void setNextShow(TVShowInt tvShow) {
        this.nextTvShow = tvShow;
    }

    /**
     * When c is not null, s must not be null either, because its name forms the title as "stream
     * name: show title". The "%@" in the image URL template is replaced by the show's image id. A
     * null c resets the media info to the default image.
     */
    protected void setMmData(StreamInt s, TVShowInt c) {
        final String defImgUrl = PrefsHandler.getInstance().getNoEpgImageUrl();

        SampleMediaInfo.setDefaultImgUrl(defImgUrl);

        if (c != null) {
            String imgUrl = BmpUtils.getImageUrl(false);
            imgUrl = imgUrl.replace("%@", "" + c.getImageId());

            SampleMediaInfo.setMmData(s.getName() + ": " + c.getTitle(), c.getSubTitle(), EMPTY_STR, imgUrl, imgUrl);
        } else {
            SampleMediaInfo.setMmData(EMPTY_STR, EMPTY_STR, EMPTY_STR, defImgUrl, defImgUrl);
        }
    }

    public void setEpgToReload(boolean reload) {
        this.isEpgToReload = reload;
    }

    /**
     * Nothing in this class acts on this flag. It only reports it.
     */
    public boolean isEpgToReload() {
        return this.isEpgToReload;
    }

    private StreamInt getStream() {
        return mListener.getStream();
    }

    protected ChannelListener getChannelListener() {
        return mListener;
    }

    /**
     * The runnable only marks the data as stale. It runs on the thread that refreshHndlr was
     * created on.
     */
    private class EPGRefreshRunnable implements Runnable {
        @Override
        public synchronized void run() {
            isEpgToReload = true;
        }
    }
}
