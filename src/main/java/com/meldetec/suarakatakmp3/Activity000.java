package com.meldetec.suarakatakmp3;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The home screen, activity 000: lists the entries of R.array.activity_000_classes. A screen entry
 * starts that screen through the interstitial ad, a store-link entry runs its intent.
 */
public class Activity000 extends ListActivity {
    /**
     * Indexed by list position: the row at i starts the class named at i.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        TypedArray titles = getResources().obtainTypedArray(R.array.activity_000_titles);
        String[] labels = new String[classNames.length];
        // Only as many titles are read as there are class names, so the two arrays are paired by
        // index.
        for (int i = 0; i < labels.length; i++)
            labels[i] = titles.getString(i);
        // The TypedArray is recycled once the labels are copied and must not be read after this.
        titles.recycle();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(classNames[position]);
            // Any other class needs a public no-argument constructor and a public
            // runIntent(Context) method; a missing one, or a failure inside it, ends in the catch
            // below.
            if (Activity.class.isAssignableFrom(entry)) {
                final Intent intent = new Intent(this, entry);
                // Screens open through the interstitial ad, which runs this once it is done.
                Interstitial.getInstance().show(this, new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                });
            } else
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
        } catch (ReflectiveOperationException e) {
            // The reflective failure is shown as a short toast, and the list stays open.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
