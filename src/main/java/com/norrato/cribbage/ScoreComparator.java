/*
 * Orders Scores by type first. If types match, it compares card counts when they differ and points
 * otherwise, so counts 3 versus 4 give -1 whatever the points. A null on either side compares as
 * equal.
 */
package com.norrato.cribbage;

import com.norrato.cribbage.model.Score;

import java.util.Comparator;

/** Comparator to sort Scores by type, then card count, then points. */
class ScoreComparator implements Comparator<Score> {
  public ScoreComparator() {
    super();
  }

  public int compare(Score o1, Score o2) {
    if (o1 != null && o2 != null) {
    	int typeComp = o1.getType().compareTo(o2.getType());
    	if(typeComp!=0){
    		return typeComp;
    	}
    	
    	int thisVal=o1.getPoints(), anotherVal=o2.getPoints();
    	if(o1.getCardCount() != o2.getCardCount()){
    		thisVal=o1.getCardCount(); anotherVal=o2.getCardCount();
    	}
    	return thisVal-anotherVal;
    }
    return 0;
  }
}
