/*
 * Hosts a menu of four mini-games, a leaderboard screen and a shared result dialog. The games are
 * a race to tap 1 to 50 in order, an odd-colour spotter, a colour finder and a card memory match.
 * Menu taps go through onClick to openGame, which puts one game fragment in the fragment host;
 * games report back through the ListActionCallback methods, where onRetry closes the game,
 * onItemAction opens ScoreFragment in the main container and onCancel closes it. Each game loads
 * the user's standing with getGame when its view is created, submits a GamePlay when a round ends,
 * and then shows ResultDialogFragment either at once or after a celebration animation. The
 * dialog's three buttons call back into the game's ActionHandler methods.
 */
package com.branenex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.branenex.model.Game;
import com.branenex.model.GamePlay;
import com.branenex.model.User;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.BillDataProvider;
import app.api.SocietyApi;
import feedback.FeedbackDialog;
import com.bumptech.glide.signature.ObjectKey;
import retrofit2.Call;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * The activity is the click listener for the sixteen menu views and the ListActionCallback that
 * every game and score fragment casts getActivity() to, so those fragments can only be hosted
 * here. It holds at most one game fragment and one score fragment reference; a null reference
 * means that screen is closed, and onBackPressed relies on this.
 */
public class GameZoneActivity extends BaseActivity implements View.OnClickListener, ListActionCallback {

    /**
     * Society id from the launching intent, 0 when the extra is absent, passed unchanged to every
     * game and score fragment.
     */
    private long societyId;
    /**
     * Created once in onCreate and returned by getRepository; the fragments route API error
     * messages through its showError.
     */
    private ErrorHandler uiHelper;
    /**
     * The game fragment currently in the fragment host, or null while the menu shows; openGame
     * replaces it and onRetry clears it.
     */
    private BaseFragment gameFragment;
    /**
     * The leaderboard fragment in the main container, or null; onItemAction sets it and onCancel
     * clears it.
     */
    private BaseFragment scoreFragment;

    /**
     * Container for game fragments; made visible before a game is added and set to GONE 300 ms
     * after one is removed.
     */
    private FrameLayout fragmentContainer;
    /**
     * Container for ScoreFragment; onItemAction replaces into its id, and onCancel hides it after
     * removal.
     */
    private FrameLayout mainContainer;

    /**
     * Reads the extras, offers the feedback dialog, wires the menu tiles and, when the showView
     * extra is non-empty, opens that game at once. A caller can therefore skip the menu by passing
     * match, color1, color2 or fast50.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_zone);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        this.societyId = intent.getLongExtra("societyId", 0L);
        String showView = intent.getStringExtra("showView");

        User currentUser = SessionHelper.loadUser(this);

        if (currentUser != null) {
            try {
                // Shown only to a signed-in user. It uses a threshold of 8, a message that
                // includes the user's name, and a mailto feedback URI. Any exception from building
                // or showing it is caught, so it cannot stop the rest of onCreate.
                new FeedbackDialog.Builder(this).setThreshold(8).setMessage(getString(R.string.feedback_request, currentUser.name)).setFeedbackUri(Uri.parse("mailto:support@app.example")).build().show();
            } catch (Exception ex) {
                // failed to open feedback form
            }
        }

        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentHost);
        mainContainer = (FrameLayout) findViewById(R.id.mainView);

        // Must exist before any fragment is added, since the games call getRepository().showError
        // from their error callbacks.
        uiHelper = new ErrorHandler(this);

        // Four views per game open the same game. onClick groups the ids in four sets. button1,
        // label1, latePayment and viewPolls open fast50. button2, flatLabel, chat and viewAccounts
        // open color1. button3, memberName, flatBox and viewChat open color2. icon, receiptNo,
        // visitorBox and viewDirectory open match. A new tile needs both a listener here and its
        // id in onClick.
        this.findViewById(android.R.id.button1).setOnClickListener(this);
        this.findViewById(R.id.label1).setOnClickListener(this);
        this.findViewById(R.id.latePayment).setOnClickListener(this);
        this.findViewById(R.id.viewPolls).setOnClickListener(this);
        this.findViewById(android.R.id.button2).setOnClickListener(this);
        this.findViewById(R.id.flatLabel).setOnClickListener(this);
        this.findViewById(R.id.chat).setOnClickListener(this);
        this.findViewById(R.id.viewAccounts).setOnClickListener(this);
        this.findViewById(android.R.id.button3).setOnClickListener(this);
        this.findViewById(R.id.memberName).setOnClickListener(this);
        this.findViewById(R.id.flatBox).setOnClickListener(this);
        this.findViewById(R.id.viewChat).setOnClickListener(this);
        this.findViewById(android.R.id.icon).setOnClickListener(this);
        this.findViewById(R.id.receiptNo).setOnClickListener(this);
        this.findViewById(R.id.visitorBox).setOnClickListener(this);
        this.findViewById(R.id.viewDirectory).setOnClickListener(this);

        // An unrecognised non-empty value matches no case in openGame and leaves the menu showing.
        if (showView != null && !showView.isEmpty()) {
            openGame(showView);
        }
    }

    /**
     * Closes any running game through onRetry before stopping, so a user who returns to the
     * activity sees the menu rather than a half-played round.
     */
    @Override
    public void onStop() {
        onRetry();
        super.onStop();
    }

    /**
     * Returns the activity itself as the BillDataProvider that fragments pass as the third
     * ApiCallback argument.
     */
    @Override
    public BillDataProvider getClient() {
        return this;
    }

    private void hideFragmentHost() {
        fragmentContainer.setVisibility(View.GONE);
    }

    /**
     * runOnUiThread runs the hide immediately when already on the UI thread and otherwise posts it
     * there.
     */
    private void hideFragmentHostOnUiThread() {
        getActivity().runOnUiThread(this::hideFragmentHost);
    }

    /**
     * Waits 300 ms and then hides the fragment host. onRetry schedules this on commit, so the
     * close transition has time to play before the container becomes GONE.
     */
    private void hideFragmentHostDelayed() {
        new Handler().postDelayed(this::hideFragmentHostOnUiThread, 300);
    }

    private void hideMainView() {
        mainContainer.setVisibility(View.GONE);
    }

    private void hideMainViewOnUiThread() {
        getActivity().runOnUiThread(this::hideMainView);
    }

    /**
     * The same 300 ms delayed hide as hideFragmentHostDelayed, applied to the score container;
     * onCancel schedules it.
     */
    private void hideMainViewDelayed() {
        new Handler().postDelayed(this::hideMainViewOnUiThread, 300);
    }

