/*
 * Shows a grid of the player titles and starts the activity class at the tapped title's index in
 * PLAYERS. The options menu holds one item, which opens SettingsActivity. The grid's column count
 * starts from the grid_span_count resource and is handed to ColumnGridLayoutManager.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The launcher: the six audio players as a grid
public class MainActivity extends Activity {
    // In the order of R.array.player_titles
    static final Class<?>[] PLAYERS = {
            Audioplayer_1618812375_207d6502c2.class,
            Audioplayer_1618813541_db1b9426af.class,
            Audioplayer_1618899527_9b8482e1a9.class,
            Audioplayer_1618899911_26cde9446a.class,
            Audioplayer_1618927698_a413ddc5d8.class,
            Audioplayer_1618929418_9fc326acc7.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView players = findViewById(R.id.players);
        // LauncherTest expects this count only while the adaptive columns setting is off; with it
        // on, the grid fits its count to its width.
        players.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        // Title i opens PLAYERS[i], so this array must list the titles in the same order and have
        // no more entries than PLAYERS.
        final String[] titles = getResources().getStringArray(R.array.player_titles);
        players.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // simple_list_item_1 is a single TextView, which is why onBindViewHolder casts
                // itemView to TextView. ViewHolder is abstract, hence the empty subclass.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                // A recycled holder gets a new listener on each bind, so a tap uses the position
                // the holder shows now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(MainActivity.this, PLAYERS[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id also serves as the item id, and onOptionsItemSelected matches on
        // it.
        menu.add(0, R.string.settings, 0, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
