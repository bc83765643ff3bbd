package com.norrato.cribbage;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.StatsThread;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.GameHandler;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Deck;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.Hand;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Play;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.Score;
import com.norrato.cribbage.model.Stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * The game screen: a game of cribbage against the computer at the chosen difficulty, from the cut
 * for the first deal to 121. "my" is the computer and "your" the player, as on CribBoard and in the
 * saves table. The game is saved to db_saves (row saveId=1) at every point where it waits, so that
 * "method"="load" brings it back; the computer's moves are made in computerDiscard, computerCut and
 * computerTurn, each of which hands its choice to the same move the player's side uses.
 *
 * Started by the lobby with "multiPlayer", it plays an online game in the lobby's room instead: "my" is
 * then the other player, whose choices come through the connection's GameHandler callbacks (on the
 * connection's thread, each handed to the UI thread), while the player's own go to the server. The
 * server deals and shows the hidden cards; both screens peg alike from the same cards, and each claims
 * its own points (sendManualScore, sendMug) for the server's record. Nothing is saved to db_saves: a
 * game left for later is the server's, and comes back through its saved messages.
 */
public class CribbagePro extends BaseActivity implements GameHandler {

	/** The built-in avatars, by avatar id; 0 is the default. */
	public static final int[] AVATAR_IDS = {R.drawable.user, R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3,
			R.drawable.avatar_4, R.drawable.avatar_5, R.drawable.avatar_6, R.drawable.avatar_7, R.drawable.avatar_8};
	/** The same, with the custom-avatar placeholder at 0: the avatar gallery's choices. */
	public static final int[] AVATAR_IDS_ALT = {R.drawable.avatar_custom, R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3,
			R.drawable.avatar_4, R.drawable.avatar_5, R.drawable.avatar_6, R.drawable.avatar_7, R.drawable.avatar_8};
	public static final int[] avatarResIds = AVATAR_IDS;
	public static final int[] customAvatarPlaceholderIds = AVATAR_IDS_ALT;

	/** How a pegging score was taken: by the game, or counted by the player. */
	public enum GameEventType {
		AUTO_PEG, MANUAL_PEG
	}

	/** What a score was for. */
	public enum ScoreEventType {
		HAND, CRIB, PLAY_PEG
	}

	/** The phases of a game, stored in saves.state; the home screen offers to resume from state 2 on. */
	static final int STATE_DEAL_CUT = 1;
	static final int STATE_DEAL = 2;
	static final int STATE_DISCARD = 3;
	static final int STATE_CUT = 4;
	static final int STATE_PLAY = 5;
	static final int STATE_SHOW = 6;
	static final int STATE_GAME_OVER = 7;

	/** What ShowGameOverActivity finishes with: share, OK (or Back), and Deja Vu. */
	static final int RESULT_SHARE = 4747;
	static final int RESULT_DONE = 4748;
	static final int RESULT_REPLAY = 4749;
	private static final int GAME_OVER_REQUEST = 1;
	/** StatsThread's message to the screen, with obj = {ArrayList<Achievement>, Boolean}. */
	private static final int ACHIEVEMENTS_EARNED = 38;
	/** 52 less the twelve dealt: the cards the pone cuts from. */
	private static final int CARDS_TO_CUT = 40;
	private static final String SAVE_FILTER = "saveId=1 AND yourTotal<121 AND myTotal<121";
	/** The styles chosen in the settings: cardback_preference and board_preference are indexes. */
	private static final int[] CARD_BACKS = {R.drawable.card1, R.drawable.card2, R.drawable.card3, R.drawable.card4, R.drawable.card5,
			R.drawable.card6, R.drawable.card7, R.drawable.card8};
	private static final int[] BOARDS = {R.drawable.board1, R.drawable.board2, R.drawable.board3, R.drawable.board4};

	public void log(String msg) {
		Log.d("CribbagePro_Game", msg);
	}

	// options, read as the home screen reads them
	private boolean fastMode;
	private boolean soundEnabled;
	private boolean cardSoundEnabled;
	private boolean playEnabled;
	private boolean playLimited;
	private boolean autoCount;
	private boolean mugEnabled;
	private boolean cutEnabled;
	private boolean ignoreManualCountWarning;
	private int cardBack;

	private Difficulty difficulty;
	private OpponentType opponentType;

	// the game
	private int state;
	private boolean myDeal;
	private Deck deck;
	private Card[] myCards;
	private Card[] yourCards;
	private Card[] myDiscards;
	private Card[] yourDiscards;
	private Card cutCard;
	private int deckCutPosition;
	private Hand myHand;
	private Hand yourHand;
	private Hand crib;
	private Play play;
	private boolean userTurn;
	private boolean lastPlayerUser;
	private int showStep;
	private boolean countPending;
	private boolean dealing;
	/** The hands dealt in this game; it is also the rowid of this hand's deck in db_gamereplay. */
	private int handCount;
	private int peggingTotal;
	private int oppPeggingTotal;
	private int handTotal;
	private int oppHandTotal;
	private int highPeg;
	private int highHand;
	private int count28;
	private int count29;

	// Deja Vu: the decks and the first dealer of the game before, and how it ended
	private boolean replaying;
	private ArrayList<String> replayDecks = new ArrayList<String>();
	private boolean firstDealerMine;
	private int lastFinalScore;
	private boolean lastGameWon;

	// views
	private CribBoard board;
	private BoardImage boardImage;
	private ImageView[] pegViews;
	private CardHand myHandView;
	private CardHand yourHandView;
	private CardHand cribView;
	private CardHand playView;
	private ImageView cutView;
	private SpreadDeckView spreadDeck;
	private TextView p0playText;
	private TextView p1playText;
	private TextView countText;
	private EditText countEdit;
	private Button actionButton;
	private Button scoresButton;
	private View helpOverlay;
	private String buttonText;
	private float lastTouchX;

	// the online game
	private boolean multiPlayer;
	private ConnectionHandler conn;
	private ClientRoom room;
	private long playerId;
	private ReconnectTask reconnectTask;
	private TimerView timerView;
	private int timerSeconds;
	private TextView chatText;
	/** Read by the connection's thread: while set, the connection sends nothing (a saved game's moves replayed). */
	private volatile boolean loadingSavedGame;
	private boolean started;
	private Card yourDealCut;
	private Card myDealCut;
	private boolean oppReady;
	private boolean oppDiscarded;
	private int oppCardsLeft;
	private boolean yourGo;
	private boolean myGo;
	/** Own Gos sent and not yet come back from the room. */
	private int goEchoes;
	/** The other player's counts by hand, by what they are for (1 hand, 2 crib; -1 not yet), and the one awaited. */
	private final int[] oppCounts = new int[3];
	private int awaitedCount;
	private boolean simulatedScore;
	private boolean askedAgain;
	private boolean oppLeft;
	private boolean leaving;
	private Card[][] summaryHands;
	private double playerGold;
	private double goldWon;