    /**
     * Each case shows the fragment host, replaces its content with a new game fragment and sets
     * the toolbar title, so reopening a game always starts a fresh round. commitAllowingStateLoss
     * lets this run after state has been saved without throwing, but such a change is not kept if
     * the activity is restored.
     */
    private void openGame(String view) {
        // Keys are compared exactly; any other string leaves the current screen unchanged.
        switch (view) {
            case "match":
            {
                fragmentContainer.setVisibility(View.VISIBLE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                gameFragment = MatchGameFragment.newInstance(societyId);
                transaction.replace(R.id.fragmentHost, gameFragment).commitAllowingStateLoss();

                setTitle("Match Up");
                break;
            }

            case "color1":
            {
                fragmentContainer.setVisibility(View.VISIBLE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                gameFragment = ColorPairFragment.newInstance(societyId);
                transaction.replace(R.id.fragmentHost, gameFragment).commitAllowingStateLoss();

                setTitle("Spot the Odd Color");
                break;
            }

            case "color2":
            {
                fragmentContainer.setVisibility(View.VISIBLE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                gameFragment = ColorFindFragment.newInstance(societyId);
                transaction.replace(R.id.fragmentHost, gameFragment).commitAllowingStateLoss();

                setTitle("Spot the Color");
                break;
            }

            case "fast50":
            {
                fragmentContainer.setVisibility(View.VISIBLE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                gameFragment = Fast50Fragment.newInstance(societyId);
                transaction.replace(R.id.fragmentHost, gameFragment).commitAllowingStateLoss();

                setTitle("Fastest Fifty");
                break;
            }
        }
    }

    /**
     * Closes the current game. It removes the fragment with a close transition, hides the host 300
     * ms after commit, clears gameFragment and restores the menu title. With no game open, only
     * the title is reset, which is what happens when onStop fires on the menu.
     */
    @Override
    public void onRetry() {
        if (gameFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.runOnCommit(this::hideFragmentHostDelayed);

            transaction.remove(gameFragment).commitAllowingStateLoss();
            // Cleared right away so that a second back press, or onStop, does not try to remove
            // the same fragment again.
            gameFragment = null;
        }

        setTitle(getString(R.string.title_activity_game_zone));
    }

    /**
     * Closes the leaderboard the same way onRetry closes a game, hiding the main container after
     * the delay; it returns early when no score screen is open.
     */
    @Override
    public void onCancel() {
        if (scoreFragment == null)
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.runOnCommit(this::hideMainViewDelayed);

        transaction.remove(scoreFragment).commitAllowingStateLoss();
        scoreFragment = null;
    }

    /**
     * Opens the leaderboard for one game. scoringType 1 makes ScoreFragment show milliseconds as
     * seconds. gameId is the number each game passes: 1 Fast50, 2 ColorPair, 3 ColorFind, 4 Match.
     * A second call replaces any score fragment already shown.
     */
    @Override
    public void onItemAction(int scoringType, long gameId) {
        mainContainer.setVisibility(View.VISIBLE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        scoreFragment = ScoreFragment.newInstance(scoringType, societyId, gameId);
        transaction.replace(mainContainer.getId(), scoreFragment).commitAllowingStateLoss();
    }

    @Override
    public ErrorHandler getRepository() {
        return uiHelper;
    }

    /**
     * Back closes the innermost screen first: the leaderboard if open, then the game. Only when
     * neither is open does the call reach the default handling.
     */
    @Override
    public void onBackPressed() {
        if (scoreFragment != null) {
            onCancel();
        } else if (gameFragment != null) {
            onRetry();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps each of the four tile groups to its game key; views outside the groups are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == android.R.id.button1 || id == R.id.label1 || id == R.id.latePayment || id == R.id.viewPolls) {
            openGame("fast50");
        } else if (id == android.R.id.button2 || id == R.id.flatLabel || id == R.id.chat || id == R.id.viewAccounts) {
            openGame("color1");
        } else if (id == android.R.id.button3 || id == R.id.memberName || id == R.id.flatBox || id == R.id.viewChat) {
            openGame("color2");
        } else if (id == android.R.id.icon || id == R.id.receiptNo || id == R.id.visitorBox || id == R.id.viewDirectory) {
            openGame("match");
        }
    }

    /**
     * Leaderboard for one game, with a global tab (scope 0) and a society tab (scope 1).
     * onCreateView reads the newInstance arguments, shows the signed-in user's photo and name, and
     * calls loadScores. Each tab click changes scope, restyles both tabs and reloads the list and
     * the user's own rank.
     */
    public static class ScoreFragment extends BaseFragment implements View.OnClickListener {

        /**
         * 1 shows scores as seconds converted from milliseconds; any other value shows them as
         * plain numbers, both here and in the adapter.
         */
        private int scoringType;
        private long societyId;
        private long gameId;
        /**
         * The hosting activity; its getRepository and getClient serve the callbacks, and its
         * onCancel closes this screen.
         */
        private ListActionCallback host;

        /**
         * Text colour of the unselected tab, resolved once from R.color.buttonTab.
         */
        private int inactiveTabColor;
        /**
         * 0 selects the global lists and rank, 1 the society ones. The callbacks read it again
         * when their replies arrive.
         */
        private int scope = 0;

        private Button globalTab;
        private Button societyTab;
        private GamePlayAdapter scoreAdapter;
        private TextView rankView;
        private TextView scoreView;

        /**
         * Builds two calls: getGame for the user's own rank and score, and either listGlobalScores
         * or listGameScores, with the arguments 0 and 10, for the list. Each call is wrapped in an
         * ApiCallback that is not kept; its handlers update the screen when the reply comes back.
         */
        private void loadScores() {
            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);

            Call<Game> thisCall = api.getGame(societyId, gameId);
            Call<List<GamePlay>> listCall;
            if (scope == 0) {
                listCall = api.listGlobalScores(societyId, gameId, 0, 10);
            } else {
                listCall = api.listGameScores(societyId, gameId, 0, 10);
            }

            // The list reply refills the adapter. hideSocietyName is true on the society tab,
            // timedScores follows scoringType, and notifyDataSetChanged is required because
            // setScores only assigns fields.
            new ApiCallback<List<GamePlay>>(listCall, getClientHolder(), host.getClient()) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    host.getRepository().showError(errorMessage);
                }

                @Override
                public void onSuccess(List<GamePlay> result) {
                    scoreAdapter.setScores(result, scope == 1, scoringType == 1);
                    scoreAdapter.notifyDataSetChanged();
                }
            };

            // This callback overrides only onSuccess and fills the user's own rank line.
            new ApiCallback<Game>(thisCall, getClientHolder(), host.getClient()) {
                @Override
                public void onSuccess(Game game) {
                    long score;
                    int rank;

                    // Takes the global or the society rank and score pair, according to the active
                    // tab.
                    if (scope == 0) {
                        rank = game.userGlobalRank;
                        score = game.userGlobalScore;
                    } else {
                        rank = game.userSocietyRank;
                        score = game.userSocietyScore;
                    }

                    // A rank of 0 or less is treated as not played and shows a dash. When played,
                    // a timed score of 12340 ms shows as 12.34 seconds, and an untimed score of 7
                    // shows as Score: 7.
                    if (rank > 0) {
                        rankView.setText(String.valueOf(rank));
                        if (scoringType == 1) {
                            scoreView.setText(String.format(Locale.US, "%.2f seconds", score / 1000.0f));
                        } else {
                            scoreView.setText("Score: " + score);
                        }
                    } else {
                        rankView.setText("-");
                        scoreView.setText("You have not played yet");
                    }
                }
            };
        }

        /**
         * Arguments go in a Bundle so they survive the fragment being recreated; onCreateView
         * reads them back with the same keys.
         */
        public static ScoreFragment newInstance(int scoringType, long societyId, long gameId) {
            ScoreFragment fragment = new ScoreFragment();

            Bundle args = new Bundle();
            args.putInt("scoringType", scoringType);
            args.putLong("societyId", societyId);
            args.putLong("gameId", gameId);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_game_score, container, false);

            // Without arguments the layout is returned unbound: no list, tabs, photo or request.
            Bundle args = getArguments();
            if (args == null)
                return rootView;

            scoringType = args.getInt("scoringType", 0);
            societyId = args.getLong("societyId", 0L);
            gameId = args.getLong("gameId", 0L);
            // The cast requires the hosting activity to implement ListActionCallback.
            host = (ListActionCallback)getActivity();

            ListView scoreList = (ListView) rootView.findViewById(android.R.id.list);
            scoreList.setAdapter(scoreAdapter = new GamePlayAdapter(getActivity()));

            inactiveTabColor = ContextCompat.getColor(getContext(), R.color.buttonTab);
            globalTab = (Button) rootView.findViewById(android.R.id.button1);
            societyTab = (Button) rootView.findViewById(android.R.id.button2);

            rankView = (TextView) rootView.findViewById(R.id.rank);
            scoreView = (TextView) rootView.findViewById(android.R.id.text2);

            ImageView thisIcon = (ImageView) rootView.findViewById(R.id.image);
            TextView memberName = (TextView) rootView.findViewById(android.R.id.text1);

            User user = SessionHelper.loadUser(getContext());
            // Loads the signed-in user's thumbnail from the API base URL and circle-crops it. The
            // ObjectKey built from modifiedOn becomes part of Glide's cache key, so a changed
            // modifiedOn makes Glide fetch the photo again instead of reusing the cached one.
            RequestManagers.forContext(getContext()).load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + user.id + "/photo/thumbnail").circleCrop().signature(new ObjectKey(user.modifiedOn)).into(thisIcon);
            memberName.setText(user.name);

            rootView.findViewById(android.R.id.icon).setOnClickListener(this);
            globalTab.setOnClickListener(this);
            societyTab.setOnClickListener(this);

            // The first load runs with scope 0, the global lists.
            loadScores();

            return rootView;
        }

        /**
         * The icon closes the leaderboard through the host. Each tab sets scope, swaps the
         * selected and unselected backgrounds, makes its own text white and the other tab's text
         * inactiveTabColor, then reloads.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case android.R.id.icon:
                    host.onCancel();
                    break;

                case android.R.id.button1:
                    scope = 0;
                    globalTab.setBackgroundResource(R.drawable.left_tab_button_selected);
                    globalTab.setTextColor(0xFFFFFFFF);
                    societyTab.setBackgroundResource(R.drawable.right_tab_button);
                    societyTab.setTextColor(inactiveTabColor);
                    loadScores();
                    break;

                case android.R.id.button2:
                    scope = 1;
                    globalTab.setBackgroundResource(R.drawable.left_tab_button);
                    globalTab.setTextColor(inactiveTabColor);
                    societyTab.setBackgroundResource(R.drawable.right_tab_button_selected);
                    societyTab.setTextColor(0xFFFFFFFF);
                    loadScores();
                    break;
            }
        }
    }

    /**
     * End-of-round dialog that shows two preformatted lines and has three buttons. The callback is
     * set through setCallback, not through arguments, so a dialog recreated by the fragment
     * manager has no callback and onClick returns without acting.
     */
    public static class ResultDialogFragment extends DialogFragment implements View.OnClickListener {

        private String currentScore;
        private String bestScore;
        private ActionHandler callback;

        public static ResultDialogFragment newInstance(String currentScore, String bestScore) {
            ResultDialogFragment frag = new ResultDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("currentScore", currentScore);
            arguments.putString("bestScore", bestScore);
            frag.setArguments(arguments);
            return frag;
        }

        /**
         * Each game passes itself before calling show.
         */
        void setCallback(ActionHandler callback) {
            this.callback = callback;
        }

        /**
         * Reads both strings in onCreate so they are ready when onCreateView binds them.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            currentScore = args.getString("currentScore");
            bestScore = args.getString("bestScore");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            rootView = inflater.inflate(R.layout.fragment_game_result, container, false);

            TextView current = (TextView) rootView.findViewById(android.R.id.text2);
            TextView best = (TextView) rootView.findViewById(android.R.id.icon2);

            current.setText(currentScore);
            best.setText(bestScore);

            rootView.findViewById(android.R.id.button1).setOnClickListener(this);
            rootView.findViewById(android.R.id.button2).setOnClickListener(this);
            rootView.findViewById(android.R.id.button3).setOnClickListener(this);

            return rootView;
        }

        /**
         * button1 calls onRefresh, button2 onCancel and button3 onClear, and each then dismisses.
         * In all four games these leave the game, open its leaderboard, and start a new round.
         */
        @Override
        public void onClick(View v) {
            if (callback == null)
                return;

            switch (v.getId()) {
                case android.R.id.button1:
                    callback.onRefresh();
                    dismiss();
                    break;

                case android.R.id.button2:
                    callback.onCancel();
                    dismiss();
                    break;

                case android.R.id.button3:
                    callback.onClear();
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Number race on a 5 by 5 board. The cells start with 1 to 25 in random places. Tapping the
     * cell that holds nextNumber replaces its value with an unused number from 26 to 50 until
     * those run out, and after that blanks the cell. The clock starts when 1 is tapped and stops
     * when nextNumber reaches 51. The elapsed milliseconds are then submitted as game 1.
     */
    public static class Fast50Fragment extends BaseFragment implements View.OnClickListener, ActionHandler {

        private long societyId;
        private ListActionCallback host;

        private TextView timerText;
        private TextView nextText;
        private GridLayout board;

        private Vibrator vibrator;
        private TextView rankText;
        private Button retryButton;
        private LottieAnimationView celebration;

        /**
         * Cell views and their current numbers share an index, and that index is also the view tag
         * read in onClick. A value of 0 marks a cleared cell; since nextNumber starts at 1, a
         * cleared cell never matches.
         */
        private final TextView[] cells = new TextView[25];
        private final int[] cellValues = new int[25];
        /**
         * Numbers waiting to be placed into tapped cells; resetBoard adds v + 25 for each v, and
         * onClick draws from the list and removes what it uses.
         */
        private final List<Integer> remaining = new ArrayList<>();
        private final Random random = new Random();

        /**
         * Main-thread handler that reposts timerTick every 100 ms while a round runs.
         */
        private final Handler handler = new Handler();
        /**
         * startTime is set when 1 is tapped, and 0 means the round has not started. endTime is set
         * when the round completes. The shown and submitted times are their difference in
         * milliseconds.
         */
        private long startTime = 0, endTime;
        /**
         * The number the player must tap next; 51 means the round is complete.
         */
        private int nextNumber = 1;
        /**
         * Set by onStop so updateTimer stops rescheduling; resetBoard clears it.
         */
        private boolean finished = false;
        /**
         * The user's standing for game 1 from the server. The first getGame reply sets it, and
         * each submission reply replaces it; it is null until the first reply arrives.
         */
        private Game bestResult;

        /**
         * Built once in onCreateView as a method reference, so the same Runnable is posted on
         * every tick.
         */
        private Runnable timerTick;

        /**
         * Creates one square cell of the given pixel size with 2 px margins and appends it to the
         * grid, so cells fill the grid in index order. It stores the cell at index i, tags it with
         * i and makes this fragment its click listener.
         */
        private void createCell(int cellSize, Context context, GridLayout gameBoard, int i) {
            TextView view = new TextView(context);
            view.setBackgroundResource(R.drawable.rounded_corner_blue);
            view.setTextColor(0xFF000000);
            view.setTextSize(20f);
            view.setWidth(cellSize);
            view.setHeight(cellSize);
            view.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.topMargin = 2;
            params.bottomMargin = 2;
            params.leftMargin = 2;
            params.rightMargin = 2;
            view.setLayoutParams(params);
            gameBoard.addView(view);

            cells[i] = view;
            cells[i].setTag(i);
            cells[i].setOnClickListener(this);
        }

        /**
         * Redraws the elapsed seconds and reschedules itself 100 ms later. The chain ends once
         * finished is set or nextNumber reaches 51. For example, 5230 ms after startTime the label
         * reads 5.23.
         */
        private void updateTimer() {
            if (finished || nextNumber >= 51)
                return;

            long thisTime = new Date().getTime();
            long duration = thisTime - startTime;
            timerText.setText(String.format(Locale.US, "%.2f", duration / 1000.0f));
            handler.postDelayed(timerTick, 100);
        }

        private void onRetryClicked(View view) {
            resetBoard();
        }

        /**
         * Opens the game 1 leaderboard with the scoring type from the last server reply; the click
         * is ignored until that reply has arrived.
         */
        private void onRankClicked(View view) {
            if (bestResult == null)
                return;
            host.onItemAction(bestResult.scoringType, 1L);
        }

        public static Fast50Fragment newInstance(long societyId) {
            Fast50Fragment fragment = new Fast50Fragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Builds the two dialog lines from this round's duration and from the global best score in
         * bestResult, both shown in seconds. It then shows the dialog with this fragment as the
         * callback. The null activity check stops a late reply or animation end from reaching a
         * detached fragment.
         */
        private void showResult() {
            if (getActivity() == null)
                return;

            ResultDialogFragment resultDialog = ResultDialogFragment.newInstance(
                String.format(Locale.US, "Current Time: %.2f seconds", (endTime - startTime) / 1000.0f),
                String.format(Locale.US, "Best Time: %.2f seconds", bestResult.userGlobalScore / 1000.0f)
            );
            resultDialog.setCallback(this);
            resultDialog.show(getActivity().getSupportFragmentManager(), "resultDialog");
        }

        /**
         * Puts every field and view back to a fresh round, rebuilds the 25 cells and deals 1 to 25
         * into them. The cell size is 58 dp rounded to pixels; at density 2.0 that is (int)(116 +
         * 0.5) = 116 px.
         */
        private void resetBoard() {
            Context baseContext = getContext();
            if (baseContext == null)
                return;

            nextNumber = 1;
            startTime = 0;
            finished = false;
            timerText.setText("0.00");
            nextText.setText("Next: " + nextNumber);
            retryButton.setVisibility(View.GONE);
            celebration.setVisibility(View.GONE);

            // Old cells are removed before createCell appends new ones, so the grid never holds
            // more than 25 views.
            board.removeAllViews();

            float scale = baseContext.getResources().getDisplayMetrics().density;
            int cellSize = (int) (58 * scale + 0.5f);
            // Indices of cells that have no number yet; each placement removes one, so no cell
            // gets two numbers.
            List<Integer> cellNos = new ArrayList<>();

            for (int cell = 0; cell < 25; ++cell) {
                createCell(cellSize, baseContext, board, cell);
                cellNos.add(cell);
            }

            // Place all values randomly in the grid
            for (int v = 1; v <= 25; ++v) {
                // Each pass queues the later number v + 25, so passes 1 to 25 queue 26 to 50 for
                // the refills in onClick.
                remaining.add(v + 25);

                // On the last pass only one index is left, so index 0 is used directly; earlier
                // passes draw an index from the shrinking list.
                int idx = (v == 25) ? 0 : random.nextInt(cellNos.size() - 1);
                cells[cellNos.get(idx)].setText(String.valueOf(v));
                cellValues[cellNos.get(idx)] = v;
                cellNos.remove(idx);
            }
        }

        /**
         * Marks the round finished so updateTimer stops rescheduling while the fragment is not
         * visible.
         */
        @Override
        public void onStop() {
            finished = true;
            super.onStop();
        }

        /**
         * Binds the views, builds the first board, links the end of the celebration to showResult
         * and requests the user's game 1 standing. resetBoard must run after timerText, nextText,
         * retryButton, celebration and board are bound, because it writes to all of them.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_fast_50, container, false);

            timerText = (TextView) rootView.findViewById(android.R.id.icon);
            celebration = (LottieAnimationView) rootView.findViewById(android.R.id.icon1);

            board = (GridLayout) rootView.findViewById(android.R.id.list);
            rankText = (TextView) rootView.findViewById(android.R.id.text2);
            retryButton = (Button) rootView.findViewById(android.R.id.button1);
            nextText = (TextView) rootView.findViewById(android.R.id.icon2);

            host = (ListActionCallback)getActivity();
            societyId = getArguments().getLong("societyId");
            timerTick = this::updateTimer;
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

            retryButton.setOnClickListener(this::onRetryClicked);

            resetBoard();

            // When the celebration animation ends the result dialog follows, so after a new best
            // the animation plays first and the dialog comes after it.
            celebration.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showResult();
                }
            });

            rankText.setOnClickListener(this::onRankClicked);

            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
            Call<Game> call = api.getGame(societyId, 1);

            // The first standing fills the rank line only when the user already has a positive
            // global rank. bestResult is stored either way, for showResult and for the comparison
            // after a round.
            new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    host.getRepository().showError(errorMessage);
                }

                @Override
                public void onSuccess(Game result) {
                    bestResult = result;
                    if (bestResult.userGlobalRank > 0) {
                        rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                    }
                }
            };

            return rootView;
        }

        /**
         * A correct tap refills or blanks the cell and advances nextNumber; a wrong tap vibrates
         * for 100 ms.
         */
        @Override
        public void onClick(View v) {
            // The tag set in createCell is the cell's index into cells and cellValues.
            int cellIdx = (int) v.getTag();

            if (cellValues[cellIdx] == nextNumber) {
                // The first correct tap starts both the clock and the tick chain.
                if (nextNumber == 1) {
                    startTime = new Date().getTime();
                    handler.postDelayed(timerTick, 100);
                }

                // While queued numbers remain, one is drawn at random into the tapped cell, and
                // the single-entry case takes index 0 directly. In a first round, with 26 to 50
                // queued, the taps on 1 to 25 refill cells and the taps on 26 to 50 clear them.
                if (remaining.size() > 0) {
                    TextView thisCell = cells[cellIdx];

                    int next = (remaining.size() == 1) ? 0 : random.nextInt(remaining.size() - 1);
                    thisCell.setText(String.valueOf(remaining.get(next)));
                    cellValues[cellIdx] = remaining.get(next);

                    remaining.remove(next);
                } else {
                    cells[cellIdx].setText("");
                    cellValues[cellIdx] = 0;
                }

                ++nextNumber;
                // Reaching 51 ends the round. The final time is drawn, the Next label is cleared,
                // and the duration in milliseconds is submitted as game 1 for this society.
                if (nextNumber == 51) {
                    endTime = new Date().getTime();
                    long duration = endTime - startTime;
                    timerText.setText(String.format(Locale.US, "%.2f", duration / 1000.0f));
                    nextText.setText("");

                    GamePlay thisResult = new GamePlay();
                    thisResult.gameId = 1;
                    thisResult.score = duration;
                    thisResult.societyId = societyId;

                    SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
                    Call<Game> call = api.submitGamePlay(thisResult.gameId, thisResult.societyId, thisResult);

                    // Both outcomes reveal the retry button so the player can start over.
                    new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                        @Override
                        public void onError(int responseCode, String errorMessage) {
                            retryButton.setVisibility(View.VISIBLE);
                            host.getRepository().showError(errorMessage);
                        }

                        @Override
                        public void onSuccess(Game result) {
                            retryButton.setVisibility(View.VISIBLE);

                            // The dialog appears at once when neither rank number went down and
                            // the new global score is not below the previous one. Otherwise the
                            // celebration plays and the dialog follows when it ends. bestResult is
                            // replaced after this comparison, so the next round compares against
                            // this reply.
                            if (result.userGlobalRank <= bestResult.userGlobalRank && result.userSocietyRank <= bestResult.userSocietyRank && result.userGlobalScore >= bestResult.userGlobalScore) {
                                showResult();
                            } else {
                                celebration.setVisibility(View.VISIBLE);
                                celebration.playAnimation();
                            }

                            bestResult = result;
                            rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                        }
                    };
                } else {
                    nextText.setText("Next: " + nextNumber);
                }
            } else {
                // VibrationEffect exists from API 26; older devices use the duration-only vibrate
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(100);
                }
            }
        }

        /**
         * First dialog button: leaves the game through the host, which removes this fragment.
         */
        @Override
        public void onRefresh() {
            host.onRetry();
        }

        /**
         * Third dialog button: starts a new round on a fresh board.
         */
        @Override
        public void onClear() {
            resetBoard();
        }

        /**
         * Second dialog button: opens the game 1 leaderboard, using the scoring type from
         * bestResult.
         */
        @Override
        public void onCancel() {
            host.onItemAction(bestResult.scoringType, 1L);
        }
    }

    /**
     * Odd-one-out colour game. Each board gives one random cell the first colour of a randomly
     * chosen ColorPair and every other cell the second colour, and tapping the odd cell builds the
     * next board. The first correct tap starts a 60 second countdown. When it ends, taps are
     * ignored and the number of correct taps is submitted as game 2.
     */
    public static class ColorPairFragment extends BaseFragment implements View.OnClickListener, ActionHandler {

        private long societyId;
        private ListActionCallback host;

        private TextView prompt;
        private TextView scoreText;
        private GridLayout board;

        private Vibrator vibrator;
        private TextView rankText;
        private Button retryButton;
        private LottieAnimationView celebration;

        private Random random = new Random();
        /**
         * score counts the boards built, so it is 1 after resetGame and the points shown are score
         * - 1. gridSize is the side length of the board, and targetIndex is the odd cell's index.
         */
        private int targetIndex = 1, gridSize = 2, score = 0;

        /**
         * Countdown started by the first correct tap; cancelled in onStop.
         */
        private CountDownTimer timer;
        /**
         * Set when the countdown finishes; it blocks taps until resetGame clears it.
         */
        private boolean finished;
        private Game bestResult;

        private void onRetryClicked(View view) {
            resetGame();
        }

        /**
         * Opens the game 2 leaderboard once the first standing has arrived.
         */
        private void onRankClicked(View view) {
            if (bestResult == null)
                return;
            host.onItemAction(bestResult.scoringType, 2L);
        }

        public static ColorPairFragment newInstance(long societyId) {
            ColorPairFragment fragment = new ColorPairFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Counts a new board, grows the grid every fourth board, updates the score label and draws
         * the board. Board sizes by score: 1 to 3 are 2 by 2, 4 is 4 by 4, 8 is 6 by 6, 12 is 8 by
         * 8, and from 16 on they are 10 by 10.
         */
        private void buildBoard() {
            ++score;
            if (score % 4 == 0) {
                if (gridSize < 10)
                    gridSize = gridSize + 2;
            }

            scoreText.setText("Score: " + (score - 1));

            // The count and label are updated before this check, so without a context the board is
            // counted but none is drawn.
            Context context = getContext();
            if (context == null)
                return;

            board.removeAllViews();
            board.setRowCount(gridSize);
            board.setColumnCount(gridSize);

            float scale = context.getResources().getDisplayMetrics().density;
            // 260 / gridSize is integer division before scaling. At gridSize 6 that gives 43 dp,
            // so at density 2.0 a cell is (int)(86 + 0.5) = 86 px.
            int cellSize = (int) (260 / gridSize * scale + 0.5f);
            int totalCells = gridSize * gridSize;
            // The odd cell's index, compared with the tapped view's tag in onClick.
            targetIndex = random.nextInt(totalCells - 1);

            // One random pair per board, so the colours change on every board.
            ColorPair colors = ColorPair.colorPairs[random.nextInt(ColorPair.colorPairs.length - 1)];

            for (int i = 0; i < totalCells; ++i) {
                TextView thisCell = new TextView(context);
                thisCell.setWidth(cellSize);
                thisCell.setHeight(cellSize);

                // Only the target cell gets the pair's first colour; every other cell gets the
                // second.
                int color = (i == targetIndex) ? colors.first : colors.second;
                thisCell.setBackgroundColor(color);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.topMargin = 2;
                params.bottomMargin = 2;
                params.leftMargin = 2;
                params.rightMargin = 2;
                thisCell.setLayoutParams(params);

                board.addView(thisCell);

                // The tag is the cell's index, which onClick compares with targetIndex.
                thisCell.setTag(i);
                thisCell.setText(" ");
                thisCell.setOnClickListener(this);
            }
        }

        /**
         * The dialog lines are this round's points and the global best score from bestResult.
         */
        private void showResult() {
            ResultDialogFragment resultDialog = ResultDialogFragment.newInstance(
                    "Current Score: " + (score - 1),
                    "Best Score: " + bestResult.userGlobalScore
            );
            resultDialog.setCallback(this);
            resultDialog.show(getActivity().getSupportFragmentManager(), "resultDialog");
        }

        /**
         * Restores a 2 by 2 start and builds the first board, which moves score to 1. onClick
         * relies on this to recognise the first correct tap by score == 1.
         */
        private void resetGame() {
            gridSize = 2;
            score = 0;
            targetIndex = 1;
            finished = false;
            prompt.setText("");
            retryButton.setVisibility(View.GONE);
            celebration.setVisibility(View.GONE);

            buildBoard();
        }

        /**
         * Cancels the countdown when the fragment stops.
         */
        @Override
        public void onStop() {
            super.onStop();
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * Binds the views, builds the first board and loads the user's standing for game 2.
         * Without a context it returns after binding and starts no game.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_color_sense_1, container, false);

            prompt = (TextView) rootView.findViewById(android.R.id.icon);
            scoreText = (TextView) rootView.findViewById(android.R.id.icon2);
            celebration = (LottieAnimationView) rootView.findViewById(android.R.id.icon1);

            board = (GridLayout) rootView.findViewById(android.R.id.list);
            rankText = (TextView) rootView.findViewById(android.R.id.text2);
            retryButton = (Button) rootView.findViewById(android.R.id.button1);

            host = (ListActionCallback)getActivity();
            societyId = getArguments().getLong("societyId");

            if (getContext() == null)
                return rootView;

            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            retryButton.setOnClickListener(this::onRetryClicked);

            resetGame();

            celebration.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showResult();
                }
            });

            rankText.setOnClickListener(this::onRankClicked);

            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
            Call<Game> call = api.getGame(societyId, 2);

            new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    host.getRepository().showError(errorMessage);
                }

                @Override
                public void onSuccess(Game result) {
                    bestResult = result;
                    if (bestResult.userGlobalRank > 0) {
                        rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                    }
                }
            };

