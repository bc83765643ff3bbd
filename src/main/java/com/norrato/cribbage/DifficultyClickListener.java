/*
 * Forwards any click on the attached view to the adapter's toggleCheckBoxSelected, without
 * checking which view was clicked.
 */
package com.norrato.cribbage;

import android.view.View;

class DifficultyClickListener implements View.OnClickListener {
    final DifficultyAdapter adapter;

    DifficultyClickListener(DifficultyAdapter a) {
        this.adapter = a;
    }

    public void onClick(View v) {
        adapter.toggleCheckBoxSelected();
    }
}
