/*
 * Builds the home list from R.array.activity_000_screens, whose entries are fully qualified
 * activity class names. Row i takes its text from AdIdProvider.getName(this, i), and a tap starts
 * the class named by the entry at that position.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the top-level screens of R.array.activity_000_screens and opens the one picked. */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // Titles are looked up by index, not by class, so row i and screens[i] always describe
            // the same screen.
            titles[i] = AdIdProvider.getName(this, i);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds exactly one title per entry, in array order, so the clicked
                // position indexes screens directly.
                startActivity(new Intent().setClassName(Activity000.this, screens[position]));
            }
        });
    }
}