            return rootView;
        }

        @Override
        public void onClick(View v) {
            if (finished)
                return;

            // The tag is the cell index set in buildBoard.
            int id = (int) v.getTag();

            // A correct tap on the first board starts the countdown before the next board is
            // built; later correct taps only build boards.
            if (id == targetIndex) {
                if (score == 1) {
                    // 60 s countdown with 1 s ticks. Each tick writes the whole seconds left into
                    // the prompt; for example, 42500 ms left shows 42.
                    timer = new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            prompt.setText(String.format(Locale.US, "%d", millisUntilFinished / 1000));
                        }
                        // On expiry the game locks and score - 1, the number of correct taps, is
                        // submitted as game 2. For example, after 9 correct taps score is 10 and 9
                        // is sent.
                        public void onFinish() {
                            timer = null;
                            prompt.setText("0");
                            finished = true;

                            GamePlay thisResult = new GamePlay();
                            thisResult.gameId = 2;
                            thisResult.score = score - 1;
                            thisResult.societyId = societyId;

                            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
                            Call<Game> call = api.submitGamePlay(thisResult.gameId, thisResult.societyId, thisResult);

                            // Both outcomes reveal the retry button, as in the other games.
                            new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                                @Override
                                public void onError(int responseCode, String errorMessage) {
                                    retryButton.setVisibility(View.VISIBLE);
                                    host.getRepository().showError(errorMessage);
                                }

                                @Override
                                public void onSuccess(Game result) {
                                    retryButton.setVisibility(View.VISIBLE);

                                    // The dialog appears at once when neither rank number went
                                    // down and the new global score is not above the previous one.
                                    // Otherwise the celebration plays first and the dialog
                                    // follows.
                                    if (result.userGlobalRank <= bestResult.userGlobalRank && result.userSocietyRank <= bestResult.userSocietyRank && result.userGlobalScore <= bestResult.userGlobalScore) {
                                        showResult();
                                    } else {
                                        celebration.setVisibility(View.VISIBLE);
                                        celebration.playAnimation();
                                    }

                                    bestResult = result;
                                    rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                                }
                            };
                        }
                    }.start();
                }

                buildBoard();
            } else {
                // A wrong cell gives the same 100 ms vibration as the other games.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(100);
                }
            }
        }

        /**
         * First dialog button: leaves the game through the host.
         */
        @Override
        public void onRefresh() {
            host.onRetry();
        }

        /**
         * Third dialog button: restarts from a 2 by 2 board.
         */
        @Override
        public void onClear() {
            resetGame();
        }

        /**
         * Second dialog button: opens the game 2 leaderboard.
         */
        @Override
        public void onCancel() {
            host.onItemAction(bestResult.scoringType, 2L);
        }
    }

    /**
     * Colour-finding game on the same layout as ColorPairFragment. A random palette colour is
     * painted behind the prompt and score labels, and the player must tap the one cell in that
     * colour among cells painted with other palette colours. Scoring, the countdown and submission
     * work as in ColorPairFragment, with game number 3. The grid grows by one per side up to 4,
     * and a reset also cancels a running countdown.
     */
    public static class ColorFindFragment extends BaseFragment implements View.OnClickListener, ActionHandler {

        private long societyId;
        private ListActionCallback host;

        private TextView prompt;
        private TextView scoreText;
        private GridLayout board;

        private Vibrator vibrator;
        private TextView rankText;
        private Button retryButton;
        private LottieAnimationView celebration;

        private Random random = new Random();
        private int targetIndex = 1, gridSize = 2, score = 0;

        private CountDownTimer timer;
        private boolean finished;
        private Game bestResult;

        private void onRetryClicked(View view) {
            resetGame();
        }

        /**
         * Opens the game 3 leaderboard once the first standing has arrived.
         */
        private void onRankClicked(View view) {
            if (bestResult == null)
                return;
            host.onItemAction(bestResult.scoringType, 3L);
        }

        public static ColorFindFragment newInstance(long societyId) {
            ColorFindFragment fragment = new ColorFindFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Grows the grid by one per side every fourth board, up to 4: boards 1 to 3 are 2 by 2,
         * boards 4 to 7 are 3 by 3, and from board 8 on they are 4 by 4.
         */
        private void buildBoard() {
            ++score;
            if (score % 4 == 0) {
                if (gridSize < 4)
                    ++gridSize;
            }

            scoreText.setText("Score: " + (score - 1));

            Context context = getContext();
            if (context == null)
                return;

            board.removeAllViews();
            board.setRowCount(gridSize);
            board.setColumnCount(gridSize);

            float scale = context.getResources().getDisplayMetrics().density;
            // At gridSize 3, 280 / 3 is 93 dp by integer division, so at density 2.0 a cell is
            // (int)(186 + 0.5) = 186 px.
            int cellSize = (int) (280 / gridSize * scale + 0.5f);
            int totalCells = gridSize * gridSize;
            targetIndex = random.nextInt(totalCells - 1);

            // paletteIndex is kept so that no other cell is given the palette entry at this index.
            int paletteIndex = random.nextInt(ColorPair.colors.length - 1);
            int color = ColorPair.colors[paletteIndex];

            // Painting both labels shows the player which colour to find.
            prompt.setBackgroundColor(color);
            scoreText.setBackgroundColor(color);

            for (int i = 0; i < totalCells; ++i) {
                TextView thisCell = new TextView(context);
                thisCell.setWidth(cellSize);
                thisCell.setHeight(cellSize);

                if (i == targetIndex) {
                    thisCell.setBackgroundColor(color);
                } else {
                    int nextColor = random.nextInt(ColorPair.colors.length - 1);

                    // Redraws until the index differs from paletteIndex, so only the target cell
                    // uses the palette entry at that index.
                    while (nextColor == paletteIndex)
                        nextColor = random.nextInt(ColorPair.colors.length - 1);

                    thisCell.setBackgroundColor(ColorPair.colors[nextColor]);
                }

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.topMargin = 2;
                params.bottomMargin = 2;
                params.leftMargin = 2;
                params.rightMargin = 2;
                thisCell.setLayoutParams(params);

                board.addView(thisCell);

                thisCell.setTag(i);
                thisCell.setText(" ");
                thisCell.setOnClickListener(this);
            }
        }

        private void showResult() {
            ResultDialogFragment resultDialog = ResultDialogFragment.newInstance(
                    "Current Score: " + (score - 1),
                    "Best Score: " + bestResult.userGlobalScore
            );
            resultDialog.setCallback(this);
            resultDialog.show(getActivity().getSupportFragmentManager(), "resultDialog");
        }

        /**
         * Cancels and drops any running countdown before building the first board, so the previous
         * round's timer cannot end this one; the next first correct tap starts a new countdown.
         */
        private void resetGame() {
            gridSize = 2;
            score = 0;
            targetIndex = 1;
            finished = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            retryButton.setVisibility(View.GONE);
            celebration.setVisibility(View.GONE);

            buildBoard();
        }

        /**
         * Cancels the countdown when the fragment stops.
         */
        @Override
        public void onStop() {
            super.onStop();
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * Binds the shared colour layout, rewrites its instruction and prompt for this game,
         * builds the first board and loads the user's standing for game 3.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_color_sense_1, container, false);

            prompt = (TextView) rootView.findViewById(android.R.id.icon);
            scoreText = (TextView) rootView.findViewById(android.R.id.icon2);
            celebration = (LottieAnimationView) rootView.findViewById(android.R.id.icon1);

            board = (GridLayout) rootView.findViewById(android.R.id.list);
            TextView label = (TextView) rootView.findViewById(android.R.id.button2);
            rankText = (TextView) rootView.findViewById(android.R.id.text2);
            retryButton = (Button) rootView.findViewById(android.R.id.button1);

            // The prompt text holds only until the first countdown tick replaces it with the
            // seconds left.
            TextView instruction = (TextView) rootView.findViewById(android.R.id.text1);
            instruction.setText("Spot the given color in the board before time runs out!");
            prompt.setText("Find This Colour");

            host = (ListActionCallback)getActivity();
            societyId = getArguments().getLong("societyId");

            if (getContext() == null)
                return rootView;

            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            retryButton.setOnClickListener(this::onRetryClicked);

            resetGame();

            celebration.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showResult();
                }
            });

            rankText.setOnClickListener(this::onRankClicked);

            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
            Call<Game> call = api.getGame(societyId, 3);

            new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    host.getRepository().showError(errorMessage);
                }

                @Override
                public void onSuccess(Game result) {
                    bestResult = result;
                    if (bestResult.userGlobalRank > 0) {
                        rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                    }
                }
            };

            return rootView;
        }

        @Override
        public void onClick(View v) {
            if (finished)
                return;

            int id = (int) v.getTag();

            // As in ColorPairFragment, the first correct tap starts the countdown and every
            // correct tap builds a new board.
            if (id == targetIndex) {
                if (score == 1) {
                    // 60 s countdown with 1 s ticks, showing the whole seconds left in the prompt.
                    timer = new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            prompt.setText(String.format(Locale.US, "%d", millisUntilFinished / 1000));
                        }
                        // On expiry the game locks and the correct-tap count, score - 1, is
                        // submitted as game 3.
                        public void onFinish() {
                            timer = null;
                            prompt.setText("0");
                            finished = true;

                            GamePlay thisResult = new GamePlay();
                            thisResult.gameId = 3;
                            thisResult.score = score - 1;
                            thisResult.societyId = societyId;

                            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
                            Call<Game> call = api.submitGamePlay(thisResult.gameId, thisResult.societyId, thisResult);

                            new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                                @Override
                                public void onError(int responseCode, String errorMessage) {
                                    retryButton.setVisibility(View.VISIBLE);
                                    host.getRepository().showError(errorMessage);
                                }

                                @Override
                                public void onSuccess(Game result) {
                                    retryButton.setVisibility(View.VISIBLE);

                                    // The dialog appears at once when neither rank number went
                                    // down and the new global score is not above the previous one;
                                    // otherwise the celebration plays first.
                                    if (result.userGlobalRank <= bestResult.userGlobalRank && result.userSocietyRank <= bestResult.userSocietyRank && result.userGlobalScore <= bestResult.userGlobalScore) {
                                        showResult();
                                    } else {
                                        celebration.setVisibility(View.VISIBLE);
                                        celebration.playAnimation();
                                    }

                                    bestResult = result;
                                    rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                                }
                            };
                        }
                    }.start();
                }

                buildBoard();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(100);
                }
            }
        }

        /**
         * First dialog button: leaves the game through the host.
         */
        @Override
        public void onRefresh() {
            host.onRetry();
        }

        /**
         * Third dialog button: cancels any countdown and restarts from a 2 by 2 board.
         */
        @Override
        public void onClear() {
            resetGame();
        }

        /**
         * Second dialog button: opens the game 3 leaderboard.
         */
        @Override
        public void onCancel() {
            host.onItemAction(bestResult.scoringType, 3L);
        }
    }

    /**
     * Memory game on 36 face-down cards that hold 18 pairs, each pair with its own picture from
     * cardImages. The clock starts on the first tap. Turning a card and then its partner keeps
     * both face up and removes them from the unmatched set; a wrong second card is turned back,
     * together with the first, after 400 ms. When the set is empty, the elapsed milliseconds are
     * submitted as game 4.
     */
    public static class MatchGameFragment extends BaseFragment implements View.OnClickListener, ActionHandler {

        private long societyId;
        private ListActionCallback host;

        private GridLayout board;
        private TextView timerView;
        private TextView rankText;
        private Button retryButton;
        private LottieAnimationView celebration;

        private Random random = new Random();
        private boolean finished;
        private Game bestResult;
        /**
         * startTime is set on a round's first tap, and 0 means not started; endTime is set when
         * the last pair is found.
         */
        private long startTime, endTime;
        /**
         * Set by onStop so updateTimer stops rescheduling; resetBoard clears it.
         */
        private boolean paused;

        /**
         * Index of the one face-up card still waiting for its pair, or -1 when none is turned.
         */
        private int firstFlipped = -1;
        /**
         * Partner index of firstFlipped, taken from cardPairIndex; only this card completes the
         * pair.
         */
        private int pendingIndex = -1;

        /**
         * cardPairIndex maps each card to its partner's index, and cardImage maps it to its
         * picture resource. resetBoard fills both, and their shared length fixes the board at 36
         * cards.
         */
        private final int[] cardPairIndex = new int[36];
        private final int[] cardImage = new int[cardPairIndex.length];
        private final ImageView[] cardViews = new ImageView[cardPairIndex.length];
        /**
         * Indices of cards not yet matched. resetBoard adds every index, each match removes two,
         * and an empty set ends the game.
         */
        private final Set<Integer> unmatched = new HashSet<>();

        private Handler handler = new Handler();
        private Runnable timerTick;

        /**
         * Ticks every 100 ms like Fast50Fragment's timer and stops once paused or finished is set.
         */
        private void updateTimer() {
            if (paused || finished)
                return;

            long thisTime = new Date().getTime();
            long duration = thisTime - startTime;
            timerView.setText(String.format(Locale.US, "%.2f", duration / 1000.0f));
            handler.postDelayed(timerTick, 100);
        }

        /**
         * Opens the game 4 leaderboard once the first standing has arrived.
         */
        private void onRankClicked(View view) {
            if (bestResult == null)
                return;
            host.onItemAction(bestResult.scoringType, 4L);
        }

        public static MatchGameFragment newInstance(long societyId) {
            MatchGameFragment fragment = new MatchGameFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * The dialog lines show this round's time and the global best from bestResult, both in
         * seconds.
         */
        private void showResult() {
            ResultDialogFragment resultDialog = ResultDialogFragment.newInstance(
                String.format(Locale.US, "Current Time: %.2f seconds", (endTime - startTime) / 1000.0f),
                String.format(Locale.US, "Best Time: %.2f seconds", bestResult.userGlobalScore / 1000.0f)
            );
            resultDialog.setCallback(this);
            resultDialog.show(getActivity().getSupportFragmentManager(), "resultDialog");
        }

        /**
         * Clears the selection and state, deals 18 pairs onto random cells and lays out 36
         * face-down cards of 46 dp with 6 px margins.
         */
        private void resetBoard() {
            Context context = getContext();
            if (context == null)
                return;

            retryButton.setVisibility(View.GONE);
            celebration.setVisibility(View.GONE);

            board.removeAllViews();

            firstFlipped = -1;
            pendingIndex = -1;

            finished = false;
            paused = false;
            // 0 lets the first tap of the new round restart the clock.
            startTime = 0;

            List<Integer> remaining = new ArrayList<>();
            List<Integer> cells = new ArrayList<>();

            // remaining holds the picture indices not used yet, so no two pairs share a picture;
            // with 21 pictures and 18 pairs, three go unused each round.
            for (int i = 0; i < cardImages.length; ++i)
                remaining.add(i);

            for (int i = 0; i < cardPairIndex.length; ++i)
                cells.add(i);

            // Pair up random cells and give each pair a random image
            while (!cells.isEmpty()) {
                // Each pass takes two cells out of the list and makes them partners. With 36 cells
                // the list shrinks 36, 34, and so on down to 2. On the last pass index1 is 0 from
                // nextInt(1), which leaves one cell that index2 takes directly.
                int index1 = random.nextInt(cells.size() - 1);
                int cell1 = cells.get(index1);
                cells.remove(index1);

                int index2 = (cells.size() == 1) ? 0 : random.nextInt(cells.size() - 1);
                int cell2 = cells.get(index2);
                cells.remove(index2);

                // The picture list shrinks from 21 to 4 over the 18 passes, so the bound passed to
                // nextInt stays positive.
                int index3 = random.nextInt(remaining.size() - 1);
                int imageIndex = remaining.get(index3);
                remaining.remove(index3);

                cardImage[cell1] = cardImages[imageIndex];
                cardImage[cell2] = cardImages[imageIndex];

                // Partners point at each other; onClick reads this to learn which card completes
                // the first one.
                cardPairIndex[cell1] = cell2;
                cardPairIndex[cell2] = cell1;
            }

            float scale = context.getResources().getDisplayMetrics().density;
            int cellSize = (int) (46 * scale + 0.5f);

            for (int i = 0; i < cardPairIndex.length; ++i) {
                ImageView card = new ImageView(context);
                // Face-down cards show the plain rounded drawable, and HighlightRunnable sets it
                // again to turn cards back.
                card.setImageResource(R.drawable.rounded_corner_blue);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.topMargin = 6;
                params.bottomMargin = 6;
                params.leftMargin = 6;
                params.rightMargin = 6;
                params.height = cellSize;
                params.width = cellSize;
                card.setLayoutParams(params);
                card.setTag(i);
                card.setOnClickListener(this);
                board.addView(card);

                cardViews[i] = card;
                // Every laid card starts in the unmatched set.
                unmatched.add(i);
            }
        }

        /**
         * Stops the timer chain while the fragment is not visible.
         */
        @Override
        public void onStop() {
            paused = true;
            super.onStop();
        }

        /**
         * Binds the views, deals the first board, wires the celebration, retry and rank listeners,
         * and loads the user's standing for game 4.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_match_item, container, false);

            timerView = (TextView) rootView.findViewById(android.R.id.icon);
            celebration = (LottieAnimationView) rootView.findViewById(android.R.id.icon1);

            board = (GridLayout) rootView.findViewById(android.R.id.list);
            rankText = (TextView) rootView.findViewById(android.R.id.text2);
            retryButton = (Button) rootView.findViewById(android.R.id.button1);

            host = (ListActionCallback)getActivity();
            societyId = getArguments().getLong("societyId");
            timerTick = this::updateTimer;

            resetBoard();

            celebration.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showResult();
                }
            });

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetBoard();
                }
            });

            rankText.setOnClickListener(this::onRankClicked);

            SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
            Call<Game> call = api.getGame(societyId, 4);

            new ApiCallback<Game>(call, getClientHolder(), host.getClient()) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    host.getRepository().showError(errorMessage);
                }

                @Override
                public void onSuccess(Game result) {
                    bestResult = result;
                    if (bestResult.userGlobalRank > 0) {
                        rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                    }
                }
            };

            return rootView;
        }

        @Override
        public void onClick(View v) {
            // Once all pairs are found, taps are ignored until resetBoard.
            if (finished)
                return;

            // The first tap of a round sets startTime and starts the tick chain.
            if (startTime <= 0) {
                startTime = new Date().getTime();
                handler.postDelayed(timerTick, 100);
            }

            int id = (int) v.getTag();
            // Tapping the card that is already face up, or a card already matched, does nothing.
            if (id == firstFlipped)
                return;

            if (!unmatched.contains(id))
                return;

            // No card is turned yet: show this one and remember its partner.
            if (firstFlipped == -1) {
                cardViews[id].setImageResource(cardImage[id]);
                firstFlipped = id;
                pendingIndex = cardPairIndex[id];
            } else {
                // The second card is the partner: it stays face up, and both cards leave the
                // unmatched set.
                if (id == pendingIndex) {
                    cardViews[id].setImageResource(cardImage[id]);

                    unmatched.remove(id);
                    unmatched.remove(firstFlipped);

                    firstFlipped = -1;
                    pendingIndex = -1;

                    // Last pair found: the game locks and endTime - startTime is submitted as game
                    // 4.
                    if (unmatched.size() <= 0) {
                        finished = true;
                        endTime = new Date().getTime();

                        GamePlay thisResult = new GamePlay();
                        thisResult.gameId = 4;
                        thisResult.score = endTime - startTime;
                        thisResult.societyId = societyId;

                        SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
                        Call<Game> call = api.submitGamePlay(thisResult.gameId, thisResult.societyId, thisResult);

                        new ApiCallback<Game>(call, getClientHolder(), null) {
                            @Override
                            public void onError(int responseCode, String errorMessage) {
                                retryButton.setVisibility(View.VISIBLE);
                                host.getRepository().showError(errorMessage);
                            }

                            @Override
                            public void onSuccess(Game result) {
                                retryButton.setVisibility(View.VISIBLE);

                                // The dialog appears at once when neither rank number went down
                                // and the new global score is not below the previous one;
                                // otherwise the celebration plays first.
                                if (result.userGlobalRank <= bestResult.userGlobalRank && result.userSocietyRank <= bestResult.userSocietyRank && result.userGlobalScore >= bestResult.userGlobalScore) {
                                    showResult();
                                } else {
                                    celebration.setVisibility(View.VISIBLE);
                                    celebration.playAnimation();
                                }

                                bestResult = result;
                                rankText.setText("Global Rank: " + bestResult.userGlobalRank + ", Society Rank: " + bestResult.userSocietyRank);
                            }
                        };
                    }
                } else {
                    // Wrong second card: show it, and 400 ms later HighlightRunnable turns both
                    // cards back if they are still unmatched. The selection is cleared now, so the
                    // next tap starts a new pair even while both cards are still face up.
                    ImageView view = cardViews[id];
                    view.setImageResource(cardImage[id]);

                    handler.postDelayed(new HighlightRunnable(firstFlipped, pendingIndex, cardViews[firstFlipped], view, unmatched), 400);

                    firstFlipped = -1;
                    pendingIndex = -1;
                }
            }
        }

        /**
         * First dialog button: leaves the game through the host.
         */
        @Override
        public void onRefresh() {
            host.onRetry();
        }

        /**
         * Third dialog button: deals a new board.
         */
        @Override
        public void onClear() {
            resetBoard();
        }

        /**
         * Second dialog button: opens the game 4 leaderboard.
         */
        @Override
        public void onCancel() {
            host.onItemAction(bestResult.scoringType, 4L);
        }

        /**
         * Picture resources for the pairs; resetBoard needs at least 18 entries to fill 36 cards.
         */
        private static final int[] cardImages = new int[] {
            R.drawable.bag, R.drawable.balloon, R.drawable.beach,
            R.drawable.bird, R.drawable.boat, R.drawable.computer,
            R.drawable.fish, R.drawable.house, R.drawable.mickey,
            R.drawable.rainbow, R.drawable.recycle, R.drawable.rose,
            R.drawable.sanitizer, R.drawable.food, R.drawable.fruit_basket,
            R.drawable.sewing_machine, R.drawable.game_tanker, R.drawable.flying_chicken,
            R.drawable.purchases, R.drawable.swimming, R.drawable.theatre,
        };
    }

    // Turns both cards face down again while they are still in the given set
    private static class HighlightRunnable implements Runnable {

        private final int firstIndex;
        private final int secondIndex;

        private final ImageView firstView;
        private final ImageView secondView;
        /**
         * This is the game's own unmatched set, passed by reference, so it reflects matches made
         * during the 400 ms wait.
         */
        private final Set<Integer> matchedIndexes;

        HighlightRunnable(int firstIndex, int secondIndex, ImageView firstView, ImageView secondView, Set<Integer> matchedIndexes) {
            this.firstIndex = firstIndex;
            this.secondIndex = secondIndex;
            this.firstView = firstView;
            this.secondView = secondView;
            this.matchedIndexes = matchedIndexes;
        }

        /**
         * A card is turned back only if it is still unmatched. For example, if during the wait the
         * player taps one of these cards again and then its real partner, that card leaves the set
         * and stays face up, while the other card is still turned back.
         */
        @Override
        public void run() {
            if (matchedIndexes.contains(firstIndex))
                firstView.setImageResource(R.drawable.rounded_corner_blue);

            if (matchedIndexes.contains(secondIndex))
                secondView.setImageResource(R.drawable.rounded_corner_blue);
        }
    }

    /**
     * Fixed colour tables for the two colour games. colorPairs gives ColorPairFragment a target
     * colour and a fill colour for each board, and colors is the palette from which
     * ColorFindFragment draws both the target colour and the other cells' colours.
     */
    private static class ColorPair {

        /**
         * first paints the odd cell, and second paints every other cell.
         */
        final int first;
        final int second;

        /**
         * Both tables have 15 entries, filled once by the static block when the class is
         * initialised.
         */
        static final ColorPair[] colorPairs = new ColorPair[15];
        static final int[] colors = new int[15];

        ColorPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        static {
            colorPairs[0] = new ColorPair(Color.parseColor("#6085FF"), Color.parseColor("#5070D8"));
            colorPairs[1] = new ColorPair(Color.parseColor("#4E32C9"), Color.parseColor("#554BD6"));
            colorPairs[2] = new ColorPair(Color.parseColor("#9C1BD3"), Color.parseColor("#AE1BD3"));
            colorPairs[3] = new ColorPair(Color.parseColor("#005607"), Color.parseColor("#007A08"));
            colorPairs[4] = new ColorPair(Color.parseColor("#7F0000"), Color.parseColor("#AA0000"));
            colorPairs[5] = new ColorPair(Color.parseColor("#FF7F7F"), Color.parseColor("#EA5D5D"));
            colorPairs[6] = new ColorPair(Color.parseColor("#007777"), Color.parseColor("#009E9E"));
            colorPairs[7] = new ColorPair(Color.parseColor("#4C9B22"), Color.parseColor("#40821C"));
            colorPairs[8] = new ColorPair(Color.parseColor("#961645"), Color.parseColor("#B51B56"));
            colorPairs[9] = new ColorPair(Color.parseColor("#80BCB2"), Color.parseColor("#95DBCF"));
            colorPairs[10] = new ColorPair(Color.parseColor("#8E3900"), Color.parseColor("#AF4600"));
            colorPairs[11] = new ColorPair(Color.parseColor("#267F00"), Color.parseColor("#269000"));
            colorPairs[12] = new ColorPair(Color.parseColor("#616E8E"), Color.parseColor("#7585AA"));
            colorPairs[13] = new ColorPair(Color.parseColor("#50A87B"), Color.parseColor("#46936C"));
            colorPairs[14] = new ColorPair(Color.parseColor("#D3AF0C"), Color.parseColor("#EFC60E"));

            colors[0] = Color.parseColor("#FFD000");
            colors[1] = Color.parseColor("#6085FF");
            colors[2] = Color.parseColor("#4E32C9");
            colors[3] = Color.parseColor("#9C1BD3");
            colors[4] = Color.parseColor("#005607");
            colors[5] = Color.parseColor("#7F0000");
            colors[6] = Color.parseColor("#007777");
            colors[7] = Color.parseColor("#4C9B22");
            colors[8] = Color.parseColor("#961645");
            colors[9] = Color.parseColor("#00FF21");
            colors[10] = Color.parseColor("#F25C00");
            colors[11] = Color.parseColor("#FF00AC");
            colors[12] = Color.parseColor("#FF3D3D");
            colors[13] = Color.parseColor("#68D89E");
            colors[14] = Color.parseColor("#D3AF0C");
        }
    }

    /**
     * List adapter for leaderboard rows. setScores only assigns fields, so the caller must call
     * notifyDataSetChanged afterwards, as ScoreFragment's list callback does.
     */
    private static class GamePlayAdapter extends BaseItemAdapter<GamePlay> {

        /**
         * Read once at construction; each row's photo URL is built from it.
         */
        private String baseUrl;
        /**
         * True on the society tab; the society name line is then hidden.
         */
        private boolean hideSocietyName;
        /**
         * True when scoringType is 1; scores are then milliseconds shown as seconds.
         */
        private boolean timedScores;

        GamePlayAdapter(Activity context) {
            super(context);
            baseUrl = ApiSession.getInstance().getBaseUrl();
        }

        void setScores(List<GamePlay> scores, boolean hideSocietyName, boolean timedScores) {
            this.hideSocietyName = hideSocietyName;
            this.timedScores = timedScores;
            items = scores;
        }

        /**
         * Reuses a recycled row and its holder when one is given, so every field must be set on
         * every call, including both branches of the subtitle visibility, or recycled rows would
         * keep old values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScoreViewHolder holder;
            GamePlay item = getItem(position);

            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.game_score_item, parent, false);
                holder = new ScoreViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ScoreViewHolder) convertView.getTag();
            }

            holder.title.setText(item.userName);

            if (hideSocietyName) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.societyName);
            }

            if (timedScores) {
                // For example, a score of 45670 shows as 45.67 seconds.
                holder.score.setText(String.format(Locale.US, "%.2f seconds", item.score/1000.0f));
            } else {
                holder.score.setText("Score: " + item.score);
            }

            holder.rank.setText(String.valueOf(item.rank));

            // Each row's photo uses the play's createdOn as its Glide cache signature.
            RequestManagers.forActivity(activity).load(baseUrl + "/rest/users/" + item.userId + "/photo/thumbnail").circleCrop().signature(new ObjectKey(item.createdOn)).into(holder.icon);
            return convertView;
        }
    }

    /**
     * Caches a row's child views so that getView does not repeat findViewById on recycled rows.
     */
    static class ScoreViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final TextView score;
        final TextView rank;

        ScoreViewHolder(View rowView) {
            icon = (ImageView) rowView.findViewById(android.R.id.icon);
            title = (TextView) rowView.findViewById(android.R.id.text1);
            subtitle = (TextView) rowView.findViewById(android.R.id.text2);
            score = (TextView) rowView.findViewById(R.id.score);
            rank = (TextView) rowView.findViewById(R.id.rank);
        }
    }
}
