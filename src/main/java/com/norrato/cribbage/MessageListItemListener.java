/*
 * Opens a chosen private message in a dialog with a styled title and body. Its Reply, OK and
 * Delete buttons and its cancel action go to listeners that share this object's activity, sender
 * name and player id, and every one of them gets the same PrivateMessage. After the dialog is
 * shown, a message in state 0 is marked read on the server if a connection is up.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PrivateMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class MessageListItemListener implements DialogInterface.OnClickListener {
   final ShowGamesListTabHostActivity activity;
   /**
    * Raw list of PrivateMessage objects, indexed by the position tapped in the message list.
    */
   final List messages;
   final String senderName;
   final long playerId;

   MessageListItemListener(ShowGamesListTabHostActivity activity, List messages, String senderName, long playerId) {
      this.activity = activity;
      this.messages = messages;
      this.senderName = senderName;
      this.playerId = playerId;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // which must be a valid index into messages.
      PrivateMessage message = (PrivateMessage)this.messages.get(which);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setIcon(android.R.drawable.ic_dialog_email);
      String senderNameText = "";
      if (this.senderName != null) {
         senderNameText = "Message From \"" + this.senderName + "\"";
      }
      else {
         // A null sender name gives the generic title Message From Friend.
         senderNameText = "Message From " + "Friend";
      }

      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
      // The time part renders like 03:07 PM EST, while the short date part follows the device
      // locale.
      SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa zzz");
      dateFormat.setTimeZone(TimeZone.getDefault());
      timeFormat.setTimeZone(TimeZone.getDefault());
      Date createDate = message.getCreateDate();
      String dateSent = dateFormat.format(createDate) + " " + timeFormat.format(createDate);
      
      // This is the length of the first title line, for example 18 for Message From "Ann", so the
      // span below starts at the newline and shrinks only the Sent line.
      int sentTextIndex = senderNameText.length();
      senderNameText += "\n" + "Sent " + dateSent;
      SpannableString titleText = new SpannableString(senderNameText);
      // The size of 14 in this span is in pixels, with no font family or colour override.
      TextAppearanceSpan smallText = new TextAppearanceSpan(null, Typeface.NORMAL, 14, null, null);
      titleText.setSpan(smallText, sentTextIndex, senderNameText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      builder.setTitle(titleText);
      String subject = message.getSubject();
      String messageSpannableText = subject + "\n\n" + message.getMessage();
      SpannableString messageText = new SpannableString(messageSpannableText);
      // The subject fills the first len characters of the body, so only it is underlined and set
      // bold italic; the text after the blank line stays plain.
      int len = subject.length();
      messageText.setSpan(new UnderlineSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      messageText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      builder.setMessage(messageText);
      builder.setPositiveButton("Reply", new MessageReplyListener(this, message));
      builder.setNeutralButton("OK", new MessageOkListener(this, message));
      builder.setNegativeButton("Delete", new MessageDeleteListener(this, message));
      builder.setOnCancelListener(new MessageCancelListener(this, message));
      builder.show();
      
      // This reads the state held by the message object, and the button and cancel handlers test
      // the same state to decide whether to refresh the friend list.
      if (message.getState() == 0) {
         // mark read
         if (this.activity.connectionHandler != null && this.activity.connectionHandler.isConnected()) {
            this.activity.connectionHandler.sendMarkRead(message.getMessageId());
         }
      }
   }
}
