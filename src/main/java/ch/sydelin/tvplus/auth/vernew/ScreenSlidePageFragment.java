/*
 * Builds one page of a slide pager from a page number stored in the fragment arguments. Pages 1
 * and 2 are plain layouts, and any other number picks a page from TrialState. A finished trial
 * gives a page with no actions. A trial that has started but not finished shows the minutes left
 * and a button that goes straight to video. Otherwise a button registers a trial user, and
 * RegisterTrialUserTask reports back through onResult. There an OK status loads streams before
 * going to video, and the other statuses close the loading dialog and show an error.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.model.FrontNavigationCallback;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.tasks.settings.GetUserListener;
import ch.sydelin.tvplus.tasks.settings.RegisterTrialUserTask;
import ch.sydelin.tvplus.utils.TrialState;

public class ScreenSlidePageFragment extends Fragment implements
		GetUserListener {

	/**
	 * Key under which create stores the page number in the arguments bundle.
	 */
	public static final String ARG_PAGE = "page";

	private int mPageNumber;

	private FrontNavigationCallback callback;

	public void setCallback(FrontNavigationCallback callback) {
		this.callback = callback;
	}

	/**
	 * The page number goes into the arguments bundle, which the framework keeps with the fragment;
	 * the callback is held only in a field.
	 */
	public static ScreenSlidePageFragment create(int pageNumber,
			FrontNavigationCallback callback) {

		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		fragment.setCallback(callback);

		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an arguments bundle as create supplies; a bundle without ARG_PAGE yields 0, which
		// onCreateView treats like any page other than 1 or 2.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = null;
		// Read each time the view is built, so the page shown reflects the trial state at that
		// moment.
		TrialState trialState = TrialState.newInstance();

		switch (mPageNumber) {
		case 1: {
			rootView = inflater.inflate(
					R.layout.fragment_front_slide1, container, false);
		}
			break;
		case 2: {
			rootView = inflater.inflate(
					R.layout.fragment_front_slide2, container, false);
		}
			break;
		default: {

			// Finished is checked first, so a trial that is both started and finished gets the
			// final page.
			if (trialState.isTrialFinished()) {
				rootView = create03Page(inflater, container);
			} else if (trialState.isTrialStartedButNotFinished()) {
				rootView = create02Page(inflater, container);
			} else {
				rootView = create01Page(inflater, container);
			}
		}
			break;
		}

		return rootView;
	}

	private View create01Page(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView;
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_front_slide01,
				container, false);

		Button testBtn = (Button) rootView.findViewById(R.id.testButton);
		testBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog is closed in onResult for every status except OK, which navigates
				// away once streams are loaded.
				callback.showLoadingDialog();
				// The trial is marked running before the registration result is known.
				TrialState.newInstance().setTrialRunning(true);
				(new RegisterTrialUserTask(ScreenSlidePageFragment.this))
						.execute();
			}
		});

		return rootView;
	}

	private View create02Page(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView;
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_front_slide02,
				container, false);

		final TrialState trialState = TrialState.newInstance();

		long mins = trialState.getPendingMinutes();

		String txt = getResources().getString(
				R.string.front_text_02_welcome_txt_body);
		TextView infoTxt = (TextView) rootView
				.findViewById(R.id.welcomeTxtBody);
		// The placeholder is replaced with the minute count; with 12 minutes pending, "%@" in the
		// string becomes "12".
		infoTxt.setText(txt.replace("%@", String.valueOf(mins)));

		Button testBtn = (Button) rootView.findViewById(R.id.testButton);
		testBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trialState.setTrialRunning(true);
				// Continues an existing trial, so no registration request is made.
				callback.navigateToVideoActivity();
			}
		});

		return rootView;
	}

	private View create03Page(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView;
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_front_slide03,
				container, false);
		// The finished-trial page gets no listeners.
		return rootView;

	}

	@Override
	public void onResult(RespStatus result) {
		// Called with the result of RegisterTrialUserTask, for which this fragment is the
		// listener.
		switch (result) {
		case OK: {
			// The loading dialog is not closed here; navigation happens only after loadStreams
			// reports completion.
			callback.loadStreams(new StreamsLoader.StreamsCallback() {
				@Override
				public void onCompleted() {
					callback.navigateToVideoActivity();
				}
			});
		}
			break;
		case FAILED:
		case USER_NOT_FOUND:
			callback.closeLoadingDialog();
			// a screen that was left shows no toast
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.auth_failed,
						Toast.LENGTH_LONG).show();
			}

			break;
		case NO_CONNECTION: {
			callback.closeLoadingDialog();
			callback.displayNetErrDlg();
		}
			break;
		case GENERAL_ERROR: {
			callback.closeLoadingDialog();
			callback.displayGenErrDlg();
		}
			break;

		// Any other status only closes the loading dialog.
		default:
			callback.closeLoadingDialog();
			break;
		}
	}

	public int getPageNumber() {
		return mPageNumber;
	}
}
