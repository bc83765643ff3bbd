/*
 * Lets the user build an avatar section by section and returns its id to the caller. Two spinners
 * pick gender and section, and each selection replaces the fragment in the container with an
 * AvatarSectionFragment built from the gender index, a section number and the current avatar id
 * bytes. The fragment edits its own Avatar rebuilt from those bytes and copies the id back into
 * the activity's avatar after each grid click, so the activity's avatar holds the latest edit.
 * Save returns that id under "AVATAR_ID" with RESULT_OK, and cancel returns RESULT_CANCELED. An
 * "AVATAR_ID" byte array in the launching intent is loaded on the first resume that finds it.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.ui.AvatarComponentAdapter;
import com.norrato.cribbage.ui.AvatarImage;

import java.util.ArrayList;
import java.util.Arrays;

public class AvatarEditorActivity extends AppCompatActivity {

    /**
     * Shared edit state: fragments copy their edited id into it, Save returns its id, and onResume
     * overwrites it from the launching intent.
     */
    protected Avatar avatar = new Avatar();

    /**
     * Set once the launching intent's avatar has been applied, so later resumes, such as returning
     * from another screen, don't reset the editor to section 0.
     */
    private boolean launchAvatarApplied = false;

    /**
     * Section labels in spinner order; the position plus 2 is the factor the fragment passes to
     * Avatar.setValueForFactor, so Head is factor 2. The female list drops Beard, so female
     * positions from Glasses on are one lower than the male ones and are shifted up by one before
     * use.
     */
    private static final String[] MALE_SECTIONS = {"Head","Eyes","Mouth","Nose","Hair","Beard","Glasses","Necklace","Shirt","Background","Pattern","Pattern Color"};
    private static final String[] FEMALE_SECTIONS = {"Head","Eyes","Mouth","Nose","Hair","Glasses","Necklace","Shirt","Background","Pattern","Pattern Color"};

    /**
     * Called by AvatarSectionFragment after each grid click; only the id is copied, which is
     * enough for Save to return the edit.
     */
    private void copyAvatarId(Avatar p) {
        this.avatar.setId(p.getId());
    }

    /**
     * Null or empty strings are dropped rather than logged.
     */
    public static void log(String string) {
        if (string == null || string.length() <= 0)
            return;
        Log.d("AvatarEditor", string);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_editor);

        avatar.setEnabled(true);

        Button saveButton = findViewById(R.id.saveButton);
        if (saveButton != null) {
            saveButton.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // The id is read when Save is clicked, so it carries the last edit the
                    // fragment copied back.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("AVATAR_ID",avatar.getId());
                    setResult(Activity.RESULT_OK,resultIntent);
                    finish();
                }
            });
        }

        Button cancelButton = findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED,resultIntent);
                    finish();
                }
            });
        }

        Spinner genderSpinner = findViewById(R.id.genderSpinner);
        if (genderSpinner != null) {
            // Position 0 is Male and 1 is Female; both spinner listeners and onResume depend on
            // that order.
            AvatarSpinnerAdapter genderAdapter = new AvatarSpinnerAdapter(genderSpinner.getContext(), new ArrayList<>(Arrays.asList("Male", "Female")));
            genderSpinner.setAdapter(genderAdapter);
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // do Nothing
                }

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int selectedGenderIndex, long persistenceID) {
                    try {
                        //fetch gender
                        avatar.setMale((selectedGenderIndex <= 0));
                        Spinner sectionSpinner = findViewById(R.id.sectionSpinner);
                        if (sectionSpinner != null) {
                            // Read before the list is swapped, so it is still a position in the
                            // old list.
                            int currentSectionSelection = sectionSpinner.getSelectedItemPosition();
                            if (sectionSpinner.getAdapter() instanceof AvatarSpinnerAdapter) {
                                ArrayAdapter adapter = (AvatarSpinnerAdapter) sectionSpinner.getAdapter();
                                if (adapter != null) {
                                    // The section list is rebuilt in place so the spinner keeps
                                    // its adapter; the new contents depend on the gender just set.
                                    adapter.clear();
                                    if (avatar.isMale()) {
                                        adapter.addAll(Arrays.asList(MALE_SECTIONS));
                                    } else {

                                        adapter.addAll(Arrays.asList(FEMALE_SECTIONS));

                                        // Maps a male position onto the female list: Beard (5)
                                        // becomes 6 and then, like Glasses (6) and later, is
                                        // selected one lower, so both land on female Glasses at 5.
                                        // Positions 0 to 4 are the same in both lists.
                                        if (currentSectionSelection + 2 == 7)
                                            currentSectionSelection++;  //Females don't have beards. Move up one.
                                        if (currentSectionSelection > 5)
                                            sectionSpinner.setSelection(currentSectionSelection - 1);
                                    }
                                }
                            }

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction changeSection = fragmentManager.beginTransaction();

                            // When switching to female, the value passed is the male-list position
                            // after the shift above; for example, Beard 5 becomes 6, which is
                            // Glasses.
                            changeSection.replace(R.id.container, AvatarEditorActivity.AvatarSectionFragment.newInstance(selectedGenderIndex, currentSectionSelection,avatar));

                            // Apply the changes
                            changeSection.commit();

                        }
                    } catch (Exception ex) {
                        // Any failure is only printed, and the previously shown fragment stays in
                        // place.
                        ex.printStackTrace();
                    }
                }
            });
        }

        Spinner sectionSpinner = findViewById(R.id.sectionSpinner);
        if (sectionSpinner != null) {
            // Starts with the male list, matching the gender spinner's first item.
            AvatarSpinnerAdapter sectionAdapter = new AvatarSpinnerAdapter(sectionSpinner.getContext(), new ArrayList<>(Arrays.asList(MALE_SECTIONS)));
            sectionSpinner.setAdapter(sectionAdapter);

            sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // do Nothing
                }

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int section, long persistenceID) {
                    try {
                        Spinner genderSpinner = findViewById(R.id.genderSpinner);
                        // Position 1 is Female in the gender spinner's list.
                        int genderNumber = genderSpinner.getSelectedItemPosition();
                        // Female positions 5 and up skip Beard: female Glasses at 5 becomes 6, its
                        // male index, so the factor (section + 2) matches the male layout.
                        if (genderNumber == 1 && section + 2 >= 7) {
                            section++;  //Females don't have beards. Move up one.
                        }

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction changeSection = fragmentManager.beginTransaction();
                        changeSection.replace(R.id.container, AvatarEditorActivity.AvatarSectionFragment.newInstance(genderNumber, section,avatar));
                        // Apply the changes
                        changeSection.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    /**
     * On the first resume of this activity, if the launching intent carries "AVATAR_ID", the
     * avatar is set to that id and the editor returns to section 0.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent creationIntent = this.getIntent();
        if (!launchAvatarApplied && creationIntent != null && creationIntent.hasExtra("AVATAR_ID")) {
            launchAvatarApplied = true;
            byte[] avatarId = creationIntent.getByteArrayExtra("AVATAR_ID");

            log("onResume customized avatar with id: " + AesCrypto.toHex(avatarId));
            // Ids of 2 bytes or fewer are ignored, leaving the default avatar in place.
            if (avatarId != null && avatarId.length > 2) {
                avatar.setId(avatarId);
                Spinner genderSpinner = findViewById(R.id.genderSpinner);
                Spinner sectionSpinner = findViewById(R.id.sectionSpinner);
                if (genderSpinner != null && sectionSpinner != null) {
                    // Gender is taken from the loaded id, and the section list is rebuilt to match
                    // before both spinners are moved.
                    int gender = (avatar.isMale()) ? 0 : 1;
                    if (sectionSpinner.getAdapter() instanceof AvatarSpinnerAdapter) {
                        ArrayAdapter adapter = (AvatarSpinnerAdapter) sectionSpinner.getAdapter();
                        if (adapter != null) {
                            adapter.clear();
                            if (gender == 0) {
                                adapter.addAll(Arrays.asList(MALE_SECTIONS));
                            } else {
                                adapter.addAll(Arrays.asList(FEMALE_SECTIONS));
                            }
                        }
                    }
                    genderSpinner.setSelection(gender);
                    sectionSpinner.setSelection(0);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction changeSection = fragmentManager.beginTransaction();
                    // Shows section 0 (Head, factor 2) for the loaded avatar.
                    changeSection.replace(R.id.container, AvatarSectionFragment.newInstance(gender, 0,avatar));
                    // Apply the changes
                    changeSection.commit();

                }

            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * A  class for avatar editor spinners
     */

    private static class AvatarSpinnerAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter  {

        /**
         * Supplies the themed inflater and theme used for drop-down rows.
         */
        private final ThemedSpinnerAdapter.Helper dropDownHelper;

        public AvatarSpinnerAdapter(Context context, ArrayList<String> values) {
            super(context, R.layout.avatar_spinner_item, values);
            dropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        /**
         * Drop-down rows use the platform one-line list item, inflated through the theme helper
         * and reusing oldView when one is given. The closed spinner uses avatar_spinner_item from
         * the constructor.
         */
        @Override
        public View getDropDownView(int position, View oldView, ViewGroup parent) {
            View view = oldView;
            if (view == null) {
                final LayoutInflater inflater = dropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            final String label = getItem(position);
            final TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(label);

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return dropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            dropDownHelper.setDropDownViewTheme(theme);
        }
    }

    /**
     * A fragment showing the avatar and the choices for one section.
     */
    public static class AvatarSectionFragment extends Fragment {
        /**
         * The fragment arguments for gender, section number and avatar id.
         */
        private static final String GENDER_NUMBER = "gender_index";
        private static final String SECTION_NUMBER = "section_number";
        private static final String AVATAR_ARG = "avatar";
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static AvatarSectionFragment newInstance(int genderIndex, int sectionNumber, Avatar avatar) {
            // A spinner with no selection reports -1 (AdapterView.INVALID_POSITION); that value is
            // clamped to the first section.
            if (sectionNumber < 0) {
                sectionNumber = 0;
            }
            AvatarSectionFragment fragment = new AvatarSectionFragment();
            Bundle args = new Bundle();
            args.putInt(GENDER_NUMBER, genderIndex);
            args.putInt(SECTION_NUMBER, sectionNumber);
            // Only the id bytes are passed, and onCreateView builds a new Avatar from them.
            args.putByteArray(AVATAR_ARG,avatar.getId());
            log("Fragment args: " + String.valueOf(args));
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int genderIndex = getArguments().getInt(GENDER_NUMBER);
            final int sectionNumber = getArguments().getInt(SECTION_NUMBER);
            final Avatar avatar = new Avatar(getArguments().getByteArray(AVATAR_ARG));
            log("onCreateView avatar: " + avatar);
            // The factor is the Avatar layer number, the section position plus 2; for example,
            // Head at 0 gives 2.
            final int factor = sectionNumber + 2;
            // The skin colour index is the head value divided by 4, e.g. head 9 gives 2. It is
            // passed to the grid adapter.
            int skinColorIndex = (int) Math.floor(avatar.getHead() / 4);


            View rootView = inflater.inflate(R.layout.fragment_avatar_editor, container, false);
            final AvatarImage sectionAvatar = rootView.findViewById(R.id.section_avatar);


            sectionAvatar.setAvatar(avatar);

            log("Section: " + sectionNumber);
            final GridView gridView = rootView.findViewById(R.id.gridview);
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            final AvatarComponentAdapter gridAdapter = new AvatarComponentAdapter(getContext(), sectionNumber, genderIndex,skinColorIndex);
            gridView.setAdapter(gridAdapter);


            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v,
                                                    int position, long persistenceID) {
                                int newValue = position;
                                // Picking a head (factor 2) makes position the new head, so the
                                // skin index comes from it; other sections use the avatar's
                                // current head.
                                int headIndex = ( factor == 2) ? position : avatar.getHead();
                                int skinColorIndex = (int) Math.floor(headIndex / 4);
                                log("Grid item click position: " + position +  " headIndex: " + headIndex + " skinColorIndex: " + skinColorIndex);
                                if (Avatar.needsSkinColorIndex(factor)) {
                                    // Skin-dependent layers store 10 × (skin index + 1) +
                                    // position, e.g. skin 2 and position 3 store 33. Other layers
                                    // store the position alone.
                                    newValue = (10 * (skinColorIndex + 1)) + position;
                                    avatar.setValueForFactor(factor,(byte)newValue);
                                    log("Layer needs skin adjustment from position: " + position +  " to new: " + newValue);
                                } else {
                                    avatar.setValueForFactor(factor,(byte)position);
                                }

                                //head changed: keep nose and mouth variants but move them to the new skin color
                                if (factor == 2) {
                                    // After a head change, the grid adapter is switched to the new
                                    // skin index, and nose and mouth keep their variant under the
                                    // new skin.
                                    int nose = avatar.getNose();
                                    int mouth = avatar.getMouth();
                                    // oldSkin and oldSkinMouth hold the last decimal digit of each
                                    // value; for example, nose 33 gives 3.
                                    int oldSkin = (int) (nose - (10 * (Math.floor(nose / 10))));
                                    int oldSkinMouth = (int) (mouth - (10 * (Math.floor(mouth / 10))));
                                    ((AvatarComponentAdapter)gridView.getAdapter()).setSkinColorIndex(skinColorIndex);
                                    // The digit is re-based onto the new skin: nose 33 with new
                                    // skin index 0 becomes 13.
                                    avatar.setNose((byte)(oldSkin + (10 * (skinColorIndex+1))));
                                    avatar.setMouth((byte)(oldSkinMouth + (10 * (skinColorIndex+1))));
                                    log("Skin changed, adjusting nose/mouth from old: " + oldSkin + " / " + oldSkinMouth + " to: " + avatar.getNose() + " / " + avatar.getMouth());
                                }

                                // Refreshes the preview, then copies the id into the activity so
                                // Save returns this edit.
                                sectionAvatar.setAvatar(avatar);
                                // Requires the host activity to be AvatarEditorActivity; the cast
                                // throws otherwise.
                                AvatarEditorActivity aea = ((AvatarEditorActivity)getActivity());
                                aea.copyAvatarId(avatar);

                                final String message = "Grid Section " + sectionNumber + " genderIndex: " + genderIndex + " Selected Position: " + position + " new Avatar: " + String.valueOf(avatar);

                                log(message);
                            }
            });

            return rootView;
        }
    }

}
