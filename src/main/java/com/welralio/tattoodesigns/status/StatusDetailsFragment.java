/*
 * Shows one status text with favourite, copy, share and send-to-app actions, plus optional next
 * and previous stepping through the list that StatusListFragment stored in MyApplication. onCreate
 * reads the arguments and tells the host StatusActivity whether to show its option item.
 * onCreateView copies the stored list and count, wires the buttons, then either binds the status
 * passed from a notification with navigation hidden, or shows the entry at the received position.
 * navigate moves statusPosition and rebinds statusData. bindStatus renders the title as HTML and
 * picks the favourite icon from StatusDatabase.
 */
package com.welralio.tattoodesigns.status;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.objects.StatusData;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.StatusActivity;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.ai.StatusDatabase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Objects;

public class StatusDetailsFragment extends Fragment {
    /**
     * Log tag for every Logger.debug call here, taken from the runtime class name.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Created in onCreateView; bindStatus and the favourite toggle call it, so neither may run
     * before the view is created.
     */
    private StatusDatabase statusDataStore;
    /**
     * The status on screen, set from the "status_data" argument or by navigate; while it is null,
     * returnStatusText does nothing.
     */
    private StatusData statusData;

    public DialogHelper dialogHelper = new DialogHelper();

    private boolean isSelect = false;

    private ImageView nextButton,previousButton;
    private ImageView favouriteButton,copyButton,shareButton,whatsappButton;
    private TextView statusText;

    /**
     * Set whenever the "notify_open" key is present, whatever its value.
     */
    private boolean isFromNotification = false;

    /**
     * statusPosition indexes statusList; statusCount is the total read from MyApplication and
     * bounds only showNext.
     */
    private int statusPosition = 0, statusCount = 0;
    /**
     * Filled by loadStatusList with the same element objects the application holds, so favourite
     * flags set here change those shared objects.
     */
    private ArrayList<StatusData> statusList = new ArrayList<>();

    public StatusDetailsFragment() {
    }

