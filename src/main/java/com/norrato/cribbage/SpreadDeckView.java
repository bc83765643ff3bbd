/*
 * Draws a row of identical card backs spread evenly across the view's width, leaving gaps at up to
 * two hidden positions. The card-back bitmap is decoded during setup and again when the back
 * preference changes, and onDraw retries the decode while it is missing. Each card's drawn size is
 * the base width and height times scaleMultiplyer times scale, while the spacing between cards
 * comes from the bitmap's width. The hidden-position setters repaint at once; most other setters
 * take effect on the next draw.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//-----------------------------------------------------------------
// SpreadDeckView - Displays a spread of card backs.
//-----------------------------------------------------------------
public class SpreadDeckView extends ImageView {
   /**
    * Anti-aliasing on this paint is turned off in setUp.
    */
   protected final Paint paint = new Paint();
   private Bitmap cardBitmap;
   private BitmapFactory.Options decodeOptions;

   /**
    * Set from the use_large resource outside edit mode; when true, scale is forced to 1.5.
    */
   protected boolean useLargeCards = false;

   private int cardBackPreference = R.drawable.card1;
   /**
    * Number of cards drawn and the divisor for their spacing in onDraw, so it must stay above
    * zero.
    */
   private int cardsAvailable = 52;
   private int scaleMultiplyer = 1;
   /**
    * Factor from base card size to drawn size; it starts as the screen density.
    */
   private float scale = 1f;
   /**
    * Horizontal step between cards used by the latest onDraw, readable through getLastOffsetX.
    */
   private float lastOffsetX = 0f;
   private int baseCardWidth = 71;
   private int baseCardHeight = 96;

   /**
    * Index of a card to leave out of the spread; -1 matches no card because indices start at 0.
    */
   private int hiddenCardPosition = -1;
   private int secondHiddenCardPosition = -1;

//-----------------------------------------------------------------
// SpreadDeckView - Creates the view.
//
// @param   context - The context.
// @param   attrs   - The set of attributes.
//-----------------------------------------------------------------
   public SpreadDeckView(Context context, AttributeSet attrs) {
      super(context, attrs);

      this.setUp();
   }

//-----------------------------------------------------------------
// setUp - Sets up the view.
//-----------------------------------------------------------------
   private void setUp() {
      this.paint.setAntiAlias(false);

      // For example, a density of 2.0 draws a 71 by 96 base card at 142 by 192 pixels, unless
      // large cards replace the scale.
      this.scale = getResources().getDisplayMetrics().density;

      // In edit mode the resource is not read, and the density scale is kept.
      this.useLargeCards = !isInEditMode() && getResources().getBoolean(R.bool.use_large);
      if (this.useLargeCards) {
         this.scale = 1.5f;
      }

      this.decodeOptions = new BitmapFactory.Options();
      // A sample size of 1 decodes the image at full size.
      this.decodeOptions.inSampleSize = 1;

      this.hiddenCardPosition = -1;
      this.secondHiddenCardPosition = -1;

      loadCardBitmap();
   }

//-----------------------------------------------------------------
// loadCardBitmap - Loads the card back image.
//-----------------------------------------------------------------
   private void loadCardBitmap() {
      try {
         // The old bitmap is recycled before the new decode, and any error from that is only
         // printed so the decode still runs.
         if (this.cardBitmap != null) {
            this.cardBitmap.recycle();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      catch (OutOfMemoryError memErr){
         memErr.printStackTrace();
      }
      try {
         this.cardBitmap = BitmapFactory.decodeResource(this.getResources(), this.cardBackPreference, this.decodeOptions);
      }
      catch (OutOfMemoryError e) {
         // On running out of memory, the bitmap cache is cleared, a collection is requested and
         // the thread waits half a second before decoding the deck image instead of the chosen
         // back.
         BitmapCache.cleanup();
         System.gc();
         try {Thread.sleep(500);} catch (InterruptedException e1) { e1.printStackTrace(); }
         this.cardBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.deck, this.decodeOptions);
      } catch (Exception e) {
         e.printStackTrace();
         // fall back to the deck image
         this.cardBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.deck, this.decodeOptions);
      }
   }

   
   
//-----------------------------------------------------------------
//-----------------------------------------------------------------
// Property 'get' Methods
//-----------------------------------------------------------------
//-----------------------------------------------------------------
   public int getBaseCardHeight() {
      return this.baseCardHeight;
   }

   public int getBaseCardWidth() {
      return this.baseCardWidth;
   }

   public int getCardBackPreference() {
      return this.cardBackPreference;
   }

   public int getCardsAvailable() {
      return this.cardsAvailable;
   }

   public int getHiddenCardPosition() {
      return this.hiddenCardPosition;
   }

   public float getLastOffsetX() {
      return this.lastOffsetX;
   }

   public float getScale() {
      return this.scale;
   }

   public int getScaleMultiplyer() {
      return this.scaleMultiplyer;
   }

   public int getSecondHiddenCardPosition() {
      return this.secondHiddenCardPosition;
   }

//-----------------------------------------------------------------
// log - Writes a non-empty message to the debug log.
//
// @param   logMessage - The message to be written to the log.
//-----------------------------------------------------------------
   public void log(String logMessage) {
      if (logMessage != null && logMessage.length() > 0) {
         Log.d("Cribbage_SpreadDeckView", logMessage);
      }
   }

