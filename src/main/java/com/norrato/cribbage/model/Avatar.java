/*
 * Holds an avatar as a byte array with one slot per factor index. Getters treat each byte as
 * unsigned and cap it at that feature's combination count, while setters store raw bytes without
 * range checks. getId and setId share the array rather than copy it, so changes through either are
 * seen by both sides. Static helpers turn a color index, factor and value into a drawable name and
 * resolve it by reflection.
 */
package com.norrato.cribbage.model;

import android.util.Log;

import com.norrato.cribbage.R;
import com.norrato.cribbage.AesCrypto;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Avatar implements Serializable {
	public static final int enablingFactor = 0;
	public static final int genderFactor = 1;
	public static final int headFactor = 2;
	public static final int eyeFactor = 3;
	public static final int mouthFactor = 4;
	public static final int noseFactor = 5;
	public static final int hairFactor = 6; 
	public static final int beardFactor = 7;
	public static final int glassesFactor = 8;
	public static final int necklaceFactor = 9;
	public static final int shirtFactor = 10;
	public static final int backgroundFactor = 11;
	public static final int patternFactor = 12;
	public static final int foregroundFactor = 13;
	public static final int totalAvatarFeatures = 14;

	/**
	 * Upper bounds the getters use to clamp stored values; the static get...Combinations methods
	 * expose them.
	 */
	private static final int headCombinations = 20;
	private static final int eyeCombinations = 150;
	private static final int mouthCombinations = 25;
	private static final int noseCombinations = 20;
	private static final int hairCombinations = 40;
	private static final int beardCombinations = 25;
	private static final int glassesCombinations = 8;
	private static final int necklaceCombinations = 8;
	private static final int shirtCombinations = 16;
	private static final int backgroundCombinations = 30;
	private static final int patternCombinations = 19;
	private static final int foregroundCombinations = 29;
	
	/*
	 * One byte per factor:
	 * 0: 0x00 = disabled 0x01+ = enabled
	 * 1: 0x00 = male 0x01+ = female
	 * 2-13: value of the feature for that factor
	 */
	private byte id[] = new byte[totalAvatarFeatures];
	
	public static boolean needsSkinColorIndex(int factor) {
		return ((factor == mouthFactor) || (factor == noseFactor));
	}

	public static int getAvatarComponentResourceId(int colorIndex, int factor, int avatarValue) {
		return getImageResourceIdFromName(getAvatarComponentName(colorIndex, factor, avatarValue));
	}

	/**
	 * Pattern images ignore colorIndex: factor 12 with value 7 gives "avatar_x_12_7", while color
	 * 2, factor 4 and value 7 give "avatar_2_4_7".
	 */
	public static String getAvatarComponentName(int colorIndex, int factor, int avatarValue) {
		String name = "avatar_x_"+factor+"_"+avatarValue;
		if (factor != patternFactor) {
			name = "avatar_"+colorIndex+"_"+factor+"_"+avatarValue;
		}
		return name;
	}

	/**
	 * Reads the static int field with this name on R.drawable by reflection; any failure,
	 * including a missing name, is printed and yields 0.
	 */
	public static int getImageResourceIdFromName(String name) {
        Field pngField;
        int resourceId = 0;
        try {
                pngField = R.drawable.class.getDeclaredField( name );
                resourceId = pngField.getInt( null );
        } catch (SecurityException e) {
                e.printStackTrace();
        } catch (NoSuchFieldException e) {
                e.printStackTrace();
        } catch (IllegalArgumentException e) {
                e.printStackTrace();
        } catch (IllegalAccessException e) {
                e.printStackTrace();
        }
        return resourceId;
	}

	public static void log(String str) {
		if (str != null && str.length() > 0) {
			Log.d("CribbagePro_Avatar", str);
		}
	}

	public Avatar() {
		this(new byte[totalAvatarFeatures]);
	}
	
	/**
	 * Keeps the given array itself. The getters index up to 13, so it needs at least
	 * totalAvatarFeatures bytes.
	 */
	public Avatar(byte[] id) {
		this.id = id;
	}

	/**
	 * Getters read bytes unsigned: a stored -1 reads as 255 and is then capped, so getBackground
	 * returns 30.
	 */
	public int getBackground() { return Math.min(unsignedByteToInt(id[backgroundFactor]),backgroundCombinations); }

	public int getBeard() { return Math.min(unsignedByteToInt(id[beardFactor]), beardCombinations); }

	public int getEye() {return Math.min(unsignedByteToInt(id[eyeFactor]), eyeCombinations); }

	public int getForeground() { return Math.min(unsignedByteToInt(id[foregroundFactor]), foregroundCombinations); }

	public int getGlasses() {return Math.min(unsignedByteToInt(id[glassesFactor]), glassesCombinations); }

	public int getHair() { return Math.min(unsignedByteToInt(id[hairFactor]), hairCombinations); }

	public int getHead() { return Math.min(unsignedByteToInt(id[headFactor]), headCombinations); }

	public byte[] getId() {
		return id;
	}
	
	public int getMouth() { return Math.min(unsignedByteToInt(id[mouthFactor]), 54); }

	public static int unsignedByteToInt(byte b) {
	    return (int) b & 0xFF;
	}
	
	public int getNecklace() {return Math.min(unsignedByteToInt(id[necklaceFactor]), necklaceCombinations); }

	public int getNose() {return Math.min(unsignedByteToInt(id[noseFactor]), noseCombinations + 33);}

	public int getPattern() { return Math.min(unsignedByteToInt(id[patternFactor]), patternCombinations); }

	public int getShirt() {return Math.min(unsignedByteToInt(id[shirtFactor]), shirtCombinations); }

	/**
	 * Factor codes above totalAvatarFeatures return 0 instead of indexing the array.
	 */
	public byte getValueForFactor(int factorCode) {
		byte retval = 0x00;
		if (factorCode <= totalAvatarFeatures) {
			retval = id[factorCode];
		}
		return retval;
	}
	
	/**
	 * The enabling byte is compared as signed, so 0x01-0x7F read as enabled and 0x80-0xFF as
	 * disabled. The null and length checks make a missing or very short array count as disabled.
	 */
	public boolean isEnabled() { 
		return (id != null && id.length > 2 && id[enablingFactor] > 0);
	}
	
	/**
	 * Also signed: 0 and any byte from 0x80 to 0xFF read as male; setMale writes 1 for female and
	 * 0 for male.
	 */
	public boolean isMale() {
		return id[genderFactor] <= 0;
	}

	public void setBackground(byte value) { id[backgroundFactor] = value; }
	
	public void setBeard(byte value) {id[beardFactor] = value;}
	
	public void setEnabled(boolean enabled) { id[enablingFactor] = (enabled)?(byte)1:(byte)0; }
	
	public void setEye(byte value) {id[eyeFactor] = value;}
	
	public void setForeground(byte value) { id[foregroundFactor] = value; }
	
	public void setGlasses(byte value) {id[glassesFactor] = value;}
	
	public void setHair(byte value) {id[hairFactor] = value; }
	
	public void setHead(byte value) { id[headFactor] = value; }
	
	public void setId(byte[] id) {
		this.id = id;
	}	
	
	public void setMale(boolean male) {
		id[genderFactor] = (!male)?(byte)1:(byte)0;
	}

	public void setMouth(byte value) { id[mouthFactor] = value; }

	public void setNecklace(byte value) {id[necklaceFactor] = value; }

	public void setNose(byte value) {id[noseFactor] = value; }

	public void setPattern(byte value) { id[patternFactor] = value; }

	public void setShirt(byte value) {id[shirtFactor] = value;  }
	
	/**
	 * Codes above totalAvatarFeatures are ignored.
	 */
	public void setValueForFactor(int factorCode, byte value) {
		if (factorCode <= totalAvatarFeatures) {
			id[factorCode] = value;
		}
	}
	/**
	 * Passes the raw id bytes to AesCrypto.toHex.
	 */
	public String toString() {
		String str = AesCrypto.toHex(id);
		return str;
	}
	
	public static int getBackgroundCombinations() {
		return backgroundCombinations;
	}
	
	public static int getBeardCombinations() {
		return beardCombinations;
	}
	
	public static int getEyeCombinations() {
		return eyeCombinations;
	}
	
	public static int getForegroundCombinations() {
		return foregroundCombinations;
	}
	
	public static int getGlassesCombinations() {
		return glassesCombinations;
	}
	
	public static int getHairCombinations() {
		return hairCombinations;
	}
	
	public static int getHeadCombinations() {
		return headCombinations;
	}
	
	public static int getMouthCombinations() {
		return mouthCombinations;
	}
	
	public static int getNecklaceCombinations() {
		return necklaceCombinations;
	}
	
	public static int getNoseCombinations() {
		return noseCombinations;
	}
	
	public static int getPatternCombinations() {
		return patternCombinations;
	}
	
	public static int getShirtCombinations() {
		return shirtCombinations;
	}

}
