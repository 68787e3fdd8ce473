/*
 * Runs the top header bar: a left button, a right button with a logo and an optional label, and
 * title, icon and logo views that it looks up in the activity. The click listeners are read in
 * onCreateView, so they must be set before it runs. setHeaderTitle and setHeaderLogo shut each
 * other out: showing a title hides the logo, and showing a logo hides the title. closeDetails
 * forwards to the MainActivity.OnCloseClick set through setCloseButton.
 */
package ch.sydelin.tvplus.states;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.StateManager;
import ch.sydelin.tvplus.utils.FontHandler;

public class HeaderFragment extends Fragment implements StateManager.HeaderListener {

    private RelativeLayout relativeLayout;
    private ImageView menuLeftButton;
    private ImageButton menuRightButtonLogo;
    private FrameLayout menuRightButtonLayout;
    private TextView menuRghBtnLabel;
    private MainActivity.OnCloseClick onCloseClick;
    private View.OnClickListener onLeftClick;
    private View.OnClickListener onRightClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        relativeLayout = (RelativeLayout) inflater.inflate(R.layout.header, container, false);
        menuLeftButton = (ImageView) relativeLayout.findViewById(R.id.menuLeftButton);
        // A listener set after this point has no effect on the button that already exists.
        menuLeftButton.setOnClickListener(onLeftClick);
        menuRightButtonLayout = (FrameLayout) relativeLayout.findViewById(R.id.menuRightButtonLayout);
        menuRightButtonLayout.setOnClickListener(onRightClick);
        menuRightButtonLogo = (ImageButton) relativeLayout.findViewById(R.id.menuRightButtonLogo);
        // The label is looked up inside the right button's layout, so it is part of that clickable
        // area.
        menuRghBtnLabel = (TextView) menuRightButtonLayout.findViewById(R.id.menuRightButtonLabel);
        menuRghBtnLabel.setTypeface(FontHandler.getTFBold());
        return relativeLayout;
    }

    @Override
    public void setHeaderTitle(int logoRes, int logoW, int logoH, String title) {
        // These views belong to the activity's layout, not this fragment's, so the fragment must
        // be attached. Only headerTitle is null-checked; the two icons are expected to exist
        // whenever it does.
        ImageView headerIcon = (ImageView) getActivity().findViewById(R.id.headerIcon);
        ImageView tippsIcon = (ImageView) getActivity().findViewById(R.id.tippsIcon);
        TextView headerTitle = (TextView) getActivity().findViewById(R.id.headerTitle);

        if (headerTitle != null) {
            headerTitle.setTypeface(FontHandler.getTFBold());
            // setHeaderLogo uses this branch by calling setHeaderTitle(-1, 0, 0, null), which
            // hides the title and both icons.
            if (title == null || logoRes < 0) {
                headerTitle.setVisibility(View.GONE);
                headerIcon.setVisibility(View.GONE);
                tippsIcon.setVisibility(View.GONE);
            } else {
                // The value -1 only hides the logo. setHeaderLogo calls back into setHeaderTitle
                // only for values above zero, so the two methods never loop.
                setHeaderLogo(-1);
                headerTitle.setVisibility(View.VISIBLE);
                headerTitle.setText(title);

                // These two menu icons are shown in tippsIcon. Every other resource goes to
                // headerIcon.
                if (logoRes == R.drawable.menue_tele_icon || logoRes == R.drawable.menue_timemachine_icon) {
                    tippsIcon.setVisibility(View.VISIBLE);
                    tippsIcon.setImageResource(logoRes);
                    headerIcon.setVisibility(View.GONE);
                } else {
                    headerIcon.setVisibility(View.VISIBLE);
                    headerIcon.setImageResource(logoRes);
                    tippsIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setHeaderLogo(int res) {
        if (getActivity() != null) {
            ImageView logoView = (ImageView) getActivity().findViewById(R.id.logo);
            if (logoView != null) {
                // A value of zero or less hides the logo.
                if (res > 0) {
                    setHeaderTitle(-1, 0, 0, null);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageResource(res);
                } else {
                    logoView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void showHeaderButton(boolean show) {
        // Both views are set in onCreateView, so this check only makes sure the view has been
        // created.
        if (menuRightButtonLogo != null) {
            menuRightButtonLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setButtonLogo(final Bitmap bmp) {
        if (getActivity() != null) {
            // This is the only setter here that posts to the UI thread, so it is the one that may
            // be called from a background thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuRightButtonLogo.setImageBitmap(bmp);
                }
            });
        }
    }

    @Override
    public void showTitleOnButton(boolean show, final String title) {
        // The button is shown even when the label is being hidden.
        showHeaderButton(true);
        if (show) {
            menuRghBtnLabel.setVisibility(View.VISIBLE);
            menuRghBtnLabel.setText(title);
        } else {
            menuRghBtnLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void closeDetails(Fragment fragment) {
        // This throws NullPointerException if setCloseButton has not been called.
        onCloseClick.onClick(fragment);
    }

    /**
     * Has to be called before {@link #onCreateView}, where the listener is attached.
     *
     * @param onLeftBtnClick the listener
     */
    public void setLeftButtonListener(View.OnClickListener onLeftBtnClick) {
        onLeftClick = onLeftBtnClick;
    }

    /**
     * Has to be called before {@link #onCreateView}, where the listener is attached.
     *
     * @param onRightBtnClick the listener
     */
    public void setRightButtonListener(View.OnClickListener onRightBtnClick) {
        onRightClick = onRightBtnClick;
    }

    /**
     * @param onCloseClick the listener
     */
    public void setCloseButton(MainActivity.OnCloseClick onCloseClick) {
        this.onCloseClick = onCloseClick;
    }
}