//-----------------------------------------------------------------
// onDraw - Draws the card view.
//
// @param   canvas   - Canvas to contain the drawn view.
//-----------------------------------------------------------------
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // decodeResource can return null, so every draw retries the load until a bitmap exists.
      if (this.cardBitmap == null) {
         loadCardBitmap();
      }

      if (this.cardBitmap == null) {
         // couldn't load image
         log("*** Unable to create spread deck view - missing card image!");
         return;
      }

      int viewWidth = this.getWidth();
      this.getHeight();
      int dx = 0;

      Method bitmapWidthMethod = null;

      try {
         // Bitmap.getScaledWidth(Canvas) is looked up by reflection, so if it is absent the raw
         // bitmap width is used instead.
         bitmapWidthMethod = Bitmap.class.getMethod("getScaledWidth", Canvas.class);
      } catch (NoSuchMethodException e) {
         bitmapWidthMethod = null;
      }
      catch (OutOfMemoryError oome) {
         System.gc();
         bitmapWidthMethod = null;
      }
      if (bitmapWidthMethod != null) {
         // use the width scaled for the canvas
         int scaleWidth = 0;
         try {
            // The int result comes back boxed; an argument or access failure leaves scaleWidth at
            // 0, which falls back to the raw width.
            scaleWidth = (Integer)bitmapWidthMethod.invoke(this.cardBitmap, canvas);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (InvocationTargetException e) {
            // An exception thrown inside getScaledWidth is rethrown as it was; a checked one is
            // wrapped in RuntimeException.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            } else if (t instanceof Error) {
               throw (Error)t;
            } else {
               throw new RuntimeException(e);
            }
         }
         int scaledW = (scaleWidth == 0) ? this.cardBitmap.getWidth() : scaleWidth;
         // This leaves one bitmap width of room after the last step. For example, with a 480-pixel
         // view, a 107-pixel scaled bitmap and 52 cards, dx is 373 / 52 = 7 after integer
         // division.
         dx = (viewWidth - scaledW) / this.cardsAvailable;
      }
      else {
         // use the raw bitmap width
         dx = (viewWidth - this.cardBitmap.getWidth()) / this.cardsAvailable;
      }

      this.lastOffsetX = (float)dx;
      int dy = 0;
      int card = 0;

      while (card < this.cardsAvailable) {
         // Cards start one pixel in and step by dx. Continuing the example, card 51 starts at 358
         // and, at scale 1.5, ends at ceil(358 + 106.5) = 465.
         int currentX = (int)Math.ceil((card * dx) + 1f);
         int r = (int)Math.ceil(currentX + (this.baseCardWidth * this.scaleMultiplyer * this.scale));
         // The top is fixed at 2 pixels, so the bottom is 2 plus the scaled height, for example 2
         // + 96 * 1.5 = 146.
         dy = (int)Math.ceil(2 + (this.baseCardHeight * this.scaleMultiplyer * this.scale));

         // Hidden cards are skipped without shifting the others, so a gap shows where they would
         // be.
         if (this.hiddenCardPosition != card && this.secondHiddenCardPosition != card) {
            // A null source rectangle draws the whole bitmap stretched into the destination
            // rectangle.
            canvas.drawBitmap(this.cardBitmap, null, new Rect(currentX, 2, r, dy), this.paint);
         }
         card++;
      }
   }

   
   
//-----------------------------------------------------------------
//-----------------------------------------------------------------
// Property 'set' Methods
//-----------------------------------------------------------------
//-----------------------------------------------------------------
   public void setBaseCardHeight(int baseCardHeight) {
      this.baseCardHeight = baseCardHeight;
   }

   public void setBaseCardSizes(int baseCardWidth, int baseCardHeight) {
      this.baseCardWidth = baseCardWidth;
      this.baseCardHeight = baseCardHeight;
      // Setting both sizes together requests a new layout; the single-size setters do not.
      this.requestLayout();
   }

   public void setBaseCardWidth(int baseCardWidth) {
      this.baseCardWidth = baseCardWidth;
   }

   public void setCardBackPreference(int newPreference) {
      // The bitmap is decoded again only when the preference actually changes, and no redraw is
      // requested here.
      if (this.cardBackPreference != newPreference) {
         this.cardBackPreference = newPreference;
         loadCardBitmap();
      }
   }

   public void setCardsAvailable(int cardsAvailable) {
      // No repaint is requested, so the new count shows on the next draw.
      this.cardsAvailable = cardsAvailable;
   }

   public void setHiddenCardPosition(int hiddenCardPosition) {
      this.hiddenCardPosition = hiddenCardPosition;
      // Invalidating repaints the spread at once with the gap in its new place.
      this.invalidate();
   }

   public void setLastOffsetX(float lastOffsetX) {
      this.lastOffsetX = lastOffsetX;
   }

   public void setScale(float scale) {
      this.scale = scale;
   }

   public void setScaleMultiplyer(int scaleMultiplyer) {
      this.scaleMultiplyer = scaleMultiplyer;
   }

   public void setSecondHiddenCardPosition(int secondHiddenCardPosition) {
      this.secondHiddenCardPosition = secondHiddenCardPosition;
      this.invalidate();
   }

}