    /**
     * Reads the optional keys "status_data", "notify_open", "status_position" and "is_select" from
     * getArguments(). A missing key keeps the field default: no status, not from a notification, position 0,
     * not selecting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("status_data")) {
            String statusJson = getArguments().getString("status_data");
            statusData = new Gson().fromJson(statusJson, StatusData.class);
        }

        if (getArguments() != null && getArguments().containsKey("notify_open")) {
            String notificationTag = getArguments().getString("notify_open");
            Logger.debug(tag, "notify_open::" + notificationTag);

            // Together with a non-null statusData, this makes onCreateView show only that status
            // and hide navigation.
            isFromNotification = true;

            if (getActivity() instanceof StatusActivity) {
                StatusActivity statusActivity = (StatusActivity) getActivity();
                if (statusActivity != null) {
                    statusActivity.trackEvent("notify_open", "Shayari Details");
                }
            }
        }

        Logger.debug(tag, "is_from_notification::" + isFromNotification);

        // The flag is written before the achievement is logged, so logAchievement runs only while
        // the stored flag still reads false.
        if (!AppUtils.getBoolean(Objects.requireNonNull(getActivity()), "mobile_level_achieved", false)) {
            AppUtils.putBoolean(getActivity(), "mobile_level_achieved", true);

            if (getActivity() instanceof StatusActivity) {
                StatusActivity statusActivity = (StatusActivity) getActivity();
                if (statusActivity != null) {
                    statusActivity.logAchievement("Status Details");
                }
            }
        }

        if (getArguments() != null && getArguments().containsKey("status_position")) {
            // The position indexes statusList, so it must follow the order StatusListFragment
            // stored. It falls back to 0 when absent.
            statusPosition = getArguments().getInt("status_position", 0);
            Logger.debug(tag, "status_position::" + statusPosition);
        }

        if (getArguments() != null && getArguments().containsKey("is_select")) {
            isSelect = getArguments().getBoolean("is_select");
        }

        // In select mode the host's option item is shown; otherwise it is hidden.
        if (getActivity() instanceof StatusActivity) {
            StatusActivity statusActivity = (StatusActivity) getActivity();
            if (statusActivity != null) {
                if (isSelect) {
                    statusActivity.setOptionItemHidden(false);
                } else {
                    statusActivity.setOptionItemHidden(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(2131492939, container, false);

        // The store must exist before navigate or bindStatus below calls isFavourite.
        statusDataStore = new StatusDatabase(Objects.requireNonNull(getActivity()));

        // Loads the list before navigate(-2) looks up the entry at statusPosition; on an empty
        // list nothing is bound.
        loadStatusList(Objects.requireNonNull(getActivity()));

        statusText = (TextView) rootView.findViewById(R.id.status_text);
        statusText.setTypeface(AppUtils.getTypeface(Objects.requireNonNull(getActivity())));

        nextButton = (ImageView) rootView.findViewById(R.id.nextBT);
        nextButton.setOnClickListener(navigationListener);

        previousButton = (ImageView) rootView.findViewById(R.id.previousBT);
        previousButton.setOnClickListener(navigationListener);

        favouriteButton = (ImageView) rootView.findViewById(R.id.favoriteIV);
        favouriteButton.setOnClickListener(actionListener);

        copyButton = (ImageView) rootView.findViewById(R.id.copyIV);
        copyButton.setOnClickListener(actionListener);

        shareButton = (ImageView) rootView.findViewById(R.id.shareIV);
        shareButton.setOnClickListener(actionListener);

        whatsappButton = (ImageView) rootView.findViewById(R.id.whatsappIV);
        whatsappButton.setOnClickListener(actionListener);

        // With the notification flag but no status, the else branch runs and an entry from the
        // stored list is shown instead.
        if (statusData != null && isFromNotification) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            bindStatus();
        } else {
            // The preference counts as true when it has never been set, so navigation is visible
            // by default.
            if (AppUtils.getBoolean(Objects.requireNonNull(getActivity()), "set_shayari_next_previous", true)) {
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
            }
            // -2 matches no branch in navigate, so statusPosition keeps the received position and
            // that entry is shown. Passing 0 would jump to the first entry instead.
            navigate(-2);
        }

        return rootView;
    }

    /**
     * Matches the clicked view by identity against the fields assigned in onCreateView.
     */
    private View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == nextButton) {
                showNext();
            } else if (view == previousButton) {
                showPrevious();
            }
        }
    };

    /**
     * Hands the host the plain text now shown in statusText, after HTML rendering, and not the raw
     * title; nothing is sent when no status is set or the host is not a StatusActivity.
     */
    public void returnStatusText() {
        if (statusData != null) {
            if (getActivity() instanceof StatusActivity) {
                StatusActivity statusActivity = (StatusActivity) getActivity();
                if (statusActivity != null) {
                    statusActivity.returnStatusPath(statusText.getText().toString());
                }
            }
        }
    }

    /**
     * Needs a non-null statusData. From API 24 it uses the two-argument fromHtml with legacy mode;
     * older versions use the one-argument form.
     */
    private void bindStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusText.setText(Html.fromHtml(statusData.title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            statusText.setText(Html.fromHtml(statusData.title));
        }

        if (statusDataStore.isFavourite(statusData)) {
            favouriteButton.setImageResource(2131230925);
        } else {
            favouriteButton.setImageResource(2131230930);
        }
    }

    private void showNext() {
        // Bounds come from statusCount, the count stored with the list. With a total of 5, next
        // stops at position 4.
        if (statusPosition < (statusCount - 1)) {
            navigate(1);
        }
    }

    /**
     * At position 0 this does nothing, so the position never goes below 0 through this path.
     */
    private void showPrevious() {
        if (statusPosition > 0) {
            navigate(-1);
        }
    }

    /**
     * Any failure while reading from the application, such as a null list, is logged; the list is
     * then left empty and statusCount keeps its earlier value.
     */
    private void loadStatusList(Context context) {
        try {
            MyApplication myApplication = (MyApplication) context.getApplicationContext();
            statusList.clear();
            statusList.addAll(myApplication.getStatusList());
            statusCount = myApplication.getStatusCount();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * 1 steps forward, -1 steps back, 0 resets to the first entry, and any other value keeps the
     * position. The entry is bound only when the position is below the list size. For example,
     * with a size of 3, position 3 binds nothing and the screen keeps the previous status.
     */
    private void navigate(int navDirection) {
        try {
            if (navDirection == 1) {
                statusPosition = statusPosition + 1;
            } else if (navDirection == -1) {
                statusPosition = statusPosition - 1;
            } else if (navDirection == 0) {
                statusPosition = 0;
            }

            Logger.debug(tag, "startPos:" + statusPosition);
            Logger.debug(tag, "total:" + statusCount);

            if (statusList.size() > statusPosition) {
                statusData = statusList.get(statusPosition);
                bindStatus();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Dispatches by view identity to the favourite, copy, share and send-to-app actions.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == favouriteButton) {
                // The current state is read from the database, not from is_favourite; then the
                // field, the database and the icon are all switched together.
                if (statusDataStore.isFavourite(statusData)) {
                    statusData.is_favourite = false;
                    statusDataStore.removeFavourite(statusData);
                    favouriteButton.setImageResource(2131230930);
                } else {
                    statusData.is_favourite = true;
                    statusDataStore.saveFavourite(statusData);
                    favouriteButton.setImageResource(2131230925);
                }

            } else if (view == copyButton) {
                try {
                    // Copies the rendered plain text with a label from a string resource. A null
                    // clipboard or any other exception is caught and logged, and no toast appears.
                    ClipboardManager myClipboard = (ClipboardManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip = ClipData.newPlainText(getString(2131689604), statusText.getText().toString());
                    assert myClipboard != null;
                    myClipboard.setPrimaryClip(myClip);
                    Toast.makeText(Objects.requireNonNull(getActivity()), getString(2131689608), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.error(e);
                }

            } else if (view == shareButton) {
                if (getActivity() instanceof StatusActivity) {
                    StatusActivity statusActivity = (StatusActivity) getActivity();
                    if (statusActivity != null) {
                        // An empty package argument leaves the choice of target to shareStatus;
                        // the branch below passes a fixed package name instead.
                        String shareText = statusText.getText().toString() + "\n From : " + AppConstants.SHARE_FROM;
                        statusActivity.shareStatus(Objects.requireNonNull(getActivity()), shareText, "");
                    }
                }

            } else if (view == whatsappButton) {
                // The text is sent to the named package only if it is installed; otherwise a
                // message dialog is shown.
                if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.whatsapp")) {
                    if (getActivity() instanceof StatusActivity) {
                        StatusActivity statusActivity = (StatusActivity) getActivity();
                        if (statusActivity != null) {
                            String shareText = statusText.getText().toString() + "\n From : " + AppConstants.SHARE_FROM;
                            statusActivity.shareStatus(Objects.requireNonNull(getActivity()), shareText, "com.whatsapp");
                        }
                    }
                } else {
                    dialogHelper.showMessage(Objects.requireNonNull(getActivity()), getString(2131689615));
                }
            }
        }
    };

    /**
     * A fixed string, unlike the tag field, so it does not depend on the runtime class name.
     */
    public static String fragmentTag() {
        return "StatusDetailsFragment";
    }
}
