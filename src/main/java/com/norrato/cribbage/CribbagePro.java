package com.norrato.cribbage;

/**
 * The game screen.
 */
public class CribbagePro extends BaseActivity {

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
}
