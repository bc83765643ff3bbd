/*
 * Shows the end-of-game summary: both scores, the three final hands with the cut card, streak and
 * high/average statistics, and a message with lines that depend on the game mode. onStart reads
 * everything from the launching intent into fields. On the first start after onCreate it also
 * looks up the views. onResume then builds the message and fills the views from those fields, so
 * the fields carry state between the two lifecycle steps. Each button ends the activity with a
 * result code for the caller: 4747 for share, 4748 for OK and 4749 for replay. onResume also sets
 * 4748 as the default.
 */
package com.norrato.cribbage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Hand;
import com.norrato.cribbage.model.OpponentType;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class ShowGameOverActivity extends BaseActivity {
    private ImageView cutCard;
    private ImageView yourCard1;
    private ImageView yourCard2;
    private ImageView yourCard3;
    private ImageView yourCard4;
    private ImageView cribCard1;
    private ImageView cribCard2;
    private ImageView cribCard3;
    private ImageView cribCard4;
    private ImageView handCard1;
    private ImageView handCard2;
    private ImageView handCard3;
    private ImageView handCard4;

    /**
     * Each of the three arrays holds its four views in slot order, and onResume fills them by
     * index from a sorted copy of the matching hand.
     */
    private ImageView[] cribCardViews;

    private ImageView[] handCardViews;

    private ImageView[] yourCardViews;

    private TextView messageText;
    private TextView winningLosingStreakText;
    private TextView player0ScoreView;
    private TextView player1ScoreView;
    private TextView highHandText;
    private TextView highPeggingText;
    private TextView hand28Text;
    private TextView hand29Text;

    private TextView dejaVuLabel;

    /**
     * Read from the R.bool.use_xlarge resource in init; it selects the larger card dimensions.
     */
    protected boolean isXLarge = false;

    private float density;

    private int cardWidth;
    private int cardHeight;
    private int overlapOffset;

    private Hand yourHand;
    private Hand oppHand;
    private Hand crib;
    private String message = "";
    private int score = 0;
    private int oppScore = 0;
    private int oppType = 0;
    private int handHigh = 0;
    private int peggingHigh = 0;
    private int hands28Count = 0;
    private int hands29Count = 0;

    /**
     * Set true by onCreate once the content view exists; onStart then runs init once and clears
     * it, so view lookups happen once per created activity.
     */
    private boolean viewsInitialized;

    /**
     * These fields are package-private because ReplayClickListener reads isMultiPlayerGame
     * directly.
     */
    boolean lastFinalScoreImproved = false;
    boolean isMultiPlayerGame = false;
    boolean competitiveMode = false;
    double entryFee=0;
    double playerGold=0.00;
    double lastGamesWinnings=0.00;

    /**
     * Positive or zero counts a winning streak; negative values count a losing streak and are
     * shown by absolute value.
     */
    int winLossStreak = 0;
    double averagePeg=0.00;
    double averageHand=0.00;


    // Sets the content description via reflection, ignoring any failure
    private void setViewDescription(View view, String description) {
        Method method = null;
        boolean foundMethod = false;
        try {
            // If the lookup or the call fails, the view keeps no content description and nothing
            // is reported.
            method = View.class.getDeclaredMethod("setContentDescription",CharSequence.class);
            foundMethod = true;
        } catch (Exception e) {}
        if(foundMethod && method != null)  {
            try { method.invoke(view, description); } catch(Exception e) {}
        }
    }

    /**
     * Converts the card sizes from dp to pixels and caches the view references; it must run after
     * setContentView, or every findViewById returns null.
     */
    private void init() {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;

        isXLarge = getResources().getBoolean(R.bool.use_xlarge);
        // Adding 0.5f and then casting rounds positive values; for the negative offset with
        // density 2.0, (int)(-79.5) truncates toward zero and gives -79.
        overlapOffset = (int)(-40*density + 0.5f);

        // At density 1.5 a normal card is (int)(72*1.5+0.5) = 108 pixels wide, and an xlarge card
        // is (int)(142*1.5+0.5) = 213.
        cardWidth = (int)( (isXLarge? 142 : 72) *density + 0.5f);

        cardHeight = (int)( (isXLarge? 192 : 96) *density + 0.5f);

        messageText = (TextView) findViewById(R.id.messageText);
        winningLosingStreakText = (TextView) findViewById(R.id.winningLosingStreakText);

        player0ScoreView = (TextView) findViewById(R.id.player0_score);
        player1ScoreView = (TextView) findViewById(R.id.player1_score);

        highHandText = (TextView) findViewById(R.id.highHandText);
        highPeggingText = (TextView) findViewById(R.id.highPeggingText);
        hand28Text = (TextView) findViewById(R.id.hand28Text);
        hand29Text = (TextView) findViewById(R.id.hand29Text);

        dejaVuLabel = (TextView) findViewById(R.id.gameOverDejaVuLabel);

        cutCard = (ImageView) findViewById(R.id.cut_card);
        cribCard1 = (ImageView) findViewById(R.id.crib_card1);
        cribCard2 = (ImageView) findViewById(R.id.crib_card2);
        cribCard3 = (ImageView) findViewById(R.id.crib_card3);
        cribCard4 = (ImageView) findViewById(R.id.crib_card4);

        cribCardViews = new ImageView[] {cribCard1,cribCard2,cribCard3,cribCard4};

        handCard1 = (ImageView) findViewById(R.id.hand_card1);
        handCard2 = (ImageView) findViewById(R.id.hand_card2);
        handCard3 = (ImageView) findViewById(R.id.hand_card3);
        handCard4 = (ImageView) findViewById(R.id.hand_card4);

        handCardViews = new ImageView[] {handCard1,handCard2,handCard3,handCard4};

        yourCard1 = (ImageView) findViewById(R.id.your_card1);
        yourCard2 = (ImageView) findViewById(R.id.your_card2);
        yourCard3 = (ImageView) findViewById(R.id.your_card3);
        yourCard4 = (ImageView) findViewById(R.id.your_card4);

        yourCardViews = new ImageView[] {yourCard1,yourCard2,yourCard3,yourCard4};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFullScreenEnabled = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("enableFullScreen_preference", true);
        // requestWindowFeature has to come before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen is the default when the preference is unset. With it off, only API 28 and up
        // get the dim flag; the blur flag below is always set.
        if(isFullScreenEnabled)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.activity_showgameover);

        viewsInitialized = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Sets 4748 as the default result, so leaving without pressing a button reports the same
        // code as OK.
        setResult(4748, getIntent());

        // A paid multiplayer game with winnings shows either a gold breakdown for the winner or
        // the new balance. Competitive multiplayer without winnings adds nothing.
        if(isMultiPlayerGame && entryFee>0 && lastGamesWinnings>0) {
            DecimalFormat df = new DecimalFormat("0.00");
            if(score>oppScore) {
                // Recovers the balance from before the game. For example, playerGold 120, winnings
                // 40 and fee 10 give 120 - 40 + 10 = 90.
                double goldStart = playerGold-lastGamesWinnings+entryFee;
                message += "\nStarting Gold: "+ df.format(goldStart) + "; Entry Fee: -"+ df.format(entryFee) + ";\nPrize Won: +" + df.format(lastGamesWinnings)+ "; New Gold: "+df.format(playerGold);
            } else {
                message+="\nNew gold balance: "+ df.format(playerGold);
            }

        } else if(!isMultiPlayerGame) {
            CribbageApp app = ((CribbageApp) getApplicationContext());
            // oppType 0 maps to standard and 1 to challenging; any other value stays brutal.
            OpponentType oppType = OpponentType.COMPUTER_BRUTAL; //Default to brutal
            switch (this.oppType) {
                case 0:
                    oppType = OpponentType.COMPUTER_STANDARD;
                    break;
                case 1:
                    oppType = OpponentType.COMPUTER_CHALLENGING;
                    break;
            }
            int[] stats = app.getCurrentStatIntArray(oppType);
            // In single-player mode the app's stored streak for this opponent type replaces the
            // one passed in the intent.
            winLossStreak = stats[1];

            if(lastFinalScoreImproved) {
                message += "\nYour score improved, earning +10 Achievement Points!";
            }

        } else if(isMultiPlayerGame && !competitiveMode) {
            if(playerGold>=entryFee) {
                message += "\nWould you like to rematch and play again?";

            } else {
                message += "\nYou need to have more gold to play again.";
            }
        }

        messageText.setText(message);

        if(winLossStreak>=0) winningLosingStreakText.setText("Winning Streak: "+winLossStreak);
        else winningLosingStreakText.setText("Losing Streak: "+Math.abs(winLossStreak));

        player0ScoreView.setText(Integer.toString(oppScore));
        player1ScoreView.setText(Integer.toString(score));

        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        highPeggingText.setText("Pegging High/Avg: "+peggingHigh+"/"+String.format("%.1f", averagePeg));
        highHandText.setText("Hand High/Avg: "+handHigh+"/"+String.format("%.1f", averageHand));

        hand28Text.setText("28 Hands: "+hands28Count);
        hand29Text.setText("29 Hands: "+hands29Count);

        // Only the first four cards are copied, so getCards must return at least four elements or
        // arraycopy throws. Sorting the copy leaves the hand's own array order untouched, and
        // empty slots are hidden.
        if (crib != null) {
            Card[] cards = new Card[4];
            System.arraycopy(crib.getCards(), 0, cards, 0, 4);
            Hand.sortCards(cards);
            for (int i = 0; i < 4; ++i) {
                Card card = cards[i];
                if (card != null) {
                    int resId = card.getImageResourceId(this);
                    cribCardViews[i].setImageResource(resId);
                    cribCardViews[i].setFocusable(true);
                    setViewDescription(cribCardViews[i],card.getDescription());
                    cribCardViews[i].setVisibility(View.VISIBLE);
                } else {
                    cribCardViews[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            cribCard1.setVisibility(View.INVISIBLE);
            cribCard2.setVisibility(View.INVISIBLE);
            cribCard3.setVisibility(View.INVISIBLE);
            cribCard4.setVisibility(View.INVISIBLE);
        }

        if (oppHand != null) {
            // The cut card comes from the opponent's hand, so it is hidden whenever oppHand is
            // null.
            Card cut = oppHand.getCut();
            if (cut != null) {
                int resId = cut.getImageResourceId(this);
                cutCard.setImageResource(resId);
                cutCard.setFocusable(true);
                setViewDescription(cutCard,cut.getDescription());
                cutCard.setVisibility(View.VISIBLE);
            } else {
                cutCard.setVisibility(View.INVISIBLE);
            }
            Card[] cards = new Card[4];
            System.arraycopy(oppHand.getCards(), 0, cards, 0, 4);
            Hand.sortCards(cards);
            for (int i=0; i<4; ++i) {
                Card card = cards[i];
                if (card != null) {
                    int resId = card.getImageResourceId(this);
                    handCardViews[i].setImageResource(resId);
                    handCardViews[i].setFocusable(true);
                    setViewDescription(handCardViews[i],card.getDescription());
                    handCardViews[i].setVisibility(View.VISIBLE);
                } else {
                    handCardViews[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            cutCard.setVisibility(View.INVISIBLE);
            handCard1.setVisibility(View.INVISIBLE);
            handCard2.setVisibility(View.INVISIBLE);
            handCard3.setVisibility(View.INVISIBLE);
            handCard4.setVisibility(View.INVISIBLE);
        }
        if (yourHand != null) {
            Card[] cards = new Card[4];
            System.arraycopy(yourHand.getCards(),0,cards,0,4);
            Hand.sortCards(cards);
            for (int i = 0; i < 4; ++i) {
                Card card = cards[i];
                if (card != null) {
                    int resId = card.getImageResourceId(this);
                    yourCardViews[i].setImageResource(resId);
                    yourCardViews[i].setFocusable(true);
                    setViewDescription(yourCardViews[i],card.getDescription());
                    yourCardViews[i].setVisibility(View.VISIBLE);
                } else {
                    yourCardViews[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            yourCard1.setVisibility(View.INVISIBLE);
            yourCard2.setVisibility(View.INVISIBLE);
            yourCard3.setVisibility(View.INVISIBLE);
            yourCard4.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        final Intent intent = getIntent();

        Serializable ser;
        ser = intent.getSerializableExtra("hand");
        // A missing extra, or one that is not a Hand, leaves the hand null, and onResume then
        // hides its card views.
        if (ser == null || !(ser instanceof Hand)) {
            yourHand = null;
        } else {
            yourHand = new Hand((Hand)ser);
        }
        ser = intent.getSerializableExtra("oppHand");
        if (ser == null || !(ser instanceof Hand)) {
            oppHand = null;
        } else {
            oppHand = new Hand((Hand)ser);
        }
        ser = intent.getSerializableExtra("crib");
        if (ser == null || !(ser instanceof Hand)) {
            crib = null;
        } else {
            crib = new Hand((Hand)ser);
        }

        message = intent.getStringExtra("msg");
        score = intent.getIntExtra("score", 0);
        // Both scores are capped at 121, so a passed 125 displays as 121.
        if(score>121) score = 121;
        oppScore = intent.getIntExtra("oppScore", 0);
        if(oppScore>121) oppScore = 121;
        oppType = intent.getIntExtra("myOppType",0);
        handHigh = intent.getIntExtra("hh",0);
        peggingHigh = intent.getIntExtra("hp",0);
        hands28Count = intent.getIntExtra("c8",0);
        hands29Count = intent.getIntExtra("c9",0);
        lastFinalScoreImproved= intent.getBooleanExtra("lastFinalScoreForReplayImproved",false);

        isMultiPlayerGame = intent.getBooleanExtra("isMultiPlayerGame",false);
        competitiveMode = intent.getBooleanExtra("competitiveMode",false);
        // The entry fee is read from the "gold" extra, while the balance comes from "playerGold".
        entryFee = intent.getDoubleExtra("gold",0.00);
        playerGold = intent.getDoubleExtra("playerGold",0.00);
        lastGamesWinnings = intent.getDoubleExtra("lastGamesWinnings",0.00);
        winLossStreak = intent.getIntExtra("winLossStreak",0);
        averagePeg = intent.getDoubleExtra("averagePeg",0.00);
        averageHand = intent.getDoubleExtra("averageHand",0.00);

        // Only the first start after onCreate looks up views; later restarts reuse the cached
        // references.
        if(viewsInitialized) {
            init();
            viewsInitialized = false;
        }

        if(isMultiPlayerGame) {
            if(dejaVuLabel!=null) {
                dejaVuLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            if(dejaVuLabel!=null) {
                dejaVuLabel.setVisibility(View.VISIBLE);
            }

            double[] gameReplayAverages = CribbageApp.getGameReplayAverages(this);
            // Multiplying by 10, rounding, and dividing by 10 keeps one decimal. For example, 7.46
            // becomes round(74.6) = 75, and then 7.5. These values replace the intent's averages
            // only in single-player mode.
            averagePeg = (double)(Math.round(gameReplayAverages[0]*10))/10; //round to nearest 10th
            averageHand = (double)(Math.round(gameReplayAverages[1]*10))/10; //round to nearest 10th
        }

        // Each button lookup is null-checked, so a layout without that button is skipped.
        Button shareBtn = (Button) findViewById(R.id.shareBtn);
        if (shareBtn != null) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(4747,intent);
                    finish();
                }
            });
        }

        Button okBtn= (Button) findViewById(R.id.okButton);
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(4748, intent);
                    finish();
                }
            });
        }

        Button replayGameBtn = (Button) findViewById(R.id.replayGameButton);
        if (replayGameBtn != null) {
            // Casual multiplayer shows Rematch, competitive multiplayer hides the button, and
            // single-player shows Deja Vu. The listener is attached in all three cases.
            if(isMultiPlayerGame && !competitiveMode) {
                replayGameBtn.setText("Rematch");
                replayGameBtn.setVisibility(View.VISIBLE);
            } else if(isMultiPlayerGame && competitiveMode) {
                replayGameBtn.setVisibility(View.GONE);
            } else {
                replayGameBtn.setText("Deja Vu");
                replayGameBtn.setVisibility(View.VISIBLE);
            }
            replayGameBtn.setOnClickListener(new ReplayClickListener(ShowGameOverActivity.this,intent));
        }

        final CribbageApp app = ((CribbageApp) getApplicationContext());
        // Any failure in the app's start hook, including OutOfMemoryError and VerifyError, is
        // logged and turns off availability through setKiipAvailable(false), so the screen still
        // opens.
        try {
            app.onStart(this);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            app.setKiipAvailable(false);
            System.gc();
        } catch (VerifyError e) {
            e.printStackTrace();
            app.setKiipAvailable(false);
        } catch (Exception e) {
            e.printStackTrace();
            app.setKiipAvailable(false);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            ((CribbageApp) getApplicationContext()).onStop(this);
        } catch(Exception e) {e.printStackTrace();}
    }
}