	private StatsThread stats;
	private final Random random = new Random();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == ACHIEVEMENTS_EARNED) {
				announceAchievements((ArrayList<Achievement>) ((Object[]) msg.obj)[0]);
			}
		}
	};

	private final Runnable computerTurn = new Runnable() {
		@Override
		public void run() {
			computerTurn();
		}
	};

	/** The turn timer's second hand, while the server times this player. */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			timerView.updateSecondsPassed(++timerSeconds);
			timerView.invalidate();
			if (timerSeconds < room.getLimitSeconds()) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (preferences.getBoolean("enableFullScreen_preference", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.game);

		fastMode = preferences.getBoolean("fast_preference", false);
		soundEnabled = preferences.getBoolean("sound_preference", true);
		cardSoundEnabled = preferences.getBoolean("cardsound_preference", true);
		playEnabled = preferences.getBoolean("play_preference", false);
		// Limited play applies only when full play is off.
		playLimited = preferences.getBoolean("play_preference_limited", false) && !playEnabled;
		// The preference is stored inverted: true means manual counting.
		autoCount = !preferences.getBoolean("count_preference", false);
		mugEnabled = preferences.getBoolean("mug_preference", false);
		cutEnabled = preferences.getBoolean("cut_preference", false);
		ignoreManualCountWarning = preferences.getBoolean("ignoreManualCountWarning_preference", false);
		int cardBackIndex;
		try {
			cardBackIndex = preferences.getInt("cardback_preference", 0);
		} catch (ClassCastException e) {
			// CardPreference stores the index as a string when the key held one before.
			cardBackIndex = Integer.parseInt(preferences.getString("cardback_preference", "0"));
		}
		cardBack = CARD_BACKS[cardBackIndex];

		bindViews();
		spreadDeck.setCardBackPreference(cardBack);
		boardImage.setImageResource(BOARDS[Integer.parseInt(preferences.getString("board_preference", "0"))]);

		stats = new StatsThread();
		stats.init(getApplicationContext(), handler);
		stats.start();

		Intent intent = getIntent();
		if (intent.getBooleanExtra("show_game_help_overlay", false)) {
			helpOverlay.setVisibility(View.VISIBLE);
		}
		if (intent.getBooleanExtra("multiPlayer", false)) {
			startOnline(intent);
			return;
		}
		// A screen rebuilt after a rotation goes on from what onPause saved.
		if ((savedInstanceState != null || "load".equals(intent.getStringExtra("method"))) && loadGame()) {
			return;
		}
		// Without "diff" the difficulty remembered by the home screen is used: "0" Standard, "1"
		// Challenging, anything else Brutal.
		String diff = intent.getStringExtra("diff");
		if (diff == null) {
			diff = preferences.getString("difficulty_preference", "1");
		}
		setDifficulty(diff.equals("0") ? Difficulty.STANDARD : diff.equals("1") ? Difficulty.CHALLENGING : Difficulty.BRUTAL);
		newGame(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveGame();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		stats.quit();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != GAME_OVER_REQUEST) {
			return;
		}
		if (multiPlayer) {
			// Rematch asks the other player; any other way out refuses and goes back to the lobby.
			if (resultCode == RESULT_REPLAY && !oppLeft) {
				askedAgain = true;
				conn.sendPlayAgain();
				setPlayText(true, "Waiting for " + opponentName() + " to play again.");
			} else {
				conn.sendPlayAgainRejected();
				finish();
			}
		} else if (resultCode == RESULT_REPLAY) {
			// Deja Vu: the same decks, hand by hand, and the same first dealer.
			lastFinalScore = board.getYourScore();
			lastGameWon = lastFinalScore >= 121;
			replayDecks = readReplayDecks();
			newGame(true);
		} else if (resultCode == RESULT_SHARE) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, "Cribbage against the " + difficulty.name().toLowerCase() + " computer: "
					+ (board.getYourScore() >= 121 ? "I won " : "I lost ") + board.getYourScore() + " to " + board.getMyScore() + ".");
			startActivity(Intent.createChooser(share, "Share"));
			finish();
		} else {
			finish();
		}
	}

	private void bindViews() {
		// One board drawable, drawn on the small board's 433x140 grid.
		board = new CribBoard((TextView) findViewById(R.id.p0ScoreText), (TextView) findViewById(R.id.p1ScoreText), false);
		boardImage = (BoardImage) findViewById(R.id.board);
		boardImage.setOnSizeChangedListener(new BoardImage.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h) {
				showPegs();
			}
		});
		pegViews = new ImageView[] {(ImageView) findViewById(R.id.peg_my_last), (ImageView) findViewById(R.id.peg_my),
				(ImageView) findViewById(R.id.peg_your_last), (ImageView) findViewById(R.id.peg_your)};

		myHandView = new CardHand(findViewById(R.id.compHandLayout), imageViews(R.id.comp_card1, R.id.comp_card2, R.id.comp_card3,
				R.id.comp_card4, R.id.comp_card5, R.id.comp_card6));
		yourHandView = new CardHand(findViewById(R.id.yourHandLayout), imageViews(R.id.your_card1, R.id.your_card2, R.id.your_card3,
				R.id.your_card4, R.id.your_card5, R.id.your_card6));
		cribView = new CardHand(findViewById(R.id.cribLayout), imageViews(R.id.crib_card1, R.id.crib_card2, R.id.crib_card3, R.id.crib_card4));
		playView = new CardHand(findViewById(R.id.playLayout), imageViews(R.id.play_card1, R.id.play_card2, R.id.play_card3, R.id.play_card4,
				R.id.play_card5, R.id.play_card6, R.id.play_card7, R.id.play_card8));
		ImageView[] yourViews = yourHandView.getCardsViews();
		for (int i = 0; i < yourViews.length; i++) {
			final int index = i;
			yourViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onYourCard(index);
				}
			});
		}

		cutView = (ImageView) findViewById(R.id.cut_card);
		spreadDeck = (SpreadDeckView) findViewById(R.id.spreadDeck);
		// The tap's position picks the card: the deck is drawn one offset per card.
		spreadDeck.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lastTouchX = event.getX();
				return false;
			}
		});
		spreadDeck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = Math.min((int) (lastTouchX / Math.max(1f, spreadDeck.getLastOffsetX())), spreadDeck.getCardsAvailable() - 1);
				if (state == STATE_DEAL_CUT) {
					cutForDeal(index);
				} else if (state == STATE_CUT && myDeal) {
					cut(index);
				}
			}
		});

		p0playText = (TextView) findViewById(R.id.p0playText);
		p1playText = (TextView) findViewById(R.id.p1playText);
		countText = (TextView) findViewById(R.id.countText);
		countEdit = (EditText) findViewById(R.id.countEdit);
		actionButton = (Button) findViewById(R.id.gameButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction();
			}
		});
		scoresButton = (Button) findViewById(R.id.scoresButton);
		scoresButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScores();
			}
		});
		timerView = (TimerView) findViewById(R.id.gameTimer);
		chatText = (TextView) findViewById(R.id.gameChatText);
		findViewById(R.id.gameChatSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText input = (EditText) findViewById(R.id.gameChatInput);
				if (input.getText().toString().trim().length() > 0) {
					conn.sendChat(input.getText().toString(), false);
				}
				input.setText("");
			}
		});
		helpOverlay = findViewById(R.id.helpOverlay);
		helpOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpOverlay.setVisibility(View.GONE);
			}
		});
	}

	private ImageView[] imageViews(int... ids) {
		ImageView[] views = new ImageView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			views[i] = (ImageView) findViewById(ids[i]);
		}
		return views;
	}

	private void setDifficulty(Difficulty difficulty) {
		this.difficulty = difficulty;
		switch (difficulty) {
			case STANDARD:
				opponentType = OpponentType.COMPUTER_STANDARD;
				break;
			case CHALLENGING:
				opponentType = OpponentType.COMPUTER_CHALLENGING;
				break;
			default:
				opponentType = OpponentType.COMPUTER_BRUTAL;
		}
	}

	// ---- the game, phase by phase

	private void newGame(boolean replay) {
		replaying = replay;
		board.reset();
		showPegs();
		handCount = 0;
		peggingTotal = oppPeggingTotal = handTotal = oppHandTotal = 0;
		highPeg = highHand = count28 = count29 = 0;
		clearTable();
		if (replay) {
			myDeal = firstDealerMine;
			startDeal("Deja Vu: the same hands, the same dealer.");
			return;
		}
		if (!autoCount && !ignoreManualCountWarning && !multiPlayer) {
			warnManualCount();
		}
		state = STATE_DEAL_CUT;
		setButton(null);
		deck = new Deck();
		deck.shuffle(this, true);
		if (cutEnabled) {
			showSpreadDeck(52, "Cut for the deal: tap the deck.");
		} else {
			cutForDeal(random.nextInt(52));
		}
	}

	private void warnManualCount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Counting Yourself");
		builder.setMessage("You count your own hand and crib: enter the points when asked. A count above what the hand holds is refused"
				+ (mugEnabled ? ", and the computer takes any points you miss (muggins)." : "; points you miss are lost."));
		builder.setPositiveButton("OK", null);
		builder.setNegativeButton("Don't Warn Again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(CribbagePro.this).edit().putBoolean("ignoreManualCountWarning_preference", true).apply();
			}
		});
		builder.show();
	}

	/** Both cut; the lower card deals, and a tie cuts again. */
	private void cutForDeal(int index) {
		if (multiPlayer) {
			// The server has the cards of the cut: dealCutCard.
			spreadDeck.setVisibility(View.GONE);
			conn.sendDealCutCard(index);
			return;
		}
		Card yourCut = deck.pullCardAtIndex(index);
		Card myCut = deck.pullCardAtIndex(deck.getTopCard() + random.nextInt(52 - deck.getTopCard()));
		showCard(cutView, yourCut, false);
		if (yourCut.getType() == myCut.getType()) {
			deck.shuffle(this, true);
			setPlayText(false, "The computer cut the " + myCut.getDescription() + ": a tie.");
			if (cutEnabled) {
				showSpreadDeck(52, "Cut again: tap the deck.");
			} else {
				cutForDeal(random.nextInt(52));
			}
			return;
		}
		spreadDeck.setVisibility(View.GONE);
		myDeal = myCut.getType() < yourCut.getType();
		setPlayText(false, "The computer cut the " + myCut.getDescription() + ".");
		startDeal("You cut the " + yourCut.getDescription() + (myDeal ? ": the computer deals." : ": you deal."));
	}

	private void startDeal(String message) {
		state = STATE_DEAL;
		setPlayText(true, message);
		// Online the dealer deals once the other player is ready for it, and the pone waits.
		setButton(myDeal ? (multiPlayer ? null : "Ready") : "Deal");
		actionButton.setEnabled(!multiPlayer || oppReady);
		saveGame();
	}

	private void deal() {
		handCount++;
		clearTable();
		deck = new Deck();
		if (replaying && handCount <= replayDecks.size()) {
			deck.setNewDeck(CryptoUtil.toByte(replayDecks.get(handCount - 1)), true);
		} else {
			deck.shuffle(this, true);
		}
		// The replay rows count the decks of this game from 1.
		if (handCount == 1) {
			stats.clearGameReplayDB();
		}
		stats.saveDeckForReplay(deck.toHexString(), 0);
		playSound(3);

		// Twelve cards, one at a time, the pone first.
		myCards = new Card[6];
		yourCards = new Card[6];
		ImageView[] order = new ImageView[12];
		for (int i = 0; i < 12; i++) {
			boolean toPone = i % 2 == 0;
			if (toPone == myDeal) {
				yourCards[i / 2] = deck.nextCard();
				order[i] = yourHandView.getCardsViews()[i / 2];
			} else {
				myCards[i / 2] = deck.nextCard();
				order[i] = myHandView.getCardsViews()[i / 2];
			}
		}
		myDiscards = yourDiscards = null;
		state = STATE_DISCARD;
		setButton(null);
		setPlayText(false, "");
		setPlayText(true, "");
		setHandCards(myHandView, myCards, true);
		setHandCards(yourHandView, Hand.sortCards(yourCards), false);
		if (fastMode) {
			startDiscard();
		} else {
			animateDeal(order);
		}
	}

	private void animateDeal(ImageView[] order) {
		dealing = true;
		int[] from = new int[2];
		int[] to = new int[2];
		cutView.getLocationInWindow(from);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (((DealTranslateAnimation) animation).isLastCard() && dealing) {
					startDiscard();
				}
			}
		};
		for (int i = 0; i < order.length; i++) {
			order[i].getLocationInWindow(to);
			DealTranslateAnimation animation = new DealTranslateAnimation(Animation.ABSOLUTE, from[0] - to[0], Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, from[1] - to[1], Animation.ABSOLUTE, 0);
			animation.setDuration(200);
			animation.setStartOffset(i * 120);
			animation.setDestinationImageView(order[i]);
			animation.setLastCard(i == order.length - 1);
			animation.setAnimationListener(listener);
			order[i].startAnimation(animation);
		}
	}

	private void startDiscard() {
		dealing = false;
		state = STATE_DISCARD;
		if (myDiscards == null && !multiPlayer) {
			computerDiscard();
		}
		setPlayText(true, "Tap two cards for " + (myDeal ? (multiPlayer ? opponentName() + "'s crib." : "the computer's crib.") : "your crib."));
		setButton("Discard");
		actionButton.setEnabled(yourHandView.getNumSelected() == 2);
		saveGame();
	}

	/** The computer's decision: which two of its six go to the crib. */
	private void computerDiscard() {
		Card[] discards = new Card[2];
		Hand.selectDiscards(myCards, discards, difficulty, false);
		opponentDiscard(discards);
	}

	private void opponentDiscard(Card[] discards) {
		myDiscards = discards;
		myCards = without(myCards, discards);
		setHandCards(myHandView, myCards, true);
	}

	private void yourDiscard(Card[] discards) {
		yourDiscards = discards;
		yourCards = without(yourCards, discards);
		setHandCards(yourHandView, yourCards, false);
		if (multiPlayer) {
			conn.sendDiscard(discards);
			setButton(null);
			if (oppDiscarded) {
				bothDiscarded();
			} else {
				setPlayText(true, "Waiting for " + opponentName() + " to discard.");
			}
			return;
		}
		buildHands();
		startCut();
	}

	private void buildHands() {
		myHand = new Hand();
		myHand.setCards(myCards);
		myHand.setDealer(myDeal);
		yourHand = new Hand();
		yourHand.setCards(yourCards);
		yourHand.setDealer(!myDeal);
		crib = new Hand();
		crib.setCards(new Card[] {myDiscards[0], myDiscards[1], yourDiscards[0], yourDiscards[1]});
		crib.setCrib(true);
		crib.setDealer(true);
		setHandCards(cribView, crib.getCards(), true);
	}

	/** The pone cuts: the player by a tap when cutting is on, otherwise the game cuts. */
	private void startCut() {
		state = STATE_CUT;
		setButton(null);
		if (!myDeal && multiPlayer) {
			setPlayText(true, opponentName() + " cuts.");
		} else if (!myDeal) {
			computerCut();
		} else if (cutEnabled) {
			showSpreadDeck(CARDS_TO_CUT, "Tap the deck to cut.");
			saveGame();
		} else {
			cut(random.nextInt(CARDS_TO_CUT));
		}
	}

	/** The computer's decision: where to cut. */
	private void computerCut() {
		cut(random.nextInt(CARDS_TO_CUT));
	}

	private void cut(int index) {
		spreadDeck.setVisibility(View.GONE);
		deckCutPosition = index;
		if (multiPlayer) {
			// The server turns the starter: cutCard.
			conn.sendCutCard(index);
			return;
		}
		stats.setCutPositionForLastReplayDeck(handCount, index);
		starter(deck.pullCardAtIndex(deck.getTopCard() + index));
	}

	private void starter(Card card) {
		setCut(card);
		if (cutCard.getType() == Card.JACK) {
			// His Heels: a Jack cut pays the dealer.
			peg(!myDeal, 2);
			setPlayText(!myDeal, "His Heels for 2");
			if (checkGameOver()) {
				return;
			}
		}
		startPlay();
	}

	private void setCut(Card card) {
		cutCard = card;
		myHand.setCut(card);
		yourHand.setCut(card);
		crib.setCut(card);
		showCard(cutView, card, false);
	}

	private void startPlay() {
		state = STATE_PLAY;
		// Online the other hand is unknown: Play is built on yours, and scores either side's cards alike.
		play = multiPlayer ? new Play(new Hand(yourHand), yourDiscards, difficulty) : new Play(new Hand(myHand), myDiscards, difficulty);
		nextTurn(myDeal);
	}

	/**
	 * Whose card is next: the given player if able, else the other (who says nothing, the first
	 * says Go); when neither can play the last to play pegs the Go and a new count begins. After
	 * the eighth card the last card pegs 1 and the show follows. The game is saved once the turn
	 * is settled, so a resumed game comes back here with the same turn.
	 */
	private void nextTurn(boolean user) {
		if (play.getNumCardsPlayed() == 8) {
			if (play.getTotal() != 31) {
				pegGo("Last card for 1");
				if (checkGameOver()) {
					return;
				}
			}
			startShow();
			return;
		}
		if (multiPlayer) {
			// Online a player who cannot play says Go (the screen says it for you) and sits out the count,
			// and 31 ends the count at once; both screens reckon the turn alike from the same cards and Gos.
			if (play.getTotal() == 31) {
				newCount();
				user = !lastPlayerUser;
			} else if (user ? yourGo : myGo) {
				user = !user;
			}
			if (user && !canPlay(true)) {
				goEchoes++;
				conn.sendPlayGo();
				go(true);
				return;
			}
		} else if (!canPlay(user)) {
			if (canPlay(!user)) {
				if (cardsLeft(user) > 0) {
					setPlayText(user, "Go");
				}
				user = !user;
			} else {
				if (play.getTotal() != 31) {
					pegGo("Go for 1");
					if (checkGameOver()) {
						return;
					}
				}
				play.newCount();
				playView.removeAll();
				showCards(playView);
				nextTurn(!lastPlayerUser);
				return;
			}
		}
		userTurn = user;
		countText.setText("Count: " + play.getTotal() + (user ? "  (your play)" : ""));
		saveGame();
		if (!user) {
			if (!multiPlayer) {
				handler.postDelayed(computerTurn, delay());
			}
			return;
		}
		// Auto play: the only card that can go is played, or with the limited option the last card.
		Card playable = null;
		int numPlayable = 0;
		for (Card card : yourCards) {
			if (!play.isCardPlayed(card) && play.getScores(card) != null) {
				playable = card;
				numPlayable++;
			}
		}
		if (numPlayable == 1 && !loadingSavedGame && (playEnabled || (playLimited && cardsLeft(true) == 1))) {
			final Card card = playable;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (state == STATE_PLAY && userTurn && !play.isCardPlayed(card)) {
						playCard(true, card);
					}
				}
			}, delay());
		}
	}

	/**
	 * Online: a Go of either player. Once both have said Go the last to play pegs 1 and the other leads
	 * a new count.
	 */
	private void go(boolean user) {
		if ((user ? cardsLeft(true) : oppCardsLeft) > 0) {
			setPlayText(user, "Go");
		}
		if (user) {
			yourGo = true;
		} else {
			myGo = true;
		}
		if (!yourGo || !myGo) {
			nextTurn(!user);
			return;
		}
		pegGo("Go for 1");
		if (checkGameOver()) {
			return;
		}
		newCount();
		nextTurn(!lastPlayerUser);
	}

	/** A Go or the last card: 1 for the last to play, counted in the hand's pegging total. */
	private void pegGo(String text) {
		peg(lastPlayerUser, 1);
		setPlayText(lastPlayerUser, text);
		if (lastPlayerUser) {
			peggingTotal++;
		} else {
			oppPeggingTotal++;
		}
	}

	private void newCount() {
		play.newCount();
		yourGo = myGo = false;
		playView.removeAll();
		showCards(playView);
	}

	/** The computer's decision: the card Play picks for it. */
	private void computerTurn() {
		if (state == STATE_PLAY && !userTurn) {
			playCard(false, play.autoPlay());
		}
	}

	/**
	 * Plays a card of either side; a card that would take the count past 31 is refused and false
	 * returned. The points of the play are pegged at once.
	 */
	private boolean playCard(boolean user, Card card) {
		Score[] scores = user ? play.opponentPlay(card) : play.myPlay(card);
		if (scores == null) {
			setPlayText(user, "The " + card.getDescription() + " would take the count past 31.");
			playSound(5);
			return false;
		}
		playSound(7);
		lastPlayerUser = user;
		if (multiPlayer && user) {
			conn.sendCardPlay(card, false);
		}
		(user ? yourHandView : myHandView).setCardVisible(card, false);
		showCards(user ? yourHandView : myHandView);
		if (multiPlayer && !user) {
			oppCardsLeft--;
			showBacks();
		}
		playView.addCard(card);
		playView.setAllVisible(true);
		showCards(playView);
		int points = play.getTotalScore(scores);
		setPlayText(user, card.getDescription() + describe(scores));
		peg(user, points);
		if (user) {
			peggingTotal += points;
			stats.checkUserAutoPeg(autoCount ? GameEventType.AUTO_PEG : GameEventType.MANUAL_PEG, ScoreEventType.PLAY_PEG, opponentType, points, scores,
					board.getYourScore());
		} else {
			oppPeggingTotal += points;
		}
		if (!checkGameOver()) {
			nextTurn(!user);
		}
		return true;
	}

	private boolean canPlay(boolean user) {
		for (Card card : user ? yourCards : myCards) {
			if (!play.isCardPlayed(card) && play.getScores(card) != null) {
				return true;
			}
		}
		return false;
	}

	private int cardsLeft(boolean user) {
		int left = 0;
		for (Card card : user ? yourCards : myCards) {
			if (!play.isCardPlayed(card)) {
				left++;
			}
		}
		return left;
	}

	/** The show: pone, dealer, then the dealer's crib, each with the cut. */
	private void startShow() {
		state = STATE_SHOW;
		countText.setText("");
		playView.removeAll();
		showCards(playView);
		if (multiPlayer) {
			// The server shows the other hand and the crib: doShow.
			conn.sendDoShow();
			return;
		}
		showHands();
	}

	private void showHands() {
		setHandCards(myHandView, myCards, false);
		setHandCards(yourHandView, yourCards, false);
		showHand(0, false);
	}

	private Hand shownHand() {
		return showStep == 2 ? crib : showOwnerIsUser() ? yourHand : myHand;
	}

	private boolean showOwnerIsUser() {
		return showStep == 0 ? myDeal : !myDeal;
	}

	private void showHand(int step, boolean counted) {
		showStep = step;
		if (step == 2) {
			setHandCards(cribView, crib.getCards(), false);
		}
		boolean user = showOwnerIsUser();
		String name = step == 2 ? "crib" : "hand";
		if (counted) {
			setButton("OK");
			scoresButton.setVisibility(View.VISIBLE);
		} else if (user && !autoCount) {
			countPending = true;
			countEdit.setText("");
			countEdit.setVisibility(View.VISIBLE);
			setPlayText(true, "Count your " + name + ".");
			setButton("Count");
			saveGame();
		} else if (!autoCount && multiPlayer) {
			// The other player counts by hand: their claim comes as a manualScoreResult.
			setButton(null);
			setPlayText(false, opponentName() + " counts the " + name + ".");
			awaitedCount = step == 2 ? 2 : 1;
			if (oppCounts[awaitedCount] >= 0) {
				oppCount(oppCounts[awaitedCount]);
			}
		} else {
			Hand hand = shownHand();
			count(user, hand.score(), hand.getScores(), 0);
		}
	}

	/** Your count by hand: more than the hand holds is refused; what you miss the computer may take (muggins). */
	private void manualCount() {
		Hand hand = shownHand();
		int actual = hand.score();
		int requested = -1;
		try {
			requested = Integer.parseInt(countEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			// no number: asked again below
		}
		if (requested < 0 || requested > actual) {
			setPlayText(true, "That is not the count. Count again.");
			playSound(5);
			return;
		}
		Score[] scores = hand.getScores();
		if (multiPlayer && requested == 0) {
			// The other screen waits for your count, nothing included.
			claim(0);
		}
		hand.setManualScore(requested, requested);
		countPending = false;
		countEdit.setVisibility(View.GONE);
		// Online the other player's screen takes what you miss (mugScoreResult).
		count(true, requested, scores, mugEnabled && !multiPlayer ? actual - requested : 0);
	}

	private void count(boolean user, int points, Score[] scores, int missed) {
		peg(user, points);
		setPlayText(user, (showStep == 2 ? "Crib: " : "Hand: ") + points);
		if (missed > 0) {
			peg(!user, missed);
			setPlayText(!user, "Muggins! " + missed + " missed");
		}
		if (user) {
			stats.checkUserAutoPeg(autoCount ? GameEventType.AUTO_PEG : GameEventType.MANUAL_PEG, showStep == 2 ? ScoreEventType.CRIB : ScoreEventType.HAND,
					opponentType, points, scores, board.getYourScore());
			if (showStep != 2) {
				handTotal = points;
				highHand = Math.max(highHand, points);
				count28 += points == 28 ? 1 : 0;
				count29 += points == 29 ? 1 : 0;
			}
		} else if (showStep != 2) {
			oppHandTotal = points;
		}
		if (!checkGameOver()) {
			showHand(showStep, true);
			saveGame();
		}
	}

	private void nextShow() {
		scoresButton.setVisibility(View.GONE);
		if (showStep < 2) {
			showHand(showStep + 1, false);
		} else {
			endHand();
		}
	}

	private void endHand() {
		recordHandTotals();
		peggingTotal = oppPeggingTotal = handTotal = oppHandTotal = 0;
		myDeal = !myDeal;
		clearTable();
		setPlayText(false, "");
		if (multiPlayer) {
			conn.sendPlayerReady();
		}
		startDeal(myDeal ? opponentName() + " deals." : "Your deal.");
	}

	/** The totals of the hand just played: into its deck's replay row (offline games only), and the high peg. */
	private void recordHandTotals() {
		if (!multiPlayer) {
			stats.setHandAndPegTotalForLastReplayDeck(handCount, handTotal, peggingTotal);
			stats.setOppHandAndPegTotalForLastReplayDeck(handCount, oppHandTotal, oppPeggingTotal);
		}
		highPeg = Math.max(highPeg, peggingTotal);
	}

	private void onAction() {
		switch (state) {
			case STATE_DEAL:
				if (multiPlayer) {
					setButton(null);
					conn.sendDealCards();
				} else {
					deal();
				}
				break;
			case STATE_DISCARD:
				if (!dealing && yourHandView.getNumSelected() == 2) {
					yourDiscard(yourHandView.getSelectedCards());
				}
				break;
			case STATE_SHOW:
				if (countPending) {
					manualCount();
				} else {
					nextShow();
				}
				break;
		}
	}

	private void onYourCard(int index) {
		Card card = yourHandView.getCardByLocation(index);
		if (card == null || !yourHandView.isCardVisible(index) || dealing) {
			return;
		}
		if (state == STATE_DISCARD) {
			boolean select = !yourHandView.isCardSelected(index);
			if (select && yourHandView.getNumSelected() >= yourHandView.getNumSelectable()) {
				return;
			}
			yourHandView.selectCard(card, select);
			showCards(yourHandView);
			actionButton.setEnabled(yourHandView.getNumSelected() == 2);
		} else if (state == STATE_PLAY && userTurn) {
			playCard(true, card);
		}
	}

	/** ShowActivity with the hand being counted, scored afresh (a hand counted by hand holds no breakdown). */
	private void showScores() {
		Hand hand = shownHand();
		Hand shown = new Hand();
		shown.setCards(hand.getCards());
		shown.setCut(hand.getCut());
		shown.setCrib(hand.isCrib());
		shown.setDealer(hand.isDealer());
		startActivity(new Intent(this, ShowActivity.class).putExtra("hand", shown));
	}

	// ---- pegs and the end of the game

	private void peg(boolean user, int points) {
		if (points <= 0) {
			return;
		}
		if (user) {
			board.userAutoPeg(points);
			if (multiPlayer) {
				claim(points);
			}
		} else {
			board.myAutoPeg(points);
		}
		showPegs();
	}

	/** Online: your points, claimed for the server's record: 0 pegging, 1 a hand, 2 the crib; in the show a hand not yours is muggins. */
	private void claim(int points) {
		byte type = (byte) (state != STATE_SHOW ? 0 : showStep == 2 ? 2 : 1);
		if (state == STATE_SHOW && !showOwnerIsUser()) {
			conn.sendMug(type, points);
		} else {
			conn.sendManualScore(type, points);
		}
	}

	private boolean checkGameOver() {
		if (board.getMyScore() < 121 && board.getYourScore() < 121) {
			return false;
		}
		endGame();
		return true;
	}

	/**
	 * Records the game (stats_local and the uploaded stats row through StatsThread, the replay), makes the
	 * save non-resumable (a total of 121), then opens the game-over screen for its result.
	 */
	private void endGame() {
		state = STATE_GAME_OVER;
		handler.removeCallbacks(computerTurn);
		setButton(null);
		if (multiPlayer) {
			// The server ends the game with the claims: gameOver or oppForfeit.
			return;
		}
		recordHandTotals();
		firstDealerMine = myDeal == (handCount % 2 == 1);

		int yourScore = board.getYourScore();
		int myScore = board.getMyScore();
		boolean won = yourScore >= 121;
		int loserScore = won ? myScore : yourScore;
		// A loser short of 91 is skunked, short of 61 double skunked.
		int skunk = loserScore < 91 ? 1 : 0;
		int xskunk = loserScore < 61 ? 1 : 0;
		String deviceUuid = ((CribbageApp) getApplicationContext()).getUUID();
		Stat stat = new Stat(getApplicationContext(), false, 0, opponentType, myScore, yourScore, count28, count29, won ? 1 : 0,
				won ? skunk : 0, won ? xskunk : 0, won ? 0 : skunk, won ? 0 : xskunk, highPeg, highHand, new Date(), deviceUuid,
				!"0101010101010101".equals(deviceUuid));
		stats.checkEndOfGame(stat, true);
		sendReplay(myScore, yourScore);
		boolean improved = replaying && !lastGameWon && yourScore > lastFinalScore;
		if (improved) {
			stats.checkEndOfGameReplayBonus();
		}
		saveGame();

		final Intent intent = new Intent(this, ShowGameOverActivity.class);
		intent.putExtra("hand", yourHand);
		intent.putExtra("oppHand", myHand);
		intent.putExtra("crib", crib);
		intent.putExtra("msg", (won ? "You won!" : "The computer won.") + (xskunk == 1 ? " Double skunk!" : skunk == 1 ? " Skunk!" : ""));
		intent.putExtra("score", yourScore);
		intent.putExtra("oppScore", myScore);
		intent.putExtra("myOppType", difficulty.ordinal());
		intent.putExtra("hh", highHand);
		intent.putExtra("hp", highPeg);
		intent.putExtra("c8", count28);
		intent.putExtra("c9", count29);
		intent.putExtra("lastFinalScoreForReplayImproved", improved);
		intent.putExtra("isMultiPlayerGame", false);
		// The last peg stays in view a moment, while StatsThread writes the streak the next screen reads.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(intent, GAME_OVER_REQUEST);
			}
		}, fastMode ? 500 : 1500);
	}

	/**
	 * The upload reads its eight values as oppDeal, yTotal, oppTotal, opponentType and the
	 * averages (util/ReplayPostTask), so they are passed in that order.
	 */
	private void sendReplay(int myScore, int yourScore) {
		ArrayList<String> decks = new ArrayList<String>();
		double[] sums = new double[4];
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_gamereplay", MODE_PRIVATE, null);
			Cursor c = db.query("gamereplay_deck_saves", new String[] {"deck", "peggingTotal", "handTotal", "oppPeggingTotal", "oppHandTotal"},
					null, null, null, null, "rowid");
			// This hand's totals may still be on their way to its row, so they are taken from here.
			while (c.moveToNext() && decks.size() < handCount) {
				decks.add(c.getString(0));
				for (int i = 0; i < 4 && decks.size() < handCount; i++) {
					sums[i] += c.getInt(i + 1);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		int hands = Math.max(handCount, 1);
		stats.sendGameReplayToServer(TextUtils.join(",", decks), firstDealerMine, yourScore, myScore, opponentType.ordinal(),
				(sums[0] + peggingTotal) / hands, (sums[1] + handTotal) / hands, (sums[2] + oppPeggingTotal) / hands,
				(sums[3] + oppHandTotal) / hands);
	}

	private ArrayList<String> readReplayDecks() {
		ArrayList<String> decks = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_gamereplay", MODE_PRIVATE, null);
			Cursor c = db.query("gamereplay_deck_saves", new String[] {"deck"}, null, null, null, null, "rowid");
			while (c.moveToNext()) {
				decks.add(c.getString(0));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return decks;
	}

	private void announceAchievements(ArrayList<Achievement> achievements) {
		StringBuilder text = new StringBuilder("Achievement earned:");
		for (Achievement achievement : achievements) {
			text.append("\n").append(achievement.getName(this));
		}
		playSound(9);
		Toast.makeText(this, text.toString(), Toast.LENGTH_LONG).show();
	}

	// ---- the online game (a room from the lobby; see the class comment)

	/** Registers with the lobby's connection and tells the server this screen is ready (GAME_START). */
	private void startOnline(Intent intent) {
		multiPlayer = true;
		room = (ClientRoom) intent.getSerializableExtra("room");
		playerId = intent.getLongExtra("myPlayerId", 0L);
		opponentType = OpponentType.HUMAN;
		autoCount = room.isUserAutoPeg();
		mugEnabled = room.isAllowMug();
		findViewById(R.id.gameChat).setVisibility(room.isGameChat() ? View.VISIBLE : View.GONE);
		showOpponent();
		setButton(null);
		setPlayText(true, "Waiting for " + opponentName() + ".");
		conn = ((CribbageApp) getApplicationContext()).getConnection();
		conn.setGameHandler(this);
		conn.sendGameStart();
	}

	/** The other player's name online; offline the computer. */
	private String opponentName() {
		String name = room == null ? "The computer" : room.getOpponentName(playerId);
		return name == null ? "your opponent" : name;
	}

	private void showOpponent() {
		((TextView) findViewById(R.id.p0NameText)).setText(opponentName() + ":");
	}

	/** The server's deal: your six cards, and the backs of the other hand. */
	private void dealt(Card[] cards) {
		handCount++;
		clearTable();
		yourCards = cards;
		myCards = null;
		myDiscards = yourDiscards = null;
		oppReady = oppDiscarded = yourGo = myGo = false;
		goEchoes = 0;
		oppCardsLeft = 6;
		Arrays.fill(oppCounts, -1);
		awaitedCount = 0;
		setPlayText(false, "");
		setHandCards(yourHandView, Hand.sortCards(yourCards), false);
		showBacks();
		startDiscard();
	}

	/** The other hand and the crib stay unknown until the show; the pone cuts. */
	private void bothDiscarded() {
		yourHand = new Hand();
		yourHand.setCards(yourCards);
		yourHand.setDealer(!myDeal);
		myHand = new Hand();
		crib = new Hand();
		setHandCards(cribView, backs(4), true);
		startCut();
	}

	private void showBacks() {
		setHandCards(myHandView, backs(oppCardsLeft), true);
	}

	/** Cards drawn face down only, for the cards of the other player not yet seen. */
	private static Card[] backs(int count) {
		Card[] cards = new Card[count];
		for (int i = 0; i < count; i++) {
			cards[i] = new Card(i);
		}
		return cards;
	}

	/** The other player's count by hand; what it misses is yours when muggins is on. */
	private void oppCount(int points) {
		awaitedCount = 0;
		Hand hand = shownHand();
		int actual = hand.score();
		count(false, points, hand.getScores(), mugEnabled ? Math.max(0, actual - points) : 0);
	}

	private Hand summaryHand(int index, Hand shown) {
		Card[] cards = summaryHands == null ? null : summaryHands[index];
		if (cards == null || cards.length < 4) {
			return shown;
		}
		Hand hand = new Hand();
		hand.setCards(cards);
		hand.setCut(cutCard);
		return hand;
	}

	/** The game-over screen in its multiplayer form: the hands of the server's summary, the gold, the rematch. */
	private void showGameOver(String message) {
		if (!started) {
			return;
		}
		started = false;
		state = STATE_GAME_OVER;
		setButton(null);
		showTimer(-1);
		Intent intent = new Intent(this, ShowGameOverActivity.class);
		intent.putExtra("hand", summaryHand(1, yourHand));
		intent.putExtra("oppHand", summaryHand(0, myHand));
		intent.putExtra("crib", summaryHand(2, crib));
		intent.putExtra("msg", message);
		intent.putExtra("score", board.getYourScore());
		intent.putExtra("oppScore", board.getMyScore());
		intent.putExtra("hh", highHand);
		intent.putExtra("hp", Math.max(highPeg, peggingTotal));
		intent.putExtra("c8", count28);
		intent.putExtra("c9", count29);
		intent.putExtra("isMultiPlayerGame", true);
		intent.putExtra("competitiveMode", room.isCompetitiveMode());
		intent.putExtra("gold", (double) room.getGoldValue());
		intent.putExtra("playerGold", playerGold);
		intent.putExtra("lastGamesWinnings", goldWon);
		startActivityForResult(intent, GAME_OVER_REQUEST);
	}

	/** The game ends here (the other player left, the time ran out, the connection is lost): a word, then the lobby. */
	private void leaveGame(String message) {
		if (leaving || isFinishing()) {
			return;
		}
		leaving = true;
		showTimer(-1);
		new AlertDialog.Builder(this).setTitle("Game Over").setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	private void left(long id, String name) {
		if (started) {
			leaveGame(name + " has left the game; it is saved to finish later.");
		} else if (state == STATE_GAME_OVER) {
			oppLeft = true;
			if (askedAgain) {
				leaveGame(name + " has left.");
			}
		} else {
			// Before the start the room waits for another opponent.
			room.removePlayer(id);
			showOpponent();
			setPlayText(false, name + " has left.");
		}
	}

	/** The turn timer: the seconds gone of this player's turn limit, or -1 to hide it. */
	private void showTimer(int seconds) {
		handler.removeCallbacks(tick);
		timerSeconds = seconds;
		timerView.setTimerActive(seconds >= 0);
		timerView.setVisibility(seconds >= 0 ? View.VISIBLE : View.GONE);
		timerView.updateSecondsTotal(room.getLimitSeconds());
		timerView.updateSecondsPassed(seconds);
		timerView.invalidate();
		if (seconds >= 0) {
			handler.postDelayed(tick, 1000);
		}
	}

	/** A lost connection is taken up again (ReconnectTask); this screen then rejoins its room on the new one. */
	private void reconnect() {
		if (reconnectTask != null || leaving) {
			return;
		}
		reconnectTask = new ReconnectTask(this, conn, playerId) {
			@Override
			protected void onPostExecute(Long result) {
				dismissProgress();
				reconnectTask = null;
				if (!loginComplete) {
					leaveGame("Unable to reconnect to the game server.");
					return;
				}
				conn = getConnection();
				((CribbageApp) getApplicationContext()).setConnection(conn);
				conn.setGameHandler(CribbagePro.this);
				conn.sendRejoinRoom(room);
			}
		};
		reconnectTask.execute();
	}

	/** Leaving a game in play saves it for later with the other player, or forfeits it. */
	@Override
	public void onBackPressed() {
		if (!multiPlayer || !started) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this).setTitle("Leave the Game").setMessage("Save the game to finish it later, or forfeit it?")
				.setPositiveButton("Save for Later", abandon(true)).setNegativeButton("Forfeit", abandon(false))
				.setNeutralButton("Cancel", null).show();
	}

	private DialogInterface.OnClickListener abandon(final boolean save) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				leaving = true;
				conn.sendAbandon(save);
				finish();
			}
		};
	}

	// ---- GameHandler: the connection's callbacks, on its thread; each goes on to the UI thread

	public void gameStart(final boolean isMyDeal) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				started = true;
				askedAgain = oppLeft = false;
				summaryHands = null;
				myDeal = !isMyDeal;
				yourDealCut = myDealCut = null;
				newGame(false);
			}
		});
	}

	/** Each player's card of the cut for the deal; the server has picked them to fit the dealer it named. */
	public void dealCutCard(final Card card, final long cutterId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean yours = cutterId == playerId;
				if (yours) {
					yourDealCut = card;
					showCard(cutView, card, false);
				} else {
					myDealCut = card;
				}
				setPlayText(yours, (yours ? "You" : opponentName()) + " cut the " + card.getDescription() + ".");
				if (yourDealCut != null && myDealCut != null) {
					oppReady = true;
					startDeal("You cut the " + yourDealCut.getDescription() + (myDeal ? ": " + opponentName() + " deals." : ": you deal."));
				}
			}
		});
	}

	public void cardData(final Card[] cards) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dealt(cards);
			}
		});
	}

	public void playerDiscard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				oppDiscarded = true;
				oppCardsLeft = 4;
				showBacks();
				if (yourDiscards != null) {
					bothDiscarded();
				}
			}
		});
	}

	public void cutCard(final Card card) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_CUT) {
					starter(card);
				}
			}
		});
	}

	/** A card played in the room: the other player's, or your own coming back, which is already down. */
	public void cardPlay(final Card card, boolean autoGo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_PLAY && !yourHand.contains(card)) {
					playCard(false, card);
				}
			}
		});
	}

	public void playGo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (goEchoes > 0) {
					goEchoes--;
				} else if (state == STATE_PLAY) {
					go(false);
				}
			}
		});
	}

	/** The show's cards: [0..3] your hand, [4..7] the other hand, [8..9] the other player's discards. */
	public void doShow(final Card[] cards) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (cards == null || state != STATE_SHOW) {
					return;
				}
				myCards = new Card[] {cards[4], cards[5], cards[6], cards[7]};
				myDiscards = new Card[] {cards[8], cards[9]};
				buildHands();
				setCut(cutCard);
				showHands();
			}
		});
	}

	/** A claim (0 pegging, 1 hand, 2 crib): only the other player's counts by hand are news here. */
	public void manualScoreResult(final long scorer, final byte type, final int points, int total) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (scorer == playerId) {
					// A saved game's own count by hand, replayed (simulateScore).
					if (simulatedScore && type != 0 && countPending) {
						countEdit.setText(Integer.toString(points));
						manualCount();
					}
					simulatedScore = false;
				} else if (type > 0 && type < 3 && !autoCount) {
					oppCounts[type] = points;
					if (awaitedCount == type) {
						oppCount(points);
					}
				}
			}
		});
	}

	/** The other player took what your count by hand missed. */
	public void mugScoreResult(final long scorer, byte type, final int points, int total) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (scorer != playerId) {
					peg(false, points);
					setPlayText(false, "Muggins! " + points + " missed");
					checkGameOver();
				}
			}
		});
	}

	public void playerReady() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				oppReady = true;
				if (state == STATE_DEAL) {
					actionButton.setEnabled(true);
				}
			}
		});
	}

	/** The server's record of the game: the last hands, the scores (a screen still counting the show takes them), the gold. */
	public void gameSummary(final Card[] oppHand, final Card[] myHand, final Card[] crib, final int oppScore, int mePegScore, final int myScore,
			int oppPegScore, int dealerId, final double playerGold, final double gameGold) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (board.getYourScore() != Math.min(myScore, 121)) {
					board.userAutoPeg(myScore, true);
				}
				if (board.getMyScore() != Math.min(oppScore, 121)) {
					board.myAutoPeg(oppScore, true);
				}
				showPegs();
				summaryHands = new Card[][] {oppHand, myHand, crib};
				CribbagePro.this.playerGold = playerGold;
				goldWon = gameGold;
				((CribbageApp) getApplicationContext()).setGold(playerGold);
			}
		});
	}

	public void gameOver() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showGameOver(board.getYourScore() > board.getMyScore() ? "You won!" : opponentName() + " won.");
			}
		});
	}

	public void oppForfeit() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showGameOver(opponentName() + " forfeited the game: you won!");
			}
		});
	}

	public void playAgain() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setPlayText(false, opponentName() + " would like to play again.");
			}
		});
	}

	public void playAgainRejected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				oppLeft = true;
				if (askedAgain) {
					leaveGame(opponentName() + " does not want to play again.");
				}
			}
		});
	}

	/** This player's turn limit ran out: the game is lost, and the connection closes. */
	public void playTimeExpired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				started = false;
				state = STATE_GAME_OVER;
				leaveGame("Your time to play ran out: the game is lost.");
			}
		});
	}

	public void timerOffset(final int seconds) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTimer(seconds);
			}
		});
	}

	public void roomJoined(String roomId, final PlayerInfo player) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				room.addPlayer(player, playerId);
				showOpponent();
				setPlayText(false, player.getName() + " joined.");
			}
		});
	}

	public void roomLeft(final PlayerInfo player, boolean otherPlayerLeft) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				left(player.getPlayerId(), player.getName());
			}
		});
	}

	public void finalRoomLeft(final long id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				left(id, opponentName());
			}
		});
	}

	public void roomRejoined(String roomId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CribbagePro.this, "Back in the game.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void roomRejoinFailed(String roomId, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				leaveGame(message);
			}
		});
	}

	public void setCreator(final boolean creator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				room.setCreator(creator, playerId);
			}
		});
	}

	public void setGameOwner() {
		log("The server made this player the game's owner");
	}

	public long getPlayerId() {
		return playerId;
	}

	// A saved game comes back as its messages of the hand in play, with your own moves simulated between them.

	public void startLoadingSavedGame() {
		loadingSavedGame = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				started = true;
				board.reset();
				showPegs();
				clearTable();
			}
		});
	}

	public boolean isLoadingSavedGame() {
		return loadingSavedGame;
	}

	public void setDealer(final boolean isDealer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myDeal = !isDealer;
			}
		});
	}

	/** Your deal and cut are the server's cards (cardData, cutCard), your Gos are said for you, the show comes with doShow. */
	public void simulateMyDeal() {
	}

	public void simulateMyCut() {
	}

	public void simulatePlayGo() {
	}

	public void simulateShow() {
	}

	public void simulateGameStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				newGame(false);
			}
		});
	}

	public void simulateMyDiscard(final Card[] cards) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_DISCARD && yourDiscards == null) {
					yourDiscard(cards);
				}
			}
		});
	}

	public void simulateCardPlay(final Card card, boolean hasNext) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_PLAY && userTurn) {
					playCard(true, card);
				}
			}
		});
	}

	/** The manualScoreResult that follows is your own count by hand. */
	public void simulateScore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				simulatedScore = true;
			}
		});
	}

	public void simulateOK() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_SHOW && "OK".equals(buttonText)) {
					nextShow();
				}
			}
		});
	}

	/** The end of the replay; a player who was ready for the next deal goes on to it. */
	public void finishLoadingSavedGame(final boolean forcePlayerReady) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingSavedGame = false;
				if (forcePlayerReady && state == STATE_SHOW) {
					endHand();
				}
			}
		});
	}

	/** The server's scores, each with its back peg, after a saved game's replay. */
	public void setScores(final int yourScore, final int myScore, final int yourLastScore, final int myLastScore) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				board.userAutoPeg(yourLastScore, true);
				board.userAutoPeg(yourScore, true);
				board.myAutoPeg(myLastScore, true);
				board.myAutoPeg(myScore, true);
				showPegs();
			}
		});
	}

	public void incomingChat(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatText.setText(message);
			}
		});
	}

	public void serverMessage(String version, final String message, long gamesPlayedToday, Date date, long protocolVersion, double gold) {
		((CribbageApp) getApplicationContext()).setGold(gold);
		if (message != null && message.length() > 0) {
			toast(message);
		}
	}

	public void goldUpdate(double gold, double bonusGold) {
		((CribbageApp) getApplicationContext()).setGold(gold);
	}

	public void disconnected(boolean forced, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ConnectionHandler.DISCONNECTED_TIMEOUT_DISCONNECT.equals(message)) {
					reconnect();
				}
			}
		});
	}

	/** The room is rejoined when the ReconnectTask is done (reconnect). */
	public void reconnected() {
		log("Reconnected");
	}

	public void notifyInvite(long playerId, int playerLevel, String playerName, int id, String hostName) {
		toast(playerName + " invites you to a game.");
	}

	public void notifyPM(long messageId, int playerId, String playerLevelId, String playerName, String subject, long creationDate) {
		toast("New message from " + playerName + ": " + subject);
	}

	private void toast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CribbagePro.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	// The game screen asks for no friends or ratings (the lobby does): their answers are not news here.

	public void friendConfirmSent() {
	}

	public void friendIgnoreSent() {
	}

	public void friendRequestSent(int friendListCount) {
	}

	public void setFriendList(List<PlayerInfo> friendList) {
	}

	public void playerRatedStatus(long playerXId, long playerOId, boolean isOnProvisionalRating, boolean isOnSeasonProvisionalRating) {
	}

	public void ratingDetails(long wins, String history, float rating, Hashtable<Integer, Integer> levelCnt) {
	}

	// ---- saving and resuming (db_saves, table saves, row saveId=1)

	private void saveGame() {
		// An online game is the server's to keep.
		if (multiPlayer) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("saveId", 1);
		values.put("state", state);
		values.put("diffLevel", difficulty.ordinal());
		values.put("myDeal", myDeal ? 1 : 0);
		values.put("myTotal", board.getMyScore());
		values.put("yourTotal", board.getYourScore());
		values.put("myPrevTotal", board.getMyPrevScore());
		values.put("yourPrevTotal", board.getYourPrevScore());
		values.put("cardsPlayed", play == null ? 0 : play.getNumCardsPlayed());
		values.put("numCardsInPlay", play == null ? 0 : play.getNumCardsInPlay());
		values.put("playTotal", play == null ? 0 : play.getTotal());
		values.put("peggingTotal", peggingTotal);
		values.put("oppPeggingTotal", oppPeggingTotal);
		values.put("handTotal", handTotal);
		values.put("highPeg", highPeg);
		values.put("highHand", highHand);
		values.put("count28", count28);
		values.put("count29", count29);
		values.put("deckCutPosition", deckCutPosition);
		values.put("actionState", state == STATE_SHOW ? showStep : userTurn ? 1 : 0);
		values.put("p0playText", p0playText.getText().toString());
		values.put("p1playText", p1playText.getText().toString());
		values.put("buttonText", buttonText == null ? "" : buttonText);
		values.put("playedCards", play == null ? "" : cardsToString(play.getCardsPlayed(), play.getNumCardsPlayed()));
		values.put("cutCard", cutCard == null ? "" : cutCard.toString());
		values.put("myCards", cardsToString(myCards, 6));
		values.put("yourCards", cardsToString(yourCards, 6));
		values.put("myDiscards", cardsToString(myDiscards, 2));
		values.put("yourDiscards", cardsToString(yourDiscards, 2));
		values.put("userAutoPeg", autoCount ? 1 : 0);
		values.put("allowMug", mugEnabled ? 1 : 0);
		values.put("gameReplayDeckID", handCount);
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_saves", MODE_PRIVATE, null);
			db.replace("saves", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** Brings back the saved game where it waited; false when there is none to resume. */
	private boolean loadGame() {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openOrCreateDatabase("db_saves", MODE_PRIVATE, null);
			c = db.query("saves", null, SAVE_FILTER, null, null, null, null);
			if (!c.moveToFirst() || c.getInt(c.getColumnIndexOrThrow("state")) < STATE_DEAL) {
				return false;
			}
			log("Resuming a saved game");
			setDifficulty(Difficulty.values()[c.getInt(c.getColumnIndexOrThrow("diffLevel"))]);
			state = c.getInt(c.getColumnIndexOrThrow("state"));
			myDeal = c.getInt(c.getColumnIndexOrThrow("myDeal")) == 1;
			board.myAutoPeg(c.getInt(c.getColumnIndexOrThrow("myPrevTotal")), true);
			board.myAutoPeg(c.getInt(c.getColumnIndexOrThrow("myTotal")), true);
			board.userAutoPeg(c.getInt(c.getColumnIndexOrThrow("yourPrevTotal")), true);
			board.userAutoPeg(c.getInt(c.getColumnIndexOrThrow("yourTotal")), true);
			showPegs();
			peggingTotal = c.getInt(c.getColumnIndexOrThrow("peggingTotal"));
			oppPeggingTotal = c.getInt(c.getColumnIndexOrThrow("oppPeggingTotal"));
			handTotal = c.getInt(c.getColumnIndexOrThrow("handTotal"));
			highPeg = c.getInt(c.getColumnIndexOrThrow("highPeg"));
			highHand = c.getInt(c.getColumnIndexOrThrow("highHand"));
			count28 = c.getInt(c.getColumnIndexOrThrow("count28"));
			count29 = c.getInt(c.getColumnIndexOrThrow("count29"));
			deckCutPosition = c.getInt(c.getColumnIndexOrThrow("deckCutPosition"));
			handCount = c.getInt(c.getColumnIndexOrThrow("gameReplayDeckID"));
			autoCount = c.getInt(c.getColumnIndexOrThrow("userAutoPeg")) == 1;
			mugEnabled = c.getInt(c.getColumnIndexOrThrow("allowMug")) == 1;
			int actionState = c.getInt(c.getColumnIndexOrThrow("actionState"));
			int numCardsInPlay = c.getInt(c.getColumnIndexOrThrow("numCardsInPlay"));
			Card[] played = stringToCards(c.getString(c.getColumnIndexOrThrow("playedCards")));
			Card[] cut = stringToCards(c.getString(c.getColumnIndexOrThrow("cutCard")));
			myCards = stringToCards(c.getString(c.getColumnIndexOrThrow("myCards")));
			yourCards = stringToCards(c.getString(c.getColumnIndexOrThrow("yourCards")));
			myDiscards = stringToCards(c.getString(c.getColumnIndexOrThrow("myDiscards")));
			yourDiscards = stringToCards(c.getString(c.getColumnIndexOrThrow("yourDiscards")));
			String savedButton = c.getString(c.getColumnIndexOrThrow("buttonText"));
			p0playText.setText(c.getString(c.getColumnIndexOrThrow("p0playText")));
			p1playText.setText(c.getString(c.getColumnIndexOrThrow("p1playText")));
			myDiscards = myDiscards.length == 2 ? myDiscards : null;
			yourDiscards = yourDiscards.length == 2 ? yourDiscards : null;

			if (state == STATE_DEAL) {
				startDeal(p1playText.getText().toString());
				return true;
			}
			if (state == STATE_DISCARD || state == STATE_CUT) {
				// The cards still to cut from: the dealt twelve are taken out of a shuffled deck.
				deck = new Deck();
				deck.shuffle(this, true);
				for (Card[] cards : new Card[][] {myCards, yourCards, myDiscards, yourDiscards}) {
					for (int i = 0; cards != null && i < cards.length; i++) {
						deck.pullCard(cards[i]);
					}
				}
			}
			setHandCards(myHandView, myCards, state < STATE_SHOW);
			setHandCards(yourHandView, state == STATE_DISCARD ? Hand.sortCards(yourCards) : yourCards, false);
			if (state == STATE_DISCARD) {
				startDiscard();
				return true;
			}
			buildHands();
			if (state == STATE_CUT) {
				startCut();
				return true;
			}
			setCut(cut[0]);
			play = new Play(new Hand(myHand), myDiscards, difficulty);
			// The count is rebuilt card by card: a new count began before any card that did not fit.
			for (Card card : played) {
				if (play.getTotal() == 31 || play.getScores(card) == null) {
					play.newCount();
				}
				lastPlayerUser = !myHand.contains(card);
				if (lastPlayerUser) {
					play.opponentPlay(card);
				} else {
					play.myPlay(card);
				}
			}
			if (play.getNumCardsInPlay() != numCardsInPlay) {
				play.newCount();
			}
			if (state == STATE_PLAY) {
				for (int i = 0; i < played.length; i++) {
					(myHand.contains(played[i]) ? myHandView : yourHandView).setCardVisible(played[i], false);
					if (i >= played.length - play.getNumCardsInPlay()) {
						playView.addCard(played[i]);
					}
				}
				playView.setAllVisible(true);
				showCards(myHandView);
				showCards(yourHandView);
				showCards(playView);
				setButton(null);
				nextTurn(actionState == 1);
				return true;
			}
			if (state == STATE_SHOW) {
				showStep = actionState;
				if (showStep > (myDeal ? 1 : 0)) {
					oppHandTotal = myHand.score();
				}
				showHand(showStep, "OK".equals(savedButton));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	private static String cardsToString(Card[] cards, int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; cards != null && i < Math.min(count, cards.length); i++) {
			if (cards[i] != null) {
				text.append(text.length() > 0 ? "," : "").append(cards[i].toString());
			}
		}
		return text.toString();
	}

	private static Card[] stringToCards(String text) {
		if (text == null || text.length() == 0) {
			return new Card[0];
		}
		String[] names = text.split(",");
		Card[] cards = new Card[names.length];
		for (int i = 0; i < names.length; i++) {
			cards[i] = new Card(names[i]);
		}
		return cards;
	}

	private static Card[] without(Card[] cards, Card[] removed) {
		Card[] kept = new Card[cards.length - removed.length];
		int k = 0;
		for (Card card : cards) {
			boolean keep = true;
			for (Card r : removed) {
				keep &= !card.equals(r);
			}
			if (keep && k < kept.length) {
				kept[k++] = card;
			}
		}
		return kept;
	}

	private static String describe(Score[] scores) {
		StringBuilder text = new StringBuilder();
		for (Score score : scores) {
			text.append(", ").append(score.getDescription());
		}
		return text.toString();
	}

	// ---- drawing

	private void clearTable() {
		myHandView.removeAll();
		yourHandView.removeAll();
		cribView.removeAll();
		playView.removeAll();
		showCards(myHandView);
		showCards(yourHandView);
		showCards(cribView);
		showCards(playView);
		cutCard = null;
		cutView.setVisibility(View.INVISIBLE);
		countText.setText("");
		countPending = false;
		countEdit.setVisibility(View.GONE);
		scoresButton.setVisibility(View.GONE);
		spreadDeck.setVisibility(View.GONE);
	}

	private void setHandCards(CardHand view, Card[] cards, boolean overturned) {
		view.removeAll();
		view.setCards(cards, false);
		view.setAllVisible(true);
		view.setAllOverturned(overturned);
		showCards(view);
	}

	private void showCards(CardHand hand) {
		ImageView[] views = hand.getCardsViews();
		float raise = -12 * getResources().getDisplayMetrics().density;
		for (int i = 0; i < views.length; i++) {
			Card card = hand.getCardByLocation(i);
			if (card == null || !hand.isCardVisible(i)) {
				views[i].setVisibility(View.INVISIBLE);
				views[i].setTag(null);
				continue;
			}
			showCard(views[i], card, hand.isOverturned(card));
			views[i].setTranslationY(hand.isCardSelected(i) ? raise : 0);
		}
	}

	private void showCard(ImageView view, Card card, boolean overturned) {
		view.setImageResource(overturned ? cardBack : card.getImageResourceId(this));
		view.setContentDescription(overturned ? "card" : card.getDescription());
		view.setTag(overturned ? null : card);
		view.setVisibility(View.VISIBLE);
	}

	private void showSpreadDeck(int cards, String message) {
		spreadDeck.setCardsAvailable(cards);
		spreadDeck.setVisibility(View.VISIBLE);
		spreadDeck.invalidate();
		setPlayText(true, message);
	}

	/** The pegs sit on the board's 433x140 grid, scaled to the board as drawn. */
	private void showPegs() {
		float scale = boardImage.getWidth() / 433f;
		Point[] points = {board.getMyLastPeg(), board.getMyPeg(), board.getYourLastPeg(), board.getYourPeg()};
		for (int i = 0; i < pegViews.length; i++) {
			pegViews[i].setTranslationX(points[i].x * scale - pegViews[i].getWidth() / 2f);
			pegViews[i].setTranslationY(points[i].y * scale - pegViews[i].getHeight() / 2f);
		}
	}

	private void setPlayText(boolean user, String text) {
		(user ? p1playText : p0playText).setText(text);
	}

	private void setButton(String text) {
		buttonText = text;
		actionButton.setEnabled(true);
		actionButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
		if (text != null) {
			actionButton.setText(text);
		}
	}

	private void playSound(int id) {
		if (soundEnabled && (id != 7 || cardSoundEnabled) && SoundManager.isInitialized()) {
			SoundManager.getInstance().playSound(id, 1f);
		}
	}

	private long delay() {
		return fastMode ? 200 : 900;
	}
}
