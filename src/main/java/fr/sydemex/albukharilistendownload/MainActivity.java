package fr.sydemex.albukharilistendownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.sydemex.albukharilistendownload.adapter.PlayerListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Home screen and launcher: lists the track titles of `R.array.array`. A tap opens the player on
 * that track, with the URLs of `R.array.urls` as the "list" extra and the index as "position".
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ListView titles = (ListView) findViewById(R.id.main_list);
        // The adapter's row position is the track index used as "position" below.
        titles.setAdapter(new PlayerListAdapter(this, getResources().getStringArray(R.array.array)));
        titles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, NewPlayerActivity.class);
                // The whole URL list goes with the tap, so the player can move to other tracks.
                // The row position indexes both R.array.array and R.array.urls, so the two arrays
                // must keep the same order and length.
                intent.putExtra("list", new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.urls))));
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }
}
