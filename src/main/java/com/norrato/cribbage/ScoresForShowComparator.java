package com.norrato.cribbage;

import com.norrato.cribbage.model.Score;

import java.util.Comparator;

/**
 * Orders scores by type, then card count, then points.
 */
class ScoresForShowComparator implements Comparator<Score> {

	public int compare(Score o1, Score o2) {
		int i = 0;
		if(o1 != null && o2 != null)
		{
			// sort by SCORE type
			i = o1.getType().compareTo(o2.getType());
			
			// then by CARD count
			if(i == 0)
			{
				if(o1.getCardCount() == o2.getCardCount())
					i = o1.getPoints() - o2.getPoints();
				else
					i = o1.getCardCount() - o2.getCardCount();
			}
		}
		return i;
	}

}
