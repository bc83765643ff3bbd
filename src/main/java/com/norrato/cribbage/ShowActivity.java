/*
 * Displays one scored cribbage hand: a heading with the hand's total score and its role (crib,
 * dealer or pone), the sorted cards in five fixed image views, and a table with one row per score
 * that shows its cards overlapped next to its description. onCreate sets the window flags and the
 * layout. onStart reads the Hand extra and, on the first start only, runs init, which turns
 * density-independent sizes into pixels, looks up the views and calls showHand.
 */
package com.norrato.cribbage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Hand;
import com.norrato.cribbage.model.Score;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ShowActivity extends BaseActivity {
    /**
     * Null when the extra is missing or of another type; showHand then draws nothing.
     */
    private Hand hand;
    /**
     * The five slots are filled by index from the sorted hand.
     */
    private ImageView handCard1, handCard2, handCard3, handCard4, handCard5, handCards[];
    private TextView headingText;
    /**
     * Pixel values computed in init from the screen density.
     */
    private int cardWidth, cardHeight, cardOverlap;
    private TableLayout scoreTable;
    private float density;
    private boolean pendingInit;
    protected boolean useLargeLayout = false;

    private void showHand() {
        if (hand == null) {
	    return;
	}
	// Removes the rows from any earlier call before adding new ones.
	scoreTable.removeAllViews();
	int totalScore = hand.score();
	// Crib is checked before dealer, so a crib hand is labelled as crib even if the dealer flag is
	// set.
	if (hand.isCrib()) {
	    headingText.setText("Crib Total Score: "+totalScore);
        } else if (hand.isDealer()) {
	    headingText.setText("Dealer Total Score: "+totalScore);
        } else {
            headingText.setText("Pone Total Score: "+totalScore);
        }
	// first, sort the hand
	hand.sortCards();
	// display hand
	Card[] cards = hand.getCards();
	for (int i=0; i<cards.length; i++) {
	    Card card = cards[i];
	    // A null card leaves its slot showing the layout's image.
	    if (card != null) {
		int resId = card.getImageResourceId(this);	    	
		handCards[i].setImageResource(resId);
		handCards[i].setFocusable(true);
		setCardDescription(handCards[i], card.getDescription());
	    }
	}
	// sort the scores
	Score[] scores = hand.getScores();
	Arrays.sort(scores, new ScoreComparator());
	// display scores
	for (Score score : scores) {	
	    TableRow row = new TableRow(this);
	    // Each score's cards are sorted separately for display.
	    Card[] scoreCards = Hand.sortCards(score.getCards());
	    LinearLayout linLayout1 = new LinearLayout(this);
      
	    for (int i=0; i<scoreCards.length; i++) {
		int resId = scoreCards[i].getImageResourceId(this);
		// Cards whose resource id is 0 or below get no image view.
		if (resId > 0) {
		    // cant reuse view objs
		    ImageView iv = new ImageView(this);
		    TableRow.LayoutParams params = new TableRow.LayoutParams();
		    params.width = cardWidth;
		    params.height = cardHeight;
		    // A negative left margin on every card after the first makes them overlap; at density
		    // 2, cardOverlap is -79.
		    if (i>0) {
			params.leftMargin = cardOverlap;
		    }
		    iv.setLayoutParams(params);
		    iv.setImageResource(resId);
		    iv.setFocusable(true);
		    setCardDescription(iv, scoreCards[i].getDescription());
		    linLayout1.addView(iv);
		}
	    }

	    TextView rowText = new TextView(this);
	    rowText.setText(score.getDescription());	    	
	    rowText.setBackgroundColor(Color.TRANSPARENT);
	    rowText.setTextColor(Color.WHITE);
	    rowText.setGravity(Gravity.CENTER_VERTICAL);
	    if (useLargeLayout) {
		// Converts 24 dp to pixels: at density 2 this is 48.5 px.
		float pixels = 24 * density + 0.5f;
		rowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
	    }
	    linLayout1.addView(rowText);
	    row.addView(linLayout1);
	    scoreTable.addView(row);
        }
    }

    /**
     * The method is looked up by reflection; if the lookup or the call fails, the view is left
     * without a description.
     */
    private void setCardDescription(View view, String desc) {
	// looked up by reflection
	boolean ok = false;
	Method method = null;
	try {
	    method = View.class.getDeclaredMethod("setContentDescription", new Class[] {CharSequence.class});
	    ok=true;
	} catch (Exception e) {
	    // ignore errors
	}
	if (ok && method != null) {
	    try {
		method.invoke(view, new Object[] {desc});
	    } catch (Exception e) {
		// ignore errors
	    }		
	}
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        useLargeLayout = getResources().getBoolean(R.bool.use_xlarge);
        // At density 2 this is (int)(-80 + 0.5) = (int)(-79.5), which truncates toward zero to
        // -79.
        cardOverlap = (int)((-40 * density)+0.5f);
        cardWidth = 72;
        cardHeight = 96;
        // The large layout uses 142 by 192 dp instead of 72 by 96.
        if (useLargeLayout) {
	    cardWidth = 72 + 70;
	    cardHeight = 96 + 96;	    
        }
        // At density 1.5 the normal size becomes (int)108.5 = 108 by (int)144.5 = 144 pixels.
        cardWidth = (int)((cardWidth * density)+0.5f);
        cardHeight = (int)((cardHeight * density)+0.5f);
        handCard1 = (ImageView) findViewById(R.id.hand_card1);
        handCard2 = (ImageView) findViewById(R.id.hand_card2);
        handCard3 = (ImageView) findViewById(R.id.hand_card3);
        handCard4 = (ImageView) findViewById(R.id.hand_card4);
        handCard5 = (ImageView) findViewById(R.id.hand_card5);
        scoreTable = (TableLayout) findViewById(R.id.countLayout);
        handCards = new ImageView[] {handCard1, handCard2, handCard3, handCard4, handCard5};
        headingText = (TextView)findViewById(R.id.headingText);	
        // Needs the views above and the hand, which onStart sets before calling init.
        showHand();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // turn off the window's title bar
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean fscreen = prefs.getBoolean("enableFullScreen_preference", true);
        // Must come before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (fscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {    
	    int apiVersion = android.os.Build.VERSION.SDK_INT;
	    if (apiVersion >= 28) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    }
        }
        // Blur-behind is set regardless of the full-screen preference.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.show);
        pendingInit=true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // The hand is read again on every start, but showHand runs only from init, so it is drawn
        // only on the first start.
        Serializable data = intent.getSerializableExtra("hand");
        if (data != null && data instanceof Hand) {
            hand = (Hand) data;
        } else {
            hand = null;
        }
        if (pendingInit) {
            init();
            pendingInit=false;
        }
        CribbageApp application = (CribbageApp)getApplicationContext();
        // Any error from the application start hook, including OutOfMemoryError and VerifyError,
        // is logged and the flag is set false so the screen still opens.
        try {
            application.onStart(this);
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            application.setKiipAvailable(false);
            System.gc();
        } catch (VerifyError verr) {
            verr.printStackTrace();
            application.setKiipAvailable(false);
        }  catch (Exception e) {
            e.printStackTrace();
            application.setKiipAvailable(false);
        }
    }
  
    @Override
    public void onStop() {
        super.onStop();    
        try {
            CribbageApp application = (CribbageApp)getApplicationContext();
            application.onStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
